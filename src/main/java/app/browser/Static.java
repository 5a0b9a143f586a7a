package app.browser;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import lib.Stack;

@SuppressWarnings("rawtypes")
public final class Static extends Stack {
   /**
    * One vector is shared by every instance of this class and grows for the life of the class;
    * nothing here removes entries.
    */
   private static Vector staticvector = new Vector();

   /**
    * The index is boxed in an Integer because Vector holds only objects. addElement does not check
    * for repeats, so registering the same index twice stores it twice.
    */
   public static void regClass(int i) {
      staticvector.addElement(new Integer(i));
   }

   /**
    * Every instance hands the same shared vector to Stack, not a vector of its own.
    */
   public Static() {
      super(staticvector);
   }

   private byte byteValue1;
   private int intValue1;
   private int intValue2;
   private Image image1;
   private String text1;
   private String text2;
   private long longValue1;
   private String text3;
   private int intValue3;
   private int intValue4;
   private int intValue5;
   private String text4;
   private String text5;
   private String text6;
   private String text7;
   private long longValue2;
   private String text8;
   private String text9;
   private char[] chars1;
   private char[] chars2;
   private Font[] fonts;
   private byte[][] byteMatrix1;
   private byte[] bytes1;
   private byte[] bytes2;
   private byte[][] byteMatrix2;
   private String[] texts1;
   private String[] texts2;
   private String[] texts3;
   private String[] texts4;
   private String[] texts5;
   private int[] ints1;
   private int[] ints2;
   private long[] longs;
   private int intValue6;
   private int intValue7;
   private Vector vector1;
   private short shortValue1;
   private StringBuffer buffer;
   private Vector vector2;
   private int intValue8;
   private byte byteValue2;
   private short shortValue2;
   private String text10;
   private String text11;
   private String text12;
   private int intValue9;
   private String text13;
   private String text14;
   private String text15;
   private int[] ints3;
   private int[] ints4;
   private Image[] images;
   private String[] texts6;
   private Object[] objects1;
   private short[][] shortMatrix;
   private Vector vector3;
   private int[] ints5;
   private byte byteValue3;
   private byte byteValue4;
   private boolean flag1;
   private byte byteValue5;
   private Hashtable table1;
   private Object[] objects2;
   private byte byteValue6;
   private byte byteValue7;
   private long longValue3;
   private long longValue4;
   private byte byteValue8;
   private long longValue5;
   private String text16;
   private String[] texts7;
   private String[] texts8;
   private int intValue10;
   private boolean flag2;
   private HttpConnection httpConnection;
   private DataInputStream inputStream;
   private long longValue6;
   private byte byteValue9;
   private int intValue11;
   private int intValue12;
   private byte byteValue10;
   private Hashtable table2;
   private short shortValue3;
   private byte byteValue11;
   private Vector vector4;
   private byte byteValue12;
   private byte byteValue13;
   private byte byteValue14;
   private byte byteValue15;
   private byte byteValue16;
   private byte byteValue17;
   private byte byteValue18;
   private byte byteValue19;
   private byte byteValue20;
   private byte byteValue21;
   private byte byteValue22;
   private byte byteValue23;
   private boolean flag3;
   private boolean flag4;
   private byte byteValue24;
   private byte byteValue25;
   private byte byteValue26;
   private byte byteValue27;
   private byte byteValue28;
   private byte byteValue29;
   private boolean flag5;
   private boolean flag6;
   private byte byteValue30;
   private byte byteValue31;
   private byte byteValue32;
   private boolean flag7;
   private boolean flag8;
   private byte byteValue33;
   private String text17;
   private String text18;
   private long longValue7;
   private long longValue8;
   private boolean[] flags;
   private short shortValue4;
   private byte byteValue34;
   private byte byteValue35;
   private boolean flag9;
   private boolean flag10;
   private boolean flag11;
   private byte byteValue36;
   private String text19;
   private Object[][] objectMatrix;
   private KeyBindingCanvas keyBindingCanvas1;
   private String text20;
   private int intValue13;
   private int[] ints6;
   private byte[][] byteMatrix3;
   private Class classValue;
   private int intValue14;
   private StaticOwner5 staticOwner5;
   private Image image2;
   private boolean flag12;
   private int intValue15;
   private Timer timer1;
   private boolean flag13;
   private String text21;
   private String text22;
   private byte byteValue37;
   private String text23;
   private String text24;
   private byte byteValue38;
   private int intValue16;
   private String text25;
   private String text26;
   private LinkedType1 linkedType1;
   private long longValue9;
   private boolean flag14;
   private String text27;
   private String text28;
   private String[] texts9;
   private String text29;
   private Hashtable table3;
   private long longValue10;
   private String[] texts10;
   private long longValue11;
   private byte byteValue39;
   private byte byteValue40;
   private int intValue17;
   private int intValue18;
   private Hashtable table4;
   private String text30;
   private int intValue19;
   private byte byteValue41;
   private MIDlet midlet;
   private Displayable displayable;
   private String[] texts11;
   private String text31;
   private String text32;
   private boolean flag15;
   private RecordStore recordStore;
   private Form form1;
   private Command command1;
   private Command command2;
   private TextField[] textFields;
   private ChoiceGroup[] choiceGroups;
   private int intValue20;
   private int intValue21;
   private int intValue22;
   private int intValue23;
   private int intValue24;
   private String[] texts12;
   private int intValue25;
   private String text33;
   private String[] texts13;
   private int[] ints7;
   private int[] ints8;
   private Hashtable table5;
   private String[] texts14;
   private String[] texts15;
   private String[] texts16;
   private String[] texts17;
   private int[] ints9;
   private byte byteValue42;
   private byte byteValue43;
   private int intValue26;
   private boolean flag16;
   private KeyBindingCanvas keyBindingCanvas2;
   private Vector vector5;
   private Vector vector6;
   private Vector vector7;
   private Vector vector8;
   private String text34;
   private long longValue12;
   private String text35;
   private boolean flag17;
   private long longValue13;
   private long longValue14;
   private boolean flag18;
   private Hashtable table6;
   private long longValue15;
   private boolean flag19;
   private boolean flag20;
   private boolean flag21;
   private boolean flag22;
   private LinkedType2 linkedType2;
   private long longValue16;
   private int intValue27;
   private boolean flag23;
   private int intValue28;
   private int intValue29;
   private byte byteValue44;
   private byte byteValue45;
   private byte byteValue46;
   private byte byteValue47;
   private byte byteValue48;
   private Timer timer2;
   private int[] ints10;
   private char[][] charMatrix;
   private byte byteValue49;
   private short shortValue5;
   private short shortValue6;
   private int intValue30;
   private int intValue31;
   private int intValue32;
   private int intValue33;
   private int intValue34;
   private byte byteValue50;
   private int[] ints11;
   private int[] ints12;
   private int intValue35;
   private int[] ints13;
   private int intValue36;
   private int intValue37;
   private int intValue38;
   private int intValue39;
   private String text36;
   private String text37;
   private String text38;
   private String text39;
   private String text40;
   private String text41;
   private byte byteValue51;
   private String text42;
   private short shortValue7;
   private String text43;
   private int intValue40;
   private String text44;
   private String text45;
   private String text46;
   private String text47;
   private String text48;
   private String text49;
   private boolean flag24;
   private byte byteValue52;
   private String text50;
   private String text51;
   private short shortValue8;
   private String text52;
   private byte byteValue53;
   private String text53;
   private String text54;
   private String text55;
   private int intValue41;
   private int intValue42;
   private byte byteValue54;
   private byte byteValue55;
   private byte[] bytes3;
   private byte[] bytes4;
   private Object objectValue;
   private byte[] bytes5;
   private Form form2;
   private StaticOwner26 staticOwner26;
   private StaticOwner23 staticOwner23;
   private WebClient webClient;
   private String text56;
   private String[] texts18;
   private StaticOwner18 staticOwner18;

