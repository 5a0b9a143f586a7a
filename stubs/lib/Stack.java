/*
 * Stand-in for lib.Stack of the MIDP wrapper library, which can't be had. It is the base of the
 * static-state registries (a.Static, app.browser.Static): it keeps the Vector of class indexes that
 * regClass fills, and lets the registry re-run (cinitclones) or reset (clears) each class's statics.
 */
package lib;

import java.util.Vector;

public abstract class Stack {
    protected Vector classes;

    public Stack(Vector classes) {
        this.classes = classes;
    }

    public abstract void cinitclones(int i);

    public abstract void clears(int i);

    /**
     * What a re-launch in the same VM does: each registered class's statics are cleared and its
     * initialiser copy is run again; one that needs a running program (ShortcutManager needs the
     * browser) stays cleared until its first use builds it.
     */
    public final void reset() {
        for (int i = 0; i < classes.size(); i++) {
            int index = ((Integer) classes.elementAt(i)).intValue();
            clears(index);
            try {
                cinitclones(index);
            } catch (RuntimeException e) {
            }
        }
    }
}
