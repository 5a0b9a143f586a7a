/*
 * Canvas base class that turns key and pointer events into normalized codes and coordinates for
 * overridable hooks, and paints through one ClipPainter shared by all instances. With useBuffer
 * set, each frame is drawn into an off-screen image with swapped width and height and rotated onto
 * the screen by a Sprite transform, and pointer positions are mapped back into that space. Where
 * the platform lacks key repeat, or for device type -1 or 4, a one-shot Timer job is scheduled 800
 * ms after a press. A snapshot key makes the next paint capture the frame and hand it to a
 * snapshot task.
 */
package app.browser;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public class GameCanvas extends Canvas implements KeyListener {
	/**
	 * Screen height recorded when the buffer was last allocated; paint compares it with the live
	 * height to drop a stale buffer, and getHeight returns it when not buffering and positive.
	 */
	private int cachedHeight = 0;
	/**
	 * Screen width recorded at the last buffer allocation, used the same way as cachedHeight.
	 */
	private int cachedWidth = 0;
	int transform = computeTransform();
	/**
	 * markDirty sets the bits 2 through 16 (30 is binary 11110); flushIfDirty repaints while any
	 * bit is set.
	 */
	public int dirtyFlags = 0;
	/**
	 * Shared by every instance, rebound to the Graphics of each paint and unbound at its end.
	 */
	public static ClipPainter renderer;
	public static Image buffer;
	public static boolean useBuffer;
	/**
	 * 1 lets keyPressed schedule the emulated repeat timer; 2 blocks it after a press arrives
	 * before the previous key's release, until keyReleased restores 1; 3 is set by a platform
	 * repeat and no method here clears it, so emulation stops for good.
	 */
	private byte keyState = 1;
	public static int lastKey;
	public static Timer repeatTimer;
	/**
	 * 0 after a release, 1 after a press, 2 after a platform repeat.
	 */
	private byte keyPhase = 0;
	/**
	 * Set by the snapshot key; the next paint captures the frame, or clears the flag if the
	 * capture image cannot be created.
	 */
	public static boolean snapshotPending;

    static {
        Static.regClass(12);
        // Puts the shared static state back to its defaults when the class is loaded.
        cinitclone();
    }

    // Sprite transform used to rotate the off-screen buffer (5 = 90 degrees, 6 = 270 degrees)
    private int computeTransform() {
        // Re-run at the start of every buffered paint, so a change to rotationMode takes effect on
        // the next frame.
        return transform = ThemeStore.rotationMode == 0 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270;
    }

    /**
     * Nulling the field matters: a cancelled java.util.Timer cannot schedule new tasks, so
     * keyPressed builds a fresh Timer for each press.
     */
    public static void cancelRepeat() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    protected void keyPressed(int keyCode) {
        // Key -10, or the 9 key when the engine does not claim it, requests a snapshot, but only
        // if settings[1], later passed as the quality, parses to nonzero.
        if (keyCode == -10 || (keyCode == Canvas.KEY_NUM9 && !WebClient.engine.usesKeyNine())) {
            if (Integer.parseInt(AppStarter.settings[1]) != 0) {
                snapshotPending = true;
                repaint();
            }
        }
        boolean alwaysEmulate = StringUtil.deviceType == -1 || StringUtil.deviceType == 4;
        boolean repeatSupported = hasRepeatEvents();
        // Emulation path: a second press with no release seen since the last one (keyPhase not 0)
        // sets keyState to 2 and drops the pending timer, so the check below schedules nothing
        // until that key is released.
        if ((alwaysEmulate || !repeatSupported) && keyState == 1 && keyPhase != 0) {
            keyState = 2;
            cancelRepeat();
            keyPhase = 0;
        }
        try {
            keyPhase = 1;
            // Exceptions from the subclass handler are swallowed so the timer below is still set
            // up.
            onKeyAction(translateKey(keyCode));
        }
        catch (Exception _ignored) {}
        alwaysEmulate = StringUtil.deviceType == -1 || StringUtil.deviceType == 4;
        repeatSupported = hasRepeatEvents();
        if ((alwaysEmulate || !repeatSupported) && keyState == 1) {
            lastKey = keyCode;
            cancelRepeat();
            repeatTimer = new Timer();
            // Runs once 800 ms later unless a release, platform repeat or overlapping press
            // cancels it first; lastKey lets sendCurrentKey resend this same key.
            repeatTimer.schedule(new TimerJob(2, this), 800L);
        }
    }

    /**
     * Sends lastKey, translated the same way as a normal press, to the engine's long-press
     * handler.
     */
    public final void sendCurrentKey() {
        WebClient.engine.handleLongPress(translateKey(lastKey));
    }

    protected void keyReleased(int keyCode) {
        try {
            boolean alwaysEmulate = StringUtil.deviceType == -1 || StringUtil.deviceType == 4;
            boolean repeatSupported = hasRepeatEvents();
            // Only clears the blocked state 2; state 3 from a platform repeat stays.
            if ((alwaysEmulate || !repeatSupported) && keyState == 2) {
                keyState = 1;
            }
            keyPhase = 0;
            // Stops any pending timer job so it cannot fire after the key is up.
            cancelRepeat();
            onKeyUp(translateKey(keyCode));
        }
        catch (Exception _ignored) {}
    }

    protected void keyRepeated(int keyCode) {
        try {
            // State 3 keeps keyPressed from scheduling its own timer for any later press, and the
            // pending job is cancelled here.
            keyState = 3;
            keyPhase = 2;
            cancelRepeat();
            onKeyHeld(translateKey(keyCode));
        }
        catch (Exception _ignored) {}
    }

    protected void onKeyAction(int action) {}

    protected void onKeyUp(int keyCode) {}

    protected void onKeyHeld(int keyCode) {}

    /**
     * In buffered mode the buffer is the screen turned sideways, so sizes swap: a 240x320 screen
     * gives a 320x240 buffer and getWidth returns 320; before the buffer exists the screen height
     * is returned directly.
     */
    public int getWidth() {
        if (useBuffer) {
            if (buffer == null) {
                return super.getHeight();
            }
            return buffer.getWidth();
        }
        // Outside buffered mode, the screen size cached at the last buffer allocation wins over
        // the live one when positive.
        if (cachedWidth > 0) {
            return cachedWidth;
        }
        return super.getWidth();
    }

    /**
     * Mirror of getWidth: in buffered mode returns the buffer height, or the screen width before
     * the buffer exists.
     */
    public int getHeight() {
        if (useBuffer) {
            if (buffer == null) {
                return super.getWidth();
            }
            return buffer.getHeight();
        }
        if (cachedHeight > 0) {
            return cachedHeight;
        }
        return super.getHeight();
    }

    public static void clearBuffer() {
        buffer = null;
    }

    /**
     * Creates the shared painter on the first paint and only rebinds it afterwards.
     */
    private static void renderFrame(Graphics g) {
        if (renderer == null) {
            renderer = new ClipPainter(g);
        } else {
            renderer.bindGraphics(g);
        }
    }

    protected void paint(Graphics g) {
        Graphics realScreen = null;
        Image shot = null;
        if (snapshotPending) {
            try {
                // Draws into an off-screen image of the screen's size (not the rotated buffer's)
                // first, then copies it to the screen. If the allocation fails, the snapshot is
                // dropped and drawing goes straight to g.
                shot = Image.createImage(super.getWidth(), super.getHeight());
                realScreen = g;
                g = shot.getGraphics();
            }
            catch (Error _ignored) {
                snapshotPending = false;
            }
        }
        if (useBuffer) {
            computeTransform();
            // A screen size change since allocation discards the buffer so it is rebuilt with the
            // new swapped size.
            if (buffer != null && (cachedHeight != super.getHeight() || cachedWidth != super.getWidth())) {
                buffer = null;
            }
            if (buffer == null) {
                try {
                    cachedHeight = super.getHeight();
                    cachedWidth = super.getWidth();
                    // Buffer height takes the screen width and buffer width the screen height; a
                    // negative size falls back to the clip size.
                    int bufHeight = cachedWidth;
                    if (bufHeight < 0) {
                        bufHeight = g.getClipHeight();
                    }
                    int bufWidth = cachedHeight;
                    if (bufWidth < 0) {
                        bufWidth = g.getClipWidth();
                    }
                    buffer = Image.createImage(bufWidth, bufHeight);
                }
                catch (Exception _ignored) {}
            }
            try {
                Graphics bg = buffer.getGraphics();
                renderFrame(bg);
                int bufW = buffer.getWidth();
                int bufH = buffer.getHeight();
                // Full-buffer clip so onRender can draw anywhere in the rotated frame.
                bg.setClip(0, 0, bufW, bufH);
                try {
                    onRender(renderer);
                }
                catch (Exception _ignored) {}
                // The screen clip uses the buffer size swapped back, which is the screen's own
                // size.
                g.setClip(0, 0, bufH, bufW);
                Sprite sp = new Sprite(buffer);
                sp.setTransform(transform);
                sp.defineReferencePixel(0, 0);
                sp.setPosition(0, 0);
                sp.paint(g);
            }
            catch (Throwable _ignored) {
                // Any Throwable reaching here, from drawing or rotating the buffer, switches to
                // direct painting from the next frame on and frees the buffer.
                useBuffer = false;
                buffer = null;
            }
        } else {
            renderFrame(g);
            try {
                // Direct mode: the painter draws on the screen's Graphics, or on the snapshot
                // image when one is being taken.
                onRender(renderer);
            }
            catch (Throwable _ignored) {}
        }
        if (renderer != null) {
            // Unbinding after every frame keeps the shared painter from holding a Graphics that is
            // only valid during paint.
            renderer.bindGraphics(null);
        }
        // Still true only if the capture image was allocated above; the captured frame is first
        // copied to the real screen.
        if (snapshotPending) {
            realScreen.drawImage(shot, 0, 0, Graphics.TOP | Graphics.LEFT);
            int quality = Integer.parseInt(AppStarter.settings[1]);
            boolean asyncSave = Integer.parseInt(AppStarter.settings[3]) == 1;
            // settings[3] equal to 1 hands the image to a new SnapshotThread and requests garbage
            // collection; otherwise a SnapshotTask is built and its execute is called from paint.
            if (asyncSave) {
                new SnapshotThread(this, AppStarter.settings[2], shot, quality, true).start();
                System.gc();
            } else {
                new SnapshotTask(this, AppStarter.settings[2], shot, quality, true).execute();
            }
            snapshotPending = false;
        }
    }

    protected void onRender(ClipPainter p) {}

    public final void markDirty() {
        dirtyFlags |= 30;
        repaint();
    }

    public final void flushIfDirty() {
        if (dirtyFlags != 0) {
            repaint();
        }
    }

    public final void requestRepaint() {
        repaint();
    }

    // Maps screen coordinates back into the rotated buffer's coordinate space
    private int[] toLogicalCoords(int sx, int sy) {
        int[] coords = new int[2];
        if (useBuffer) {
            // Example with a 240x320 screen: under TRANS_ROT90 a touch at (10, 300) maps to (300,
            // 230); under TRANS_ROT270 it maps to (20, 10).
            if (transform == Sprite.TRANS_ROT90) {
                coords[0] = sy;
                coords[1] = super.getWidth() - sx;
            } else {
                coords[0] = super.getHeight() - sy;
                coords[1] = sx;
            }
        } else {
            coords[0] = sx;
            coords[1] = sy;
        }
        return coords;
    }

    protected void pointerPressed(int sx, int sy) {
        int[] coords = toLogicalCoords(sx, sy);
        onPointerDown(coords[0], coords[1]);
    }

    protected void pointerReleased(int sx, int sy) {
        int[] coords = toLogicalCoords(sx, sy);
        onPointerUp(coords[0], coords[1]);
    }

    protected void pointerDragged(int sx, int sy) {
        int[] coords = toLogicalCoords(sx, sy);
        onPointerDrag(coords[0], coords[1]);
    }

    protected void onPointerDown(int x, int y) {}

    protected void onPointerUp(int x, int y) {}

    protected void onPointerDrag(int x, int y) {}

    // -99999 marks a key that has not been mapped yet
    private int translateKey(int keyCode) {
        // Digit, star and pound keys pass through unchanged; other keys try the platform key name
        // first, then a table of raw codes, then getGameAction.
        if (!isDigitKey(keyCode)) {
            String name = null;
            try {
                name = getKeyName(keyCode);
            }
            catch (Exception _ignored) {}
            int result;
            if (name != null) {
                if (!StringUtil.isIgnoredKeyName(name)) {
                    name = name.toLowerCase();
                    // -6 stands for the left soft key and -7 for the right, as the names matched
                    // here show; -8 is clear, and select and arrow names become game actions.
                    if (name.equals("sk2(left)")) {
                        return -6;
                    }
                    if (name.equals("sk1(right)")) {
                        return -7;
                    }
                    if (name.indexOf("soft") != -1) {
                        // A soft-key name picks the side, but a raw code of -7 or -6 overrides it:
                        // a key named "soft1" with code -7 still returns -7.
                        if (name.charAt(name.length() - 1) == '1' || name.startsWith("left")) {
                            return keyCode != -7 ? -6 : -7;
                        }
                        if (name.charAt(name.length() - 1) == '2' || name.startsWith("right") || name.charAt(name.length() - 1) == '4') {
                            return keyCode != -6 ? -7 : -6;
                        }
                    }
                    if (name.equals("clear")) {
                        return -8;
                    }
                    if (name.equals("select") || name.equals("ok") || name.equals("send") || name.equals("fire") || name.equals("navi-center") || name.equals("start") || name.equals("enter")) {
                        return Canvas.FIRE;
                    }
                    if (name.equals("up") || name.equals("navi-up") || name.equals("up arrow") || name.equals("\u2191")) {
                        return Canvas.UP;
                    }
                    if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow") || name.equals("\u2193")) {
                        return Canvas.DOWN;
                    }
                    if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow") || name.equals("sideup") || name.equals("\u2190")) {
                        return Canvas.LEFT;
                    }
                    if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow") || name.equals("sidedown") || name.equals("\u2192")) {
                        return Canvas.RIGHT;
                    }
                    result = -99999;
                } else {
					result = -99999;
				}
            } else {
				result = -99999;
            }
            // A name that is missing, ignored or unmatched falls through to the raw code table.
            if (result == -99999) {
                // Letter codes a-z and A-Z skip the table and are returned as they are.
                if ((keyCode < 97 || keyCode > 122) && (keyCode < 65 || keyCode > 90)) {
                    // Device-specific cases for -11 and -22 come before the general table so they
                    // take precedence; for example -22 gives 0 on device type 2.
                    if (keyCode == -11 && StringUtil.deviceType == 0) {
                        return 0;
                    }
                    if (keyCode == -11 && StringUtil.deviceType == 3) {
                        return -11;
                    }
                    if (keyCode == -22 && StringUtil.deviceType == 2) {
                        return 0;
                    }
                    if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == -202 || keyCode == 57345 || keyCode == 113 || keyCode == 65 || keyCode == 66) {
                        return -6;
                    }
                    if (keyCode == -7 || (keyCode == -22 && StringUtil.deviceType != 3) || keyCode == 22 || keyCode == -203 || keyCode == 57346 || keyCode == 68 || keyCode == 67 || keyCode == 112 || keyCode == 106) {
                        return -7;
                    }
                    if (keyCode == -5 || keyCode == -10 || (keyCode == -20 && StringUtil.deviceType != 3) || keyCode == 20 || keyCode == 23 || keyCode == -14 || keyCode == -26 || keyCode == -200 || keyCode == 13) {
                        return Canvas.FIRE;
                    }
                    if (keyCode == -8 || keyCode == 8) {
                        return -8;
                    }
                    // -11 reaches this only on device types other than 0 and 3.
                    if (keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204) {
                        return -10000;
                    }
                    result = -99999;
                } else {
                    result = keyCode;
                }
            }
            if (result == -99999) {
                // Codes still unmatched go to getGameAction; a result of 0 keeps the raw code.
                result = mapGameAction(keyCode);
                if (result != 0) {
                    keyCode = result;
                }
            } else {
                keyCode = result;
            }
        }
        return keyCode;
    }

    public static boolean isDigitKey(int keyCode) {
        if ((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND) {
            return false;
        }
        return true;
    }

    private int mapGameAction(int keyCode) {
        // Letters, -8, -11, 33, 63 and 43 to 45 are returned unchanged without a lookup;
        // getGameAction throwing, as it does for codes the device does not know, yields 0.
        if ((keyCode < 97 || keyCode > 122) && ((keyCode < 65 || keyCode > 90) && keyCode != -8 && keyCode != -11 && keyCode != 33 && keyCode != 63 && (keyCode < 43 || keyCode > 45))) {
            int result = 0;
            try {
                result = getGameAction(keyCode);
            }
            catch (Exception _ignored) {
            }
            return result;
        }
        return keyCode;
    }

    /**
     * Resets all static fields of the class; instance fields are untouched.
     */
    public static void cinitclone() {
        snapshotPending = false;
        renderer = null;
        buffer = null;
        useBuffer = false;
        lastKey = 0;
        repeatTimer = null;
    }

    public final void showAlert(String title, String msg) {
        // Title and message are joined with no separator, so "Error" and "Timeout" show as
        // "ErrorTimeout", on the display of WebClient.instance.
        String body = new StringBuffer().append(title).append(msg).toString();
        StringUtil.showMessage(Display.getDisplay(WebClient.instance), body, null);
    }
}
