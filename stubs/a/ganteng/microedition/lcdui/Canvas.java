/*
 * Stand-in for the MIDP wrapper library's own Canvas (a.ganteng.microedition.lcdui.Canvas), which
 * can't be had. It holds only what a.Static registers under index 0: the two static images a and b
 * and the initialiser copy cinitclone() that sets them.
 */
package a.ganteng.microedition.lcdui;

import javax.microedition.lcdui.Image;

import a.Static;

public class Canvas {
    public static Image a, b;

    static { Static.regClass(0); cinitclone(); }

    public static void cinitclone() {
        a = null;
        b = null;
    }
}
