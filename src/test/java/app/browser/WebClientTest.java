/*
 * Launches the browser MIDlet through MicroEmulator's headless host after resetting all registered
 * statics, so each test starts from a first launch. Tests drive the country list (`DomainPicker`),
 * the engine (`BrowserContext`) and `LoadingScreen` by calling their key and command handlers
 * directly. They then wait with `shown` until the display's current screen has the expected type.
 * `command` finds a screen's command by its label, and the nested `Probe` records what
 * `GameCanvas` passes to its hooks. That lets key translation, rotated touches and the snapshot
 * key be checked without the browser.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the browser MIDlet as MicroEmulator's headless host does and drives its start-up. */
public class WebClientTest {
    private WebClient client;

    @Before
    public void start() {
        // A fresh launch: the registered classes' statics go back to their start values.
        KeyBindingTest.reset();
        Headless.main(new String[] { "--appclassloader", "system", "app.browser.WebClient" });
        // Headless.main has just started the MIDlet, so the current MIDlet is the browser's.
        client = (WebClient) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Polls the display up to 100 times 50 ms for a screen of that type, then asserts it and
     * returns it.
     */
    private Displayable shown(Class type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(client.display.getCurrent()); i++)
            Thread.sleep(50);
        assertTrue(type.getName(), type.isInstance(client.display.getCurrent()));
        return client.display.getCurrent();
    }

    static Command command(Displayable d, String label) throws Exception {
        // Displayable's `getCommands` is not public, so it is called by reflection; the first
        // command with the label is returned, or null if none has it.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++)
            if (label.equals(((Command) commands.elementAt(i)).getLabel()))
                return (Command) commands.elementAt(i);
        return null;
    }

    /** Chooses the last country (Up from the first wraps) and waits for the main screen. */
    private BrowserContext startBrowser() throws Exception {
        DomainPicker picker = (DomainPicker) shown(DomainPicker.class);
        picker.keyPressed(Canvas.UP);
        // Select stores the country and brings up the engine, which `shown` then waits for.
        picker.commandAction(command(picker, "Select"), picker);
        return (BrowserContext) shown(BrowserContext.class);
    }

    @Test
    public void firstStartShowsTheCountryList() throws Exception {
        DomainPicker picker = (DomainPicker) shown(DomainPicker.class);
        assertEquals("Please select country:", WebClient.countryPrompt[0]);
        assertEquals(4, WebClient.countryNames.length);
        assertNotNull(command(picker, "Select"));
        assertNotNull(command(picker, "Cancel"));
        // No country has been stored yet on a first start.
        assertNull(ThemeStore.readStore("INT"));
    }

    @Test
    public void movingWrapsAndSelectStoresTheCountryAndStartsTheBrowser() throws Exception {
        DomainPicker picker = (DomainPicker) shown(DomainPicker.class);
        // KEY_NUM2 and KEY_NUM8 move like Up and Down, so with 4 rows the selection goes 0 to 3
        // (wrap), DOWN to 0 (wrap), then to 1.
        picker.keyPressed(Canvas.KEY_NUM2);
        picker.keyPressed(Canvas.DOWN);
        picker.keyPressed(Canvas.KEY_NUM8);
        picker.commandAction(command(picker, "Select"), picker);
        // Up from the first row wraps to the last, down from the last back to the first: row 1.
        assertEquals(WebClient.countryCodes[1], new String(ThemeStore.readStore("INT")));
        // `assertSame` proves the browser installed the very strings and arrays of row 1 from
        // WebClient's tables.
        assertSame(WebClient.countryCodes[1], BrowserContext.countryCode);
        assertEquals(WebClient.languageCodes[1], BrowserContext.languageCode);
        assertSame(WebClient.localeNames[1], BrowserContext.localeName);
        assertSame(WebClient.topLevelDomains[1], DomainPicker.suffixes);
        assertSame(WebClient.searchUrls[1], WebClient.searchUrlTemplate);
        assertSame(WebClient.engine, shown(BrowserContext.class));
    }

    @Test
    public void storedCountrySkipsTheList() throws Exception {
        shown(DomainPicker.class);
        // The first picker is waited for so start-up has finished; with a country stored, a new
        // DomainPicker goes straight to the engine.
        ThemeStore.saveStoreData("INT", WebClient.countryCodes[0].getBytes());
        new DomainPicker(client);
        assertSame(WebClient.countryCodes[0], BrowserContext.countryCode);
        assertSame(WebClient.localeNames[0], BrowserContext.localeName);
        assertSame(WebClient.engine, shown(BrowserContext.class));
    }

    @Test
    public void cancelOnTheListEndsTheMidlet() throws Exception {
        DomainPicker picker = (DomainPicker) shown(DomainPicker.class);
        picker.commandAction(command(picker, "Cancel"), picker);
        // Cancel ends the MIDlet: the host's current MIDlet is no longer this client and the
        // static engine is cleared.
        assertNotSame(client, MIDletBridge.getCurrentMIDlet());
        assertNull(WebClient.engine);
    }

    @Test
    public void loadingScreenShowsTheEngineWhenDoneAndCancelsWhenAllowed() throws Exception {
        BrowserContext engine = startBrowser();
        LoadingScreen loading = new LoadingScreen(client);
        client.display.setCurrent(loading);
        shown(LoadingScreen.class);
        // Not secure and mode 0: the right soft key does not cancel.
        loading.onKeyAction(-7);
        assertEquals(0, loading.statusCode);
        // With `secure` set, the same right soft key (-7) cancels, leaving statusCode at -1.
        loading.secure = true;
        loading.onKeyAction(-7);
        assertEquals(-1, loading.statusCode);
        // After state 99 the display returns to the engine and the client is marked as restoring.
        loading.setState(99);
        assertSame(engine, shown(BrowserContext.class));
        assertTrue(client.restoring);
    }

