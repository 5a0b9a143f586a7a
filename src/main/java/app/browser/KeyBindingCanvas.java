/*
 * Lets the user rebind shortcut keys on a scrollable list, and maps keys to actions for the rest
 * of the browser. Static keyEntries holds one row per action as {label, short[]{id, code}}: the id
 * is the entry's fixed identity and the code is its current key. A positive code is a plain key, a
 * code such as -1048 is '#' then '0', and -1111 means unbound. keyTable links each id to an action
 * number, so charsForKey goes action → id → code → characters, and findKeyCode goes pressed key →
 * code → id. The canvas changes codes only by swapping them between entries, and OK persists them
 * through ThemeStore and the engine's reloadKeys.
 */
package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class KeyBindingCanvas extends Canvas implements CommandListener {
   private Display display;
   private BrowserContext engine;
   /**
    * Index into keyEntries of the highlighted row; moveSelection wraps it, and taps and paging set
    * it through findItemIndex.
    */
   private int selectedIndex = 0;
   /**
    * Pixel offset of the viewport into the list's total height; only clampScroll changes it,
    * always to the selected item's top.
    */
   private int scrollOffset = 0;
   private int fontSize = 0;
   private int lineHeight = 0;
   /**
    * Set by a first '#' press so the next key forms a '#' combination, unless more than 50000 ms
    * have passed since hashPressTime.
    */
   private boolean hashPending = false;
   private long hashPressTime;
   /**
    * Shared by every instance and by the static lookups; null until initKeyEntries runs, and
    * initKeyTable sets it back to null.
    */
   public static Object[] keyEntries;
   private boolean dragged = false;
   private int dragStartY = 0;
   private int canvasWidth;
   private int canvasHeight;
   private ClipPainter painter;
   /**
    * Rows of {entry id, action}; charsForKey searches it by action and uses the first match.
    */
   public static short[][] keyTable;
   /**
    * Per entry, {top y in list coordinates, height}, stacked one after another from 0 by
    * computeItemBounds.
    */
   private int[][] itemBounds;

   static {
      // Runs when the class loads, so keyTable exists before any static lookup.
      Static.regClass(7);
      initKeyTable();
   }

   /**
    * Builds the default entries only when none exist, then calls ThemeStore.loadBackup, the same
    * call CANCEL uses to restore the stored map. itemBounds is computed once here, from the canvas
    * width at construction.
    */
   public KeyBindingCanvas(Display display, BrowserContext engine) {
      this.display = display;
      this.engine = engine;
      if(keyEntries == null) {
         initKeyEntries();
         ThemeStore.loadBackup();
      }

      this.fontSize = BrowserContext.defaultFont;
      this.lineHeight = StringUtil.fontHeight(this.fontSize) + 1;
      this.setFullScreenMode(false);
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.itemBounds = this.computeItemBounds();
      this.addCommand(new Command(WebClient.commandLabels[2], Command.OK, 1));
      this.addCommand(new Command(WebClient.shortcutLabels[0], Command.HELP, 1));
      this.addCommand(new Command(WebClient.commandLabels[7], Command.CANCEL, 2));
      this.setCommandListener(this);
   }

   /**
    * Rebuilds keyEntries with default bindings and replaces any edits. The digit entries start on
    * their own MIDP key codes (48 to 57) and the '*' entry on 42. The next twelve entries bind '#'
    * plus a digit, '*' or '#', and the rest start unbound (-1111). The entry for label 29 exists
    * only when BrowserContext.hasExtraKey() is true, so every later entry's array index shifts by
    * one on devices without it.
    */
   public static void initKeyEntries() {
      Vector entries = new Vector();
      entries.addElement(new Object[]{WebClient.keyMenuLabels[0], new short[]{48, 48}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[1], new short[]{49, 49}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[2], new short[]{50, 50}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[3], new short[]{51, 51}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[4], new short[]{52, 52}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[5], new short[]{53, 53}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[6], new short[]{54, 54}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[7], new short[]{55, 55}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[8], new short[]{56, 56}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[9], new short[]{57, 57}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[10], new short[]{42, 42}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[11], new short[]{-1001, -1048}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[12], new short[]{-1002, -1049}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[13], new short[]{-1003, -1050}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[14], new short[]{-1004, -1051}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[15], new short[]{-1005, -1052}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[16], new short[]{-1006, -1053}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[17], new short[]{-1007, -1054}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[18], new short[]{-1008, -1055}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[19], new short[]{-1009, -1056}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[20], new short[]{-1010, -1057}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[21], new short[]{-1011, -1042}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[22], new short[]{-1012, -1035}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[23], new short[]{-1013, -1111}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[24], new short[]{-1014, -1111}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[25], new short[]{-1015, -1111}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[26], new short[]{-1016, -1111}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[27], new short[]{-1017, -1111}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[28], new short[]{-1018, -1111}});
      if(BrowserContext.hasExtraKey()) {
         entries.addElement(new Object[]{WebClient.keyMenuLabels[29], new short[]{-1019, -1111}});
      }

      entries.addElement(new Object[]{WebClient.keyMenuLabels[30], new short[]{-1020, -1111}});
      entries.addElement(new Object[]{WebClient.keyMenuLabels[31], new short[]{-1021, -1111}});
      keyEntries = new Object[entries.size()];
      entries.copyInto(keyEntries);
      entries.removeAllElements();
   }

   /**
    * Persists only when entries exist, then calls the engine's reloadKeys with the new map.
    */
   private static void saveKeyMap() {
      if(keyEntries != null && keyEntries.length > 0) {
         ThemeStore.saveBackup();
         WebClient.engine.reloadKeys();
      }

   }

   /**
    * Resets every binding to its default and persists the result.
    */
   public static void reloadKeyMap() {
      initKeyEntries();
      saveKeyMap();
   }

   /**
    * Current code of the entry at index, or -1111 (unbound) when the index is out of range or
    * there are no entries.
    */
   private static short keyCodeAt(int index) {
      if(keyEntries != null && keyEntries.length > 0) {
         return index >= 0 && index <= keyEntries.length - 1?((short[])((Object[])keyEntries[index])[1])[1]:-1111;
      } else {
         return -1111;
      }
   }

   /**
    * An out-of-range index is ignored without error.
    */
   private static void setKeyCodeAt(short keyCode, int index) {
      if(keyEntries != null && keyEntries.length > 0) {
         if(index >= 0 && index <= keyEntries.length - 1) {
            ((short[])((Object[])keyEntries[index])[1])[1] = keyCode;
         }

      }
   }

   // Positive codes are plain keys; codes below -1000 stand for '#' followed by a key
   private static char[] keyToChars(short keyCode) {
      // -1048 gives -(-48) = 48, so {'#', '0'}; 53 gives {'5'}; -1111 gives null, which paint
      // draws as one blank box.
      return keyCode == -1111?null:(keyCode > 0?new char[]{(char)keyCode}:new char[]{'#', (char)(-(keyCode + 1000))});
   }

   /**
    * Returns the label of the first entry whose current code equals keyCode, or null when none
    * matches or there are no entries.
    */
   public static String keyNameOf(short keyCode) {
      if(keyEntries != null && keyEntries.length > 0) {
         boolean found = false;
         int index;
         for(index = 0; index < keyEntries.length; ++index) {
            if(keyCode == ((short[])((Object[])keyEntries[index])[1])[1]) {
               found = true;
               break;
            }
         }

         if(found) {
            return (String)((Object[])keyEntries[index])[0];
         }

         return null;
      }

      return null;
   }

   /**
    * Turns a pressed key into the id of the entry bound to it, or -9999 when no entry holds that
    * code. With hashPrefixed, key 50 becomes code -1050, which by default belongs to the entry
    * with id -1003.
    */
   public static short findKeyCode(int key, boolean hashPrefixed) {
      short code = hashPrefixed?(short)(-key - 1000):(short)key;
      int index = 0;
      boolean found = false;

      for(; keyEntries != null && index < keyEntries.length; ++index) {
         if(keyCodeAt(index) == code) {
            found = true;
            break;
         }
      }

      return found?keyIdAt(index):-9999;
   }

   /**
    * Fixed id of the entry at index, or -9999 when the index is out of range or there are no
    * entries.
    */
   private static short keyIdAt(int index) {
      return keyEntries != null && keyEntries.length > 0?(index >= 0 && index <= keyEntries.length - 1?((short[])((Object[])keyEntries[index])[1])[0]:-9999):-9999;
   }

   /**
    * keyTable maps action 4 to id -1003, and with default bindings that entry holds -1050, so the
    * result is {'#', '2'}. Returns null when the action has no keyTable row, no entry has that id,
    * or the entry is unbound. Requires keyEntries to be non-null.
    */
   public static char[] charsForKey(short action) {
      boolean found = false;
      short keyId = 0;

      for(int row = 0; row < keyTable.length; ++row) {
         if(action == keyTable[row][1]) {
            found = true;
            keyId = keyTable[row][0];
            break;
         }
      }

      if(!found) {
         return null;
      }

      int index = 0;
      boolean matched = false;

      for(; index < keyEntries.length; ++index) {
         if(keyIdAt(index) == keyId) {
            matched = true;
            break;
         }
      }

      char[] chars;
      if(matched && (chars = keyToChars(keyCodeAt(index))) != null) {
         return chars;
      }

      return null;
   }

   /**
    * An entry gets one line when its label fits beside the key area; otherwise it gets two lines
    * plus one for each further full width of overflow. With canvasWidth 240 and a key area 36
    * wide, the first line holds 240 - 41 - 2 = 197 px. A 300 px label then gets 2 + 103 / 236 = 2
    * lines and a height of 2 * (lineHeight + 1).
    */
   private int[][] computeItemBounds() {
      int[][] bounds = new int[keyEntries.length][2];
      int top = 0;

      for(int index = 0; index < keyEntries.length; ++index) {
         keyToChars(((short[])((Object[])keyEntries[index])[1])[1]);
         String label = (String)((Object[])keyEntries[index])[0];
         // The key area width comes from a fixed three-character sample string, the same one paint
         // uses.
         int keyAreaWidth = StringUtil.textWidth(this.fontSize, "\u56fd\u56fd\u56fd");
         int labelWidth = StringUtil.getFont(this.fontSize).stringWidth(label);
         int firstLineWidth = this.canvasWidth - (keyAreaWidth + 5) - 2;
         int lines;
         if(labelWidth <= firstLineWidth) {
            lines = 1;
         } else {
            lines = 2;
            lines += (labelWidth - firstLineWidth) / (this.canvasWidth - 2 - 2);
         }

         bounds[index][1] = lines * (this.lineHeight + 1);
         bounds[index][0] = top;
         top += bounds[index][1];
      }

      return bounds;
   }

   /**
    * Takes a y in list coordinates, that is screen y plus scrollOffset.
    */
   private int findItemIndex(int y) {
      int found = 0;

      for(int index = 0; index < this.itemBounds.length; ++index) {
         // A shared boundary goes to the later item, so paging lands on the next page's first
         // item. A y below every item returns 0.
         if(y >= this.itemBounds[index][0] && y < this.itemBounds[index][0] + this.itemBounds[index][1]) {
            found = index;
            break;
         }
      }

      return found;
   }

   /**
    * Paints every entry whose top lies above the viewport's bottom edge, shifted by scrollOffset.
    * The selected row gets a filled background one pixel taller than its bounds. Each row shows
    * one box per key character (one blank box when unbound, two narrower boxes for a '#'
    * combination), followed by the wrapped label.
    */
   protected final void paint(Graphics graphics) {
      if(keyEntries == null) {
         return;
      }

      // The ClipPainter is created once and rebound to each new Graphics.
      if(this.painter == null) {
         this.painter = new ClipPainter(graphics);
      } else {
         this.painter.bindGraphics(graphics);
      }

      this.painter.setColor(15660280);
      this.painter.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

      for(int item = 0; item < keyEntries.length; ++item) {
         int top;
         if((top = this.itemBounds[item][0]) - 1 < this.scrollOffset + this.getHeight()) {
            int x = 0;
            int y = top - this.scrollOffset;
            int width = this.canvasWidth;
            int height = this.itemBounds[item][1];
            if(item == this.selectedIndex) {
               this.painter.setColor(3105752);
               this.painter.fillRect(0, y - 1, width, height + 1);
            }

            char[] keyChars = keyToChars(((short[])((Object[])keyEntries[item])[1])[1]);
            String label = (String)((Object[])keyEntries[item])[0];
            x += 2;
            ++y;
            int keyAreaWidth = StringUtil.textWidth(this.fontSize, "\u56fd\u56fd\u56fd");
            int charCount = keyChars != null?keyChars.length:1;

            for(int ch = 0; ch < charCount; ++ch) {
               this.painter.setColor(2764863);
               int boxWidth;
               if(charCount < 2) {
                  boxWidth = keyAreaWidth - 3;
               } else {
                  // With two characters the key area splits in two: width 36 gives 34 / 2 - 1 = 16
                  // px per box.
                  boxWidth = (keyAreaWidth - 2) / 2 - 1;
               }

               // Two overlapping rectangles, one inset vertically and one inset horizontally, give
               // each box clipped corners.
               this.painter.fillRect(x, y + 1, boxWidth, this.lineHeight + 1 - 5);
               this.painter.fillRect(x + 1, y, boxWidth - 2, this.lineHeight + 1 - 3);
               this.painter.setColor(16777215);
               this.painter.setFont(StringUtil.getFont(this.fontSize));
               if(keyChars == null) {
                  this.painter.drawText(" ", x + boxWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
               } else {
                  this.painter.drawText(new String(keyChars, ch, 1), x + boxWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
               }

               x += boxWidth + 1;
            }

            int textX = keyAreaWidth + 5;
            if(item == this.selectedIndex) {
               this.painter.setColor(16777215);
            } else {
               this.painter.setColor(2764863);
            }

            // The label wraps to the width right of the key area; only the first line sits beside
            // the keys, and later lines start at x = 2 below them.
            String[] lines = StringUtil.splitLines(label, StringUtil.lineBreaks(label, width - textX - 2, this.fontSize));

            for(int line = 0; line < lines.length; ++line) {
               if(line == 0) {
                  this.painter.drawText(" " + lines[line], textX, y, Graphics.TOP | Graphics.LEFT);
               } else {
                  this.painter.drawText(" " + lines[line], 2, y + line * (this.lineHeight + 1), Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      // OK saves, HELP resets to the defaults, and CANCEL reloads the stored map, discarding edits.
      if(command.getCommandType() == Command.OK) {
         saveKeyMap();
         this.engine.showAlert(WebClient.shortcutLabels[3], this.engine);
      } else if(command.getCommandType() == Command.HELP) {
         initKeyEntries();
         saveKeyMap();
         this.repaint();
      } else if(command.getCommandType() == Command.CANCEL) {
         ThemeStore.loadBackup();
         this.display.setCurrent(this.engine);
      }

   }

   /**
    * Only a non-positive key code is mapped to a game action for navigation; positive codes are
    * compared as they are, so number keys fall through to rebinding. After an armed '#', a second
    * '#' gives -35 - 1000 = -1035, the '##' combination.
    */
   protected final void keyPressed(int keyCode) {
      boolean hashWasPending = this.hashPending;
      if(System.currentTimeMillis() - this.hashPressTime > 50000L) {
         this.hashPending = false;
         hashWasPending = false;
      }

      // '#' starts a two-key combination
      if(!this.hashPending && keyCode == Canvas.KEY_POUND) {
         // Arming only records the time; nothing is repainted until the next key.
         this.hashPending = true;
         this.hashPressTime = System.currentTimeMillis();
      } else {
         this.hashPending = false;
         int action = keyCode;
         if(keyCode <= 0) {
            action = this.getGameAction(keyCode);
         }

         if(action == Canvas.DOWN) {
            this.moveSelection(1);
         } else if(action == Canvas.UP) {
            this.moveSelection(-1);
         } else if(action == Canvas.LEFT) {
            this.scrollPage(-1);
         } else if(action == Canvas.RIGHT) {
            this.scrollPage(1);
         } else if(keyCode > 0) {
            int code = keyCode;
            if(hashWasPending) {
               code = -keyCode - 1000;
            }

            boolean found = false;
            int index;
            for(index = 0; index < keyEntries.length; ++index) {
               if(keyCodeAt(index) == code) {
                  found = true;
                  break;
               }
            }

            // Swap the pressed key with the one bound to the selected entry
            if(found && index != this.selectedIndex) {
               int selected = this.selectedIndex;
               short swapped;
               // Codes only move between entries here, so a key that no entry currently holds
               // cannot be assigned.
               if(index >= 0 && index <= keyEntries.length - 1 && selected >= 0 && selected <= keyEntries.length - 1 && index != selected) {
                  swapped = keyCodeAt(index);
                  setKeyCodeAt(keyCodeAt(selected), index);
                  setKeyCodeAt(swapped, selected);
               }
            }
         }

         this.clampScroll();
         this.repaint();
      }
   }

   /**
    * Brings the selected entry into view: when it starts above the viewport or ends below it,
    * scrollOffset moves to its top. A 40 px item at 380 with height 320 and offset 0 ends at 420 >
    * 320, so the offset becomes 380.
    */
   private void clampScroll() {
      if(this.itemBounds[this.selectedIndex][0] < this.scrollOffset) {
         this.scrollOffset = this.itemBounds[this.selectedIndex][0];
      }

      if(this.itemBounds[this.selectedIndex][0] + this.itemBounds[this.selectedIndex][1] > this.getHeight() + this.scrollOffset) {
         this.scrollOffset = this.itemBounds[this.selectedIndex][0];
      }

   }

   protected final void pointerPressed(int x, int y) {
      this.dragStartY = y;
   }

   protected final void pointerDragged(int x, int y) {
      this.dragged = true;
   }

   /**
    * A release more than 15 px from the press after a drag pages the list, and a drag toward
    * larger y pages forward. Otherwise the tap selects the entry under it, shifted by
    * scrollOffset.
    */
   protected final void pointerReleased(int x, int y) {
      if(this.dragged && Math.abs(y - this.dragStartY) > 15) {
         this.scrollPage(y - this.dragStartY > 1?1:-1);
      } else {
         this.selectedIndex = this.findItemIndex(y + this.scrollOffset);
         if(this.selectedIndex > keyEntries.length - 1) {
            return;
         }

         if(this.selectedIndex < 0) {
            this.selectedIndex = keyEntries.length - 1;
         }

         this.clampScroll();
         this.repaint();
      }

      this.dragged = false;
   }

   /**
    * Wraps at both ends; the caller clamps the scroll and repaints.
    */
   private void moveSelection(int direction) {
      if(direction == -1) {
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            this.selectedIndex = keyEntries.length - 1;
         }
      } else if(direction == 1) {
         ++this.selectedIndex;
         if(this.selectedIndex > keyEntries.length - 1) {
            this.selectedIndex = 0;
         }
      }

   }

   /**
    * Selects the entry at one page above or below the current offset and lets clampScroll bring it
    * into view. A backward target between -height and 0 snaps to 0, while one at -height or below
    * wraps to the start of the last page: total 500 with page 200 gives 500 / 200 * 200 = 400. So
    * from offset 0, paging back always wraps. A forward target past the end selects entry 0
    * through findItemIndex.
    */
   private void scrollPage(int direction) {
      if(direction == -1 || direction == 1) {
         int target = this.scrollOffset + (direction == -1?-this.getHeight():this.getHeight());
         if(target < 0 && Math.abs(target) < this.getHeight()) {
            target = 0;
         }

         // Scrolling up past the top wraps to the last page
         if(target < 0) {
            target = (this.itemBounds[this.itemBounds.length - 1][0] + this.itemBounds[this.itemBounds.length - 1][1]) / this.getHeight() * this.getHeight();
         }

         this.selectedIndex = this.findItemIndex(target);
         this.clampScroll();
         this.repaint();
      }

   }

   /**
    * Clears keyEntries so the next constructor rebuilds it, and defines the id-to-action table. An
    * id absent from keyEntries makes charsForKey return null for its action.
    */
   public static void initKeyTable() {
      keyEntries = null;
      keyTable = new short[][]{{48, 1}, {-1001, 2}, {-1003, 4}, {-1006, 5}, {42, 14}, {57, 11}, {55, 12}, {-1005, 13}, {-1004, 22}, {-1007, 24}, {-1009, 30}, {-1015, 33}, {-1008, 44}, {-1017, 45}, {-1013, -100}, {49, 102}, {51, 21}};
   }
}
