/*
 * Shows a loading screen with status text while a fetch runs, and hands the display back to the
 * browser engine when it ends. A thread started by the constructor calls markDirty every 300 ms
 * (1000 ms in mode 2) until setState(99). onRender draws each frame: in mode 2 a splash image with
 * a progress bar fed by updateProgress; in modes 0 and 1 images, a status line chosen from state
 * and statusCode, and five animated dots. The listed keys, the back command or a tap on the drawn
 * back label call cancelLoad, only when canGoBack holds. When the thread ends it returns to
 * WebClient.engine if this screen is still current, and it drops its images, font and command.
 */
package app.browser;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.Display;

public final class LoadingScreen extends GameCanvas implements Runnable, CommandListener {
   private WebClient client = null;
   private Display display = null;
   private int canvasWidth = 0;
   private int canvasHeight = 0;
   private boolean needsRedraw = true;
   /**
    * True unless the microedition.platform property contains the checked substring; a null
    * property also counts as true. When false, the full background is redrawn every frame and the
    * images stay loaded.
    */
   private boolean notSonyEricsson = false;
   /**
    * Load step for the status line: 1 to 3, 20 to 23, 50, 51 and 99 have messages, and 99 also
    * stops the repaint thread.
    */
   private int state = 0;
   private int softkeyX = 0;
   private int softkeyY = 0;
   private int animFrame = 0;
   /**
    * Set to -1 by cancelLoad, which makes the status line show the cancel message whatever the
    * state.
    */
   byte statusCode = 0;
   private Command backCommand = null;
   boolean secure = false;
   /**
    * Modes 0 and 1 show the image and status layout, with mode 0 adding a prefix and the one-time
    * device step; mode 2 shows the splash with a progress bar.
    */
   byte mode = 0;
   private Font font = null;
   private int lineHeight = 0;
   private Image topImage = null;
   private Image bottomImage = null;
   private Image[] dotImages = null;
   private int messageY = 0;
   private int progressY = 0;
   private int progressHeight = 0;
   /**
    * Percent shown in mode 2, 0 to 100; see updateProgress and the creep in onRender.
    */
   private int progress = 0;
   private boolean firstRun = true;

   public LoadingScreen(WebClient client) {
      this(client, 0);
   }

   /**
    * Only mode 0 calls StringUtil.beginLoading. secure is still false here, so the back command is
    * added only in mode 1 and only when commands are in use. The repaint thread starts last, after
    * every field is set.
    */
   public LoadingScreen(WebClient client, int mode) {
      this.backCommand = new Command(WebClient.commandLabels[1], Command.CANCEL, 0);
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      if(mode == 0) {
         StringUtil.beginLoading();
      }

      this.client = client;
      this.display = client.display;
      this.mode = (byte)mode;

      // A failure to enter full-screen mode is ignored.
      try {
         if(!BrowserContext.useCommands()) {
            this.setFullScreenMode(true);
         }
      } catch (Throwable e) {
         ;
      }

      // Fonts of 9 px or less borrow the large font's height so that lines and the touch area
      // stay usable.
      this.lineHeight = this.font.getHeight() + 2;
      if(this.font.getHeight() <= 9) {
         this.lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1;
      }

      StringUtil.prepareScreen();
      if(BrowserContext.useCommands()) {
         if(this.canGoBack()) {
            this.addCommand(this.backCommand);
            this.setCommandListener(this);
         }
      }

      String platform;
      this.notSonyEricsson = ((platform = StringUtil.getProperty("microedition.platform")) != null? platform.toLowerCase():"").indexOf("sonyericsson") == -1;
      (new Thread(this)).start();
   }

   protected final void showNotify() {
      this.needsRedraw = true;
   }

   public final void sizeChanged(int width, int height) {
      this.needsRedraw = true;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(this.backCommand == command) {
         this.cancelLoad();
      }
   }

   /**
    * Any of the listed key codes cancels the load, but only when canGoBack holds.
    */
   public final void onKeyAction(int keyCode) {
      if((keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 67 || keyCode == 68 || keyCode == 106 || keyCode == -203 || keyCode == 112 || keyCode == 57346) && this.canGoBack()) {
         this.cancelLoad();
      }

   }