   // Runs the static initializer copy of the class registered under the given index
   public final void cinitclones(int i) {
      // The null casts only pick the class. They work only while cinitclone is static on each
      // class: a static call ignores the null target, but an instance method would throw
      // NullPointerException here.
      switch(i) {
      case 0:
         ((StaticOwner0) null).cinitclone();
         // Each case returns at once. Without the return, control would fall into the next case
         // and also re-run the initializer of the following class.
         return;
      case 1:
         ((StaticOwner1) null).cinitclone();
         return;
      case 2:
         ((StaticOwner2) null).cinitclone();
         return;
      case 3:
         ((StaticOwner3) null).cinitclone();
         return;
      case 4:
         ((StaticOwner4) null).cinitclone();
         return;
      case 5:
         ((StaticOwner5) null).cinitclone();
         return;
      case 6:
         ((StaticOwner6) null).cinitclone();
         return;
      case 7:
         ((StaticOwner7) null).cinitclone();
         return;
      case 8:
         ((StaticOwner8) null).cinitclone();
         return;
      case 9:
         ((StaticOwner9) null).cinitclone();
         return;
      case 10:
         ((StaticOwner10) null).cinitclone();
         return;
      case 11:
         ((StaticOwner11) null).cinitclone();
         return;
      case 12:
         ((StaticOwner12) null).cinitclone();
         return;
      case 13:
         ((StaticOwner13) null).cinitclone();
         return;
      case 14:
         ((StaticOwner14) null).cinitclone();
         return;
      case 15:
         ((StaticOwner15) null).cinitclone();
         return;
      case 16:
         ((StaticOwner16) null).cinitclone();
         return;
      case 17:
         ((StaticOwner17) null).cinitclone();
         return;
      case 18:
         ((StaticOwner18) null).cinitclone();
         return;
      case 19:
         ((StaticOwner19) null).cinitclone();
         return;
      case 20:
         ((StaticOwner20) null).cinitclone();
         return;
      case 21:
         ((StaticOwner21) null).cinitclone();
         return;
      case 22:
         ((StaticOwner22) null).cinitclone();
         return;
      case 23:
         ((StaticOwner23) null).cinitclone();
         return;
      // Index 24 belongs to KeyBindingCanvas, not a numbered owner class, so the numbered classes
      // skip 24.
      case 24:
         ((KeyBindingCanvas) null).cinitclone();
         return;
      case 25:
         ((StaticOwner25) null).cinitclone();
         return;
      case 26:
         ((StaticOwner26) null).cinitclone();
         return;
      case 27:
         // WebClient is named directly instead of through a null cast; both forms make the same
         // static call.
         WebClient.cinitclone();
         // Using break instead of return changes nothing, because no statement follows the switch.
         break;
      // An index with no case does nothing and raises no error, so a bad registration goes
      // unnoticed.
      default:
         break;
      }
   }