    @Test
    public void resumeShowsTheScreenThatHandlePicks() throws Exception {
        BrowserContext engine = startBrowser();
        client.pauseApp();
        // Restoring after loading: a loading screen left current gives way to the engine.
        client.display.setCurrent(new LoadingScreen(client, 2));
        shown(LoadingScreen.class);
        client.startApp();
        assertSame(engine, shown(BrowserContext.class));
    }

    @Test
    public void aHeldKeyReachesTheEngine() throws Exception {
        BrowserContext engine = startBrowser();
        // '#' then '0' is bound to Enter URL: holding '0' for 800 ms runs it.
        engine.keyPressed(Canvas.KEY_NUM0);
        assertTrue(shown(TextBox.class) instanceof TextBox);
    }

    /** Records what GameCanvas hands on to its hooks. */
    static class Probe extends GameCanvas {
        /**
         * The last value each hook received.
         */
        int action, up, held, x, y;

        protected void onKeyAction(int a) { action = a; }
        protected void onKeyUp(int k) { up = k; }
        protected void onKeyHeld(int k) { held = k; }
        protected void onPointerDown(int px, int py) { x = px; y = py; }
    }

    @Test
    public void keysTranslateToLogicalCodes() {
        Probe p = new Probe();
        // Pairs of raw key code and expected action: -1 to -5 become Canvas.UP (1), DOWN (6), LEFT
        // (2), RIGHT (5) and FIRE (8), while -6, -7, -8, digits, '#' and letters pass through
        // unchanged.
        int[][] cases = { { -6, -6 }, { -7, -7 }, { -5, 8 }, { -1, 1 }, { -2, 6 }, { -3, 2 }, { -4, 5 },
                { -8, -8 }, { Canvas.KEY_NUM5, Canvas.KEY_NUM5 }, { Canvas.KEY_POUND, Canvas.KEY_POUND }, { 'a', 'a' } };
        for (int i = 0; i < cases.length; i++) {
            p.keyPressed(cases[i][0]);
            assertEquals("key " + cases[i][0], cases[i][1], p.action);
        }
        // Repeats and releases are translated too: the repeated -1 arrives as held 1, the released
        // -7 as -7.
        p.keyRepeated(-1);
        assertEquals(1, p.held);
        p.keyReleased(-7);
        assertEquals(-7, p.up);
    }

    @Test
    public void rotatedBufferSwapsTheSizeAndMapsTouches() {
        Probe p = new Probe();
        int w = p.getWidth(), h = p.getHeight();
        // With the rotated buffer the canvas reports width and height swapped, and a touch at (10,
        // 50) maps to (50, w - 10), e.g. (50, 230) when w is 240.
        GameCanvas.useBuffer = true;
        assertEquals(h, p.getWidth());
        assertEquals(w, p.getHeight());
        p.pointerPressed(10, 50);
        assertEquals(50, p.x);
        assertEquals(w - 10, p.y);
        ThemeStore.rotationMode = 1;
        // After rotation mode 1 and a paint, the same touch maps the other way: (h - 50, 10).
        p.paint(Image.createImage(w, h).getGraphics());
        p.pointerPressed(10, 50);
        assertEquals(h - 50, p.x);
        assertEquals(10, p.y);
    }

    @Test
    public void theSnapshotKeySavesTheNextFrame() throws Exception {
        // Removes a shot left from an earlier run, so `exists` below can only be true if this test
        // wrote it.
        FileConnection file = (FileConnection) Connector.open("file:///c/shot.bmp");
        if (file.exists())
            file.delete();
        Probe p = new Probe();
        // Full screen, as the browser's canvas is: the screen is not square.
        p.setFullScreenMode(true);
        int w = p.getWidth(), h = p.getHeight();
        // The third setting is the path the shot is written to, as the check below reads that
        // file.
        AppStarter.settings = new String[] { "", "4", "file:///c/shot.bmp", "0" };
        // Key -10 only arms the shot; the file is written by the next paint.
        p.keyPressed(-10);
        p.paint(Image.createImage(w, h).getGraphics());
        assertTrue(file.exists());
        DataInputStream in = file.openDataInputStream();
        assertEquals('B', in.read());
        assertEquals('M', in.read());
        in.close();
        // 24-bit rows padded to 4 bytes, after the 54-byte header.
        assertEquals(54 + ((w * 3 + 3) & ~3) * h, file.fileSize());
        // With the rotated buffer on, the shot is the frame as the screen shows it, at the
        // screen's size (the header's width and height, little-endian).
        file.delete();
        // `getWidth` and `getHeight` now return h and w, but the shot must still be w by h.
        GameCanvas.useBuffer = true;
        p.keyPressed(-10);
        p.paint(Image.createImage(w, h).getGraphics());
        in = file.openDataInputStream();
        // Width sits at offset 18 and height at 22; `readInt` is big-endian, hence `reverseBytes`.
        in.skipBytes(18);
        assertEquals(w, Integer.reverseBytes(in.readInt()));
        assertEquals(h, Integer.reverseBytes(in.readInt()));
        in.close();
        file.close();
    }

    @Test
    public void closingTheMidletShutsTheEngineDown() throws Exception {
        startBrowser();
        // Start-up creates the engine's timer and `destroyApp(true)` clears it.
        assertNotNull(BrowserContext.timer);
        client.destroyApp(true);
        assertNull(BrowserContext.timer);
    }
}