   /**
    * A tap to the right of and below the point where the back label was drawn cancels.
    */
   protected final void pointerPressed(int x, int y) {
      if(x > this.softkeyX && y > this.softkeyY && this.canGoBack()) {
         this.cancelLoad();
      }

   }

   /**
    * Cancels the load. statusCode -1 switches the message to the cancel text, and the repaint it
    * asks for is served at once, before the blocking finish call. If the flush in mode 0 fails,
    * state 99 ends the loader thread.
    */
   private void cancelLoad() {
      this.statusCode = -1;
      this.markDirty();
      this.serviceRepaints();
      Screen screen;
      CacheFetcher fetcher;
      if((screen = WebClient.engine != null?WebClient.engine.currentScreen():null) != null) {
         if((fetcher = screen.loader) != null && fetcher.isRunning()) {
            fetcher.finish(true);
            screen.setState(0);
            if(this.state < 51 && this.state >= 0 && this.mode == 0) {
               try {
                  fetcher.flush(false);
               } catch (Throwable e) {
                  this.setState(99);
                  return;
               }
            }
         }
      }

   }

   /**
    * Redraws the background and images only when needsRedraw is set or notSonyEricsson is false;
    * otherwise only the status band is repainted. Any exception during painting is swallowed.
    */
   public final void onRender(ClipPainter painter) {
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();

      try {
         if(this.mode == 2) {
            if(this.canvasWidth != this.getWidth() || this.canvasHeight != this.getHeight() || this.needsRedraw || !this.notSonyEricsson) {
               if(this.topImage == null) {
                  this.topImage = this.canvasHeight >= 200?StringUtil.loadImage("30"):StringUtil.loadImage("29");
               }

               painter.setColor(8368345);
               painter.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
               // Centres the image with room for four text lines below it. Height 320, image 100
               // and lineHeight 20 give (320 - 180) >> 1 = 70, and progressY then moves to 170,
               // just below the image.
               this.progressY = this.canvasHeight - (this.topImage.getHeight() + (this.lineHeight << 2)) >> 1;
               painter.drawImage(this.topImage, this.canvasWidth - this.topImage.getWidth() >> 1, this.progressY, Graphics.TOP | Graphics.LEFT);
               this.progressY += this.topImage.getHeight();
               if(this.notSonyEricsson) {
                  this.topImage = null;
               }
            }

            int barWidth = this.canvasWidth - 40;
            char[][] lines = StringUtil.wrapText(WebClient.statusMessages[12], barWidth, this.font, -1);
            // Centres the message, plus three lines of room, in the space below the image, raised
            // by 10 px. textY is advanced before each draw, so the first line lands one lineHeight
            // lower. With the numbers above and one line, textY = 170 + (70 >> 1) - 10 = 195, and
            // the line is drawn at 215.
            int textY = this.progressY + (this.canvasHeight - this.progressY - this.lineHeight * (lines.length + 3) >> 1) - 10;
            painter.setFont(this.font);
            painter.setColor(4216162);

            for(int line = 0; line < lines.length; ++line) {
               painter.drawChars(lines[line], 0, lines[line].length, this.canvasWidth - this.font.charsWidth(lines[line], 0, lines[line].length) >> 1, textY += this.lineHeight);
            }

            painter.setColor(8882055);
            int barY = textY + this.lineHeight + (this.lineHeight >> 1);
            // Keeps the bar at least one line above the bottom edge.
            if(barY >= this.canvasHeight - this.lineHeight) {
               barY = this.canvasHeight - this.lineHeight - 2;
            }

            painter.drawRect(20, barY, barWidth, this.lineHeight - 2);
            // Past 60% the bar creeps forward on its own, stopping at 99%
            if(this.progress != 100 && this.progress >= 60) {
               ++this.progress;
               this.progress = Math.min(this.progress, 99);
            }

            painter.setColor(14775819);
            // The fill scales with progress: a 200 px bar at 50% fills 200 * 50 / 100 - 3 = 97 px,
            // starting 2 px inside the frame.
            painter.fillRect(22, barY + 2, barWidth * this.progress / 100 - 3, this.lineHeight - 5);
            painter.setColor(8882055);
            String percent = this.progress + "%";
            int percentWidth = this.font.stringWidth(percent);
            painter.drawAligned(percent, this.canvasWidth - percentWidth - 23, barY, percentWidth, this.lineHeight, 2, 2);
            return;
         }

         if(this.mode == 0) {
            // Applied once, on the first mode-0 frame for the matched device model; firstRun stops
            // it from repeating.
            if(this.firstRun && BrowserContext.deviceModel.indexOf("s8003") != -1) {
               StringUtil.applyWorkaround();
               StringUtil.setWorkaround(true);
               this.firstRun = false;
               BrowserContext.current().applySettings();
            }
         }

         if(this.canvasWidth != this.getWidth() || this.canvasHeight != this.getHeight() || this.needsRedraw || !this.notSonyEricsson) {
            painter.setColor(8368345);
            painter.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            // The top image is drawn only on screens at least 220 px tall; the bottom image is
            // always drawn.
            boolean showTop = this.canvasHeight >= 220;
            if(this.topImage == null) {
               this.topImage = StringUtil.loadImage("30");
            }

            if(this.bottomImage == null) {
               this.bottomImage = StringUtil.loadImage("29");
            }

            int topHeight = showTop? this.topImage.getHeight():0;
            int bottomHeight = this.bottomImage.getHeight();
            int contentHeight = topHeight + bottomHeight + this.lineHeight + 10;
            // Splits the leftover height into sixths. Height 320, top 80, bottom 40 and lineHeight
            // 20 give content 150 and gap (320 - 150 - 20) / 6 = 25. The top image then sits at 37
            // + 25 = 62, the bottom image at 62 + 80 + 12 = 154, and the message at 154 + 40 + 25
            // = 219.
            int gap = (this.canvasHeight - contentHeight - this.lineHeight) / 6;
            int imageY = gap * 3 / 2 + (gap > 10?gap:2);
            if(showTop) {
               painter.drawImage(this.topImage, this.canvasWidth - this.topImage.getWidth() >> 1, imageY, Graphics.TOP | Graphics.LEFT);
            }

            imageY += topHeight + (gap >> 1);
            painter.drawImage(this.bottomImage, this.canvasWidth - this.bottomImage.getWidth() >> 1, imageY, Graphics.TOP | Graphics.LEFT);
            this.messageY = imageY + bottomHeight + gap;
            // The dots row starts one line plus a gap below the message, and the band cleared each
            // frame then grows 10 px past the dots row's top.
            this.progressHeight = this.lineHeight + gap;
            this.progressY = this.messageY + this.progressHeight;
            this.progressHeight += 10;
            if(this.canGoBack()) {
               // softkeyX and softkeyY record where the back label sits, so pointerPressed can
               // hit-test it.
               this.softkeyX = this.canvasWidth - this.font.stringWidth(WebClient.commandLabels[1]) - 2;
               this.softkeyY = this.canvasHeight - this.lineHeight - 2;
               painter.setFont(this.font);
               painter.setColor(4216162);
               painter.drawText(WebClient.commandLabels[1], this.softkeyX, this.softkeyY, Graphics.TOP | Graphics.LEFT);
            }

            // Images are dropped after a full draw and reloaded at the next one.
            if(this.notSonyEricsson) {
               this.topImage = null;
               this.bottomImage = null;
            }

            this.needsRedraw = false;
         }

         // Each frame clears only the message and dots band, so the rest of the last full draw
         // stays on screen.
         painter.setColor(8368345);
         painter.fillRect(0, this.messageY, this.canvasWidth, this.progressHeight);
         // These are snapshots, because setState and cancelLoad can change the fields
         // from other threads mid-paint.
         int currentState = this.state;
         byte currentStatus = this.statusCode;
         String prefix;
         if(this.mode == 0) {
            if(this.secure) {
               prefix = WebClient.statusMessages[0];
            } else {
               prefix = WebClient.statusMessages[10];
            }
         } else {
            prefix = "";
         }

         String message;
         if(currentStatus == -1) {
            message = WebClient.statusMessages[7];
         } else {
            switch(currentState) {
            case 1:
               message = prefix + WebClient.statusMessages[1];
               break;
            case 2:
               message = prefix + WebClient.statusMessages[2];
               break;
            case 3:
               message = prefix + WebClient.statusMessages[3];
               break;
            case 20:
            case 21:
            case 22:
            case 23:
               // States 20 to 23 show a counter from 1 to 4.
               message = prefix + WebClient.statusMessages[8] + "[" + WebClient.statusMessages[13] + (currentState - 19) + WebClient.statusMessages[14] + "]";
               break;
            case 50:
               message = prefix + WebClient.statusMessages[4];
               break;
            case 51:
               message = prefix + WebClient.statusMessages[5];
               break;
            case 99:
               // Mode 1 uses a different final message.
               message = prefix + (this.mode == 1?WebClient.statusMessages[11]:WebClient.statusMessages[6]);
               break;
            default:
               message = prefix;
            }
         }

         painter.setFont(this.font);
         painter.setColor(4216162);
         painter.drawText(message, this.canvasWidth - this.font.stringWidth(message) >> 1, this.messageY, Graphics.TOP | Graphics.LEFT);
         if(this.dotImages == null) {
            this.dotImages = new Image[2];
            this.dotImages[0] = StringUtil.loadImage("31");
            this.dotImages[1] = StringUtil.loadImage("32");
         }

         // Five dots 15 px apart, centred on a 70 px span; the dot at animFrame uses the second
         // image, and animFrame cycles 0 to 4 once per frame.
         int dotsX = this.canvasWidth - 70 >> 1;

         for(int dot = 0; dot < 5; ++dot) {
            if(dot == this.animFrame) {
               painter.drawImage(this.dotImages[1], dotsX + dot * 15, this.progressY, Graphics.TOP | Graphics.LEFT);
            } else {
               painter.drawImage(this.dotImages[0], dotsX + dot * 15, this.progressY, Graphics.TOP | Graphics.LEFT);
            }
         }

         ++this.animFrame;
         this.animFrame %= 5;
      } catch (Throwable e) {
         ;
      }

   }

