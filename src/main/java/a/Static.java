package a;

import a.ganteng.microedition.lcdui.Canvas;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import lib.Stack;

@SuppressWarnings("rawtypes")
public final class Static extends Stack {
   private static Vector staticvector = new Vector();

   public static void regClass(int i) {
      staticvector.addElement(new Integer(i));
   }

   public Static() {
      super(staticvector);
   }

   private Image image1;

   private Image image2;

   // Runs the static initializer copy of the class registered under the given index
   public final void cinitclones(int i) {
      switch(i) {
      case 0:
         Canvas.cinitclone();
         break;
      }
   }

   // Resets the static fields of the class registered under the given index
   public final void clears(int i) {
      // Any index other than 0 matches no case and leaves everything unchanged.
      switch(i) {
      case 0:
         Canvas.a = null;
         Canvas.b = null;
         break;
      }
   }

}