   // Resets the static fields of the class registered under the given index
   public final void clears(int i) {
      // Writes each listed field back to its Java default: 0, 0L, false or null. That is the value
      // a field holds before any initializer runs. Clearing a reference lets its object be garbage
      // collected once nothing else refers to it.
      switch(i) {
      case 0:
         ((StaticOwner0) null).number1 = 0;
         ((StaticOwner0) null).number2 = 0;
         ((StaticOwner0) null).number3 = 0;
         ((StaticOwner0) null).reference1 = null;
         ((StaticOwner0) null).reference2 = null;
         ((StaticOwner0) null).reference3 = null;
         ((StaticOwner0) null).longNumber1 = 0L;
         ((StaticOwner0) null).reference4 = null;
         ((StaticOwner0) null).number4 = 0;
         ((StaticOwner0) null).number5 = 0;
         ((StaticOwner0) null).number6 = 0;
         ((StaticOwner0) null).reference5 = null;
         ((StaticOwner0) null).reference6 = null;
         ((StaticOwner0) null).reference7 = null;
         ((StaticOwner0) null).reference8 = null;
         ((StaticOwner0) null).longNumber2 = 0L;
         ((StaticOwner0) null).reference9 = null;
         ((StaticOwner0) null).reference10 = null;
         ((StaticOwner0) null).reference11 = null;
         ((StaticOwner0) null).reference12 = null;
         ((StaticOwner0) null).reference13 = null;
         ((StaticOwner0) null).reference14 = null;
         ((StaticOwner0) null).reference15 = null;
         ((StaticOwner0) null).reference16 = null;
         ((StaticOwner0) null).reference17 = null;
         ((StaticOwner0) null).reference18 = null;
         ((StaticOwner0) null).reference19 = null;
         ((StaticOwner0) null).reference20 = null;
         ((StaticOwner0) null).reference21 = null;
         ((StaticOwner0) null).reference22 = null;
         ((StaticOwner0) null).reference23 = null;
         ((StaticOwner0) null).reference24 = null;
         ((StaticOwner0) null).reference25 = null;
         ((StaticOwner0) null).number7 = 0;
         ((StaticOwner0) null).number8 = 0;
         // Returning here keeps the reset from spilling into the next class's fields.
         return;
      case 1:
         ((StaticOwner1) null).reference1 = null;
         ((StaticOwner1) null).number1 = 0;
         ((StaticOwner1) null).reference2 = null;
         return;
      case 2:
         ((StaticOwner2) null).reference1 = null;
         ((StaticOwner2) null).number1 = 0;
         ((StaticOwner2) null).number2 = 0;
         ((StaticOwner2) null).number3 = 0;
         ((StaticOwner2) null).reference2 = null;
         ((StaticOwner2) null).reference3 = null;
         ((StaticOwner2) null).reference4 = null;
         ((StaticOwner2) null).number4 = 0;
         ((StaticOwner2) null).reference5 = null;
         ((StaticOwner2) null).reference6 = null;
         return;
      case 3:
         ((StaticOwner3) null).reference1 = null;
         return;
      case 4:
         ((StaticOwner4) null).reference1 = null;
         ((StaticOwner4) null).reference2 = null;
         return;
      case 5:
         ((StaticOwner5) null).reference1 = null;
         return;
      case 6:
         ((StaticOwner6) null).reference1 = null;
         return;
      case 7:
         ((StaticOwner7) null).reference1 = null;
         ((StaticOwner7) null).reference2 = null;
         return;
      case 8:
         ((StaticOwner8) null).reference1 = null;
         ((StaticOwner8) null).reference2 = null;
         ((StaticOwner8) null).number1 = 0;
         ((StaticOwner8) null).number2 = 0;
         ((StaticOwner8) null).flag1 = false;
         ((StaticOwner8) null).number3 = 0;
         ((StaticOwner8) null).reference3 = null;
         ((StaticOwner8) null).reference4 = null;
         ((StaticOwner8) null).number4 = 0;
         ((StaticOwner8) null).number5 = 0;
         ((StaticOwner8) null).longNumber1 = 0L;
         ((StaticOwner8) null).longNumber2 = 0L;
         ((StaticOwner8) null).number6 = 0;
         ((StaticOwner8) null).longNumber3 = 0L;
         ((StaticOwner8) null).reference5 = null;
         ((StaticOwner8) null).reference6 = null;
         ((StaticOwner8) null).reference7 = null;
         ((StaticOwner8) null).number7 = 0;
         ((StaticOwner8) null).flag2 = false;
         ((StaticOwner8) null).reference8 = null;
         ((StaticOwner8) null).reference9 = null;
         ((StaticOwner8) null).longNumber4 = 0L;
         ((StaticOwner8) null).number8 = 0;
         ((StaticOwner8) null).number9 = 0;
         ((StaticOwner8) null).number10 = 0;
         ((StaticOwner8) null).number11 = 0;
         ((StaticOwner8) null).reference10 = null;
         ((StaticOwner8) null).number12 = 0;
         ((StaticOwner8) null).number13 = 0;
         return;
      case 9:
         ((StaticOwner9) null).reference1 = null;
         return;
      case 10:
         ((StaticOwner10) null).number1 = 0;
         ((StaticOwner10) null).number2 = 0;
         ((StaticOwner10) null).number3 = 0;
         ((StaticOwner10) null).number4 = 0;
         ((StaticOwner10) null).number5 = 0;
         ((StaticOwner10) null).number6 = 0;
         ((StaticOwner10) null).number7 = 0;
         ((StaticOwner10) null).number8 = 0;
         ((StaticOwner10) null).number9 = 0;
         ((StaticOwner10) null).number10 = 0;
         ((StaticOwner10) null).number11 = 0;
         ((StaticOwner10) null).number12 = 0;
         ((StaticOwner10) null).flag1 = false;
         ((StaticOwner10) null).flag2 = false;
         ((StaticOwner10) null).number13 = 0;
         ((StaticOwner10) null).number14 = 0;
         ((StaticOwner10) null).number15 = 0;
         ((StaticOwner10) null).number16 = 0;
         ((StaticOwner10) null).number17 = 0;
         ((StaticOwner10) null).number18 = 0;
         ((StaticOwner10) null).flag3 = false;
         ((StaticOwner10) null).flag4 = false;
         ((StaticOwner10) null).number19 = 0;
         ((StaticOwner10) null).number20 = 0;
         ((StaticOwner10) null).number21 = 0;
         ((StaticOwner10) null).flag5 = false;
         ((StaticOwner10) null).flag6 = false;
         ((StaticOwner10) null).number22 = 0;
         ((StaticOwner10) null).reference1 = null;
         ((StaticOwner10) null).reference2 = null;
         ((StaticOwner10) null).longNumber1 = 0L;
         ((StaticOwner10) null).longNumber2 = 0L;
         ((StaticOwner10) null).reference3 = null;
         ((StaticOwner10) null).number23 = 0;
         ((StaticOwner10) null).number24 = 0;
         ((StaticOwner10) null).number25 = 0;
         ((StaticOwner10) null).flag7 = false;
         ((StaticOwner10) null).flag8 = false;
         ((StaticOwner10) null).flag9 = false;
         ((StaticOwner10) null).number26 = 0;
         ((StaticOwner10) null).reference4 = null;
         ((StaticOwner10) null).reference5 = null;
         ((StaticOwner10) null).reference6 = null;
         ((StaticOwner10) null).reference7 = null;
         ((StaticOwner10) null).number27 = 0;
         ((StaticOwner10) null).reference8 = null;
         ((StaticOwner10) null).reference9 = null;
         ((StaticOwner10) null).reference10 = null;
         return;
      case 11:
         ((StaticOwner11) null).number1 = 0;
         return;
      case 12:
         ((StaticOwner12) null).reference1 = null;
         ((StaticOwner12) null).reference2 = null;
         ((StaticOwner12) null).flag1 = false;
         ((StaticOwner12) null).number1 = 0;
         ((StaticOwner12) null).reference3 = null;
         ((StaticOwner12) null).flag2 = false;
         return;
      case 13:
         ((StaticOwner13) null).reference1 = null;
         ((StaticOwner13) null).reference2 = null;
         ((StaticOwner13) null).number1 = 0;
         ((StaticOwner13) null).reference3 = null;
         ((StaticOwner13) null).reference4 = null;
         ((StaticOwner13) null).number2 = 0;
         ((StaticOwner13) null).number3 = 0;
         ((StaticOwner13) null).reference5 = null;
         ((StaticOwner13) null).reference6 = null;
         ((StaticOwner13) null).reference7 = null;
         ((StaticOwner13) null).longNumber1 = 0L;
         ((StaticOwner13) null).flag1 = false;
         ((StaticOwner13) null).reference8 = null;
         ((StaticOwner13) null).reference9 = null;
         ((StaticOwner13) null).reference10 = null;
         ((StaticOwner13) null).reference11 = null;
         ((StaticOwner13) null).reference12 = null;
         ((StaticOwner13) null).longNumber2 = 0L;
         ((StaticOwner13) null).reference13 = null;
         ((StaticOwner13) null).longNumber3 = 0L;
         ((StaticOwner13) null).number4 = 0;
         ((StaticOwner13) null).number5 = 0;
         return;
      case 14:
         ((StaticOwner14) null).number1 = 0;
         ((StaticOwner14) null).number2 = 0;
         return;
      case 15:
         ((StaticOwner15) null).reference1 = null;
         return;
      case 16:
         ((StaticOwner16) null).reference1 = null;
         ((StaticOwner16) null).number1 = 0;
         return;
      case 17:
         ((StaticOwner17) null).number1 = 0;
         return;
      case 18:
         ((StaticOwner18) null).reference1 = null;
         ((StaticOwner18) null).reference2 = null;
         ((StaticOwner18) null).reference3 = null;
         ((StaticOwner18) null).reference4 = null;
         ((StaticOwner18) null).reference5 = null;
         ((StaticOwner18) null).flag1 = false;
         ((StaticOwner18) null).reference6 = null;
         ((StaticOwner18) null).reference7 = null;
         ((StaticOwner18) null).reference8 = null;
         ((StaticOwner18) null).reference9 = null;
         ((StaticOwner18) null).reference10 = null;
         ((StaticOwner18) null).reference11 = null;
         ((StaticOwner18) null).number1 = 0;
         ((StaticOwner18) null).number2 = 0;
         ((StaticOwner18) null).number3 = 0;
         ((StaticOwner18) null).number4 = 0;
         ((StaticOwner18) null).number5 = 0;
         ((StaticOwner18) null).reference12 = null;
         ((StaticOwner18) null).number6 = 0;
         ((StaticOwner18) null).reference13 = null;
         ((StaticOwner18) null).reference14 = null;
         ((StaticOwner18) null).reference15 = null;
         return;
      case 19:
         ((StaticOwner19) null).reference1 = null;
         return;
      case 20:
         ((StaticOwner20) null).reference1 = null;
         ((StaticOwner20) null).reference2 = null;
         ((StaticOwner20) null).reference3 = null;
         ((StaticOwner20) null).reference4 = null;
         return;
      case 21:
         ((StaticOwner21) null).reference1 = null;
         return;
      case 22:
         ((StaticOwner22) null).reference1 = null;
         return;
      case 23:
         ((StaticOwner23) null).number1 = 0;
         ((StaticOwner23) null).number2 = 0;
         ((StaticOwner23) null).number3 = 0;
         ((StaticOwner23) null).flag1 = false;
         ((StaticOwner23) null).reference1 = null;
         ((StaticOwner23) null).reference2 = null;
         ((StaticOwner23) null).reference3 = null;
         ((StaticOwner23) null).reference4 = null;
         ((StaticOwner23) null).reference5 = null;
         ((StaticOwner23) null).reference6 = null;
         ((StaticOwner23) null).longNumber1 = 0L;
         ((StaticOwner23) null).reference7 = null;
         ((StaticOwner23) null).flag2 = false;
         ((StaticOwner23) null).longNumber2 = 0L;
         ((StaticOwner23) null).longNumber3 = 0L;
         ((StaticOwner23) null).flag3 = false;
         ((StaticOwner23) null).reference8 = null;
         ((StaticOwner23) null).longNumber4 = 0L;
         ((StaticOwner23) null).flag4 = false;
         ((StaticOwner23) null).flag5 = false;
         ((StaticOwner23) null).flag6 = false;
         ((StaticOwner23) null).flag7 = false;
         ((StaticOwner23) null).reference9 = null;
         ((StaticOwner23) null).longNumber5 = 0L;
         ((StaticOwner23) null).number4 = 0;
         ((StaticOwner23) null).flag8 = false;
         ((StaticOwner23) null).number5 = 0;
         ((StaticOwner23) null).number6 = 0;
         ((StaticOwner23) null).number7 = 0;
         ((StaticOwner23) null).number8 = 0;
         ((StaticOwner23) null).number9 = 0;
         ((StaticOwner23) null).number10 = 0;
         ((StaticOwner23) null).number11 = 0;
         ((StaticOwner23) null).reference10 = null;
         ((StaticOwner23) null).reference11 = null;
         ((StaticOwner23) null).reference12 = null;
         ((StaticOwner23) null).number12 = 0;
         ((StaticOwner23) null).number13 = 0;
         ((StaticOwner23) null).number14 = 0;
         ((StaticOwner23) null).number15 = 0;
         ((StaticOwner23) null).number16 = 0;
         ((StaticOwner23) null).number17 = 0;
         ((StaticOwner23) null).number18 = 0;
         ((StaticOwner23) null).number19 = 0;
         ((StaticOwner23) null).number20 = 0;
         ((StaticOwner23) null).reference13 = null;
         ((StaticOwner23) null).reference14 = null;
         ((StaticOwner23) null).number21 = 0;
         ((StaticOwner23) null).reference15 = null;
         ((StaticOwner23) null).number22 = 0;
         ((StaticOwner23) null).number23 = 0;
         ((StaticOwner23) null).number24 = 0;
         ((StaticOwner23) null).number25 = 0;
         ((StaticOwner23) null).reference16 = null;
         ((StaticOwner23) null).reference17 = null;
         ((StaticOwner23) null).reference18 = null;
         ((StaticOwner23) null).reference19 = null;
         ((StaticOwner23) null).reference20 = null;
         ((StaticOwner23) null).reference21 = null;
         ((StaticOwner23) null).number26 = 0;
         ((StaticOwner23) null).reference22 = null;
         ((StaticOwner23) null).number27 = 0;
         ((StaticOwner23) null).reference23 = null;
         ((StaticOwner23) null).number28 = 0;
         ((StaticOwner23) null).reference24 = null;
         ((StaticOwner23) null).reference25 = null;
         ((StaticOwner23) null).reference26 = null;
         ((StaticOwner23) null).reference27 = null;
         ((StaticOwner23) null).reference28 = null;
         ((StaticOwner23) null).reference29 = null;
         ((StaticOwner23) null).flag9 = false;
         ((StaticOwner23) null).number29 = 0;
         ((StaticOwner23) null).reference30 = null;
         ((StaticOwner23) null).reference31 = null;
         ((StaticOwner23) null).number30 = 0;
         ((StaticOwner23) null).reference32 = null;
         ((StaticOwner23) null).number31 = 0;
         ((StaticOwner23) null).reference33 = null;
         ((StaticOwner23) null).reference34 = null;
         ((StaticOwner23) null).reference35 = null;
         return;
      case 24:
         ((KeyBindingCanvas) null).number1 = 0;
         ((KeyBindingCanvas) null).number2 = 0;
         ((KeyBindingCanvas) null).number3 = 0;
         ((KeyBindingCanvas) null).number4 = 0;
         ((KeyBindingCanvas) null).reference1 = null;
         ((KeyBindingCanvas) null).reference2 = null;
         return;
      case 25:
         ((StaticOwner25) null).reference1 = null;
         return;
      case 26:
         ((StaticOwner26) null).reference1 = null;
         ((StaticOwner26) null).reference2 = null;
         ((StaticOwner26) null).reference3 = null;
         return;
      case 27:
         // WebClient's fields are assigned directly by name, the same static access the null casts
         // make above.
         WebClient.reference1 = null;
         WebClient.reference2 = null;
         WebClient.reference3 = null;
         WebClient.reference4 = null;
         WebClient.reference5 = null;
         break;
      // As in cinitclones, an unknown index leaves every field untouched.
      default:
         break;
      }
   }

}