   /**
    * Records the new step and calls markDirty, so the message updates on a following frame.
    */
   public final synchronized void setState(int state) {
      this.state = state;
      this.markDirty();
   }

   /**
    * Polls state once per delay, so setState(99) is seen within one delay. It then asks for one
    * last frame, waits one more delay, and returns to WebClient.engine only if this screen is
    * still current. On any failure it shows WebClient.engine anyway, first waiting 10 s if the
    * engine is still null.
    */
   public final void run() {
      long delay = 300L;
      if(this.mode == 2) {
         delay = 1000L;
      }

      try {
         while(true) {
            Thread.sleep(delay);
            if(this.state == 99) {
               break;
            }

            this.markDirty();
         }

         this.markDirty();
         Thread.sleep(delay);
         if(this.equals(this.display.getCurrent())) {
            this.display.setCurrent(WebClient.engine);
         }
      } catch (Throwable e) {
         try {
            if(WebClient.engine != null) {
               this.display.setCurrent(WebClient.engine);
            } else {
               Thread.sleep(10000L);
               this.display.setCurrent(WebClient.engine);
            }
         } catch (Exception e2) {
            ;
         }
      } finally {
         // Runs however the loop ends: marks the client as restoring, frees resources and clears
         // WebClient.instance.browser.
         this.client.restoring = true;
         this.releaseResources();
         WebClient.instance.browser = null;
      }

   }

   /**
    * While the sum stays below 60, the amount is added. Otherwise the amount is taken as an
    * absolute value, applied only when it is not below the current progress: at 50,
    * updateProgress(20) leaves 50, while updateProgress(100) sets 100. Then it repaints and blocks
    * until the frame is painted.
    */
   public final void updateProgress(int amount) {
      if(this.progress + amount < 60) {
         this.progress += amount;
      } else if(this.progress <= amount) {
         this.progress = amount;
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Cancelling is allowed for secure loads and in mode 1.
    */
   private boolean canGoBack() {
      return this.secure || this.mode == 1;
   }

   /**
    * Called only from run's finally block, once the screen is no longer in use.
    */
   private void releaseResources() {
      this.font = null;
      this.backCommand = null;
      this.dotImages = null;
      this.topImage = null;
      this.bottomImage = null;
   }
}
