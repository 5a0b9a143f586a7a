/*
 * Drives the headless browser through its key-bindings screen, its soft-key menu and raw key
 * events, and checks that bindings and settings survive a restart. Before each test, start() gives
 * a fresh launch: statics are reset and the first country is picked. restart closes the MIDlet and
 * rebuilds the statics while the record stores stay, so a value that survives it must have been
 * read back from storage. HttpConnectionTest also uses the static helpers launch, shown, reset,
 * key and menu.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The key-bindings screen, the keys that drive the browser, and the settings that last a restart. */
public class KeyBindingTest {
    private WebClient client;
    private BrowserContext engine;

    @Before
    public void start() throws Exception {
        client = launch();
        engine = WebClient.engine;
    }

    /** A first start in the headless host: the first country is picked and the main screen shown. */
    static WebClient launch() throws Exception {
        reset();
        Headless.main(new String[] { "--appclassloader", "system", "app.browser.WebClient" });
        WebClient client = (WebClient) MIDletBridge.getCurrentMIDlet();
        DomainPicker picker = (DomainPicker) shown(client, DomainPicker.class);
        picker.commandAction(WebClientTest.command(picker, "Select"), picker);
        assertSame(WebClient.engine, shown(client, BrowserContext.class));
        return client;
    }

    static Displayable shown(WebClient client, Class type) throws InterruptedException {
        // Polls up to 100 times at 50 ms; the assert then fails with the type's name if the screen
        // never appeared.
        for (int i = 0; i < 100 && !type.isInstance(client.display.getCurrent()); i++)
            Thread.sleep(50);
        assertTrue(type.getName(), type.isInstance(client.display.getCurrent()));
        return client.display.getCurrent();
    }

    /** The statics start over, and the last launch's timer stops running its browser's jobs. */
    static void reset() {
        // The previous launch's timer is cancelled before the statics reset, so its jobs do not
        // act on an old browser.
        if (BrowserContext.timer != null)
            BrowserContext.timer.cancel();
        new Static().reset();
    }

    /** Closes the MIDlet and starts it again as a new launch does: the statics start over, the record stores stay. */
    static BrowserContext restart(WebClient client) throws Exception {
        client.destroyApp(true);
        new Static().reset();
        WebClient.instance = client;
        // Builds the picker directly on the same MIDlet and display; the loop then waits until a
        // new engine is on screen.
        new DomainPicker(client);
        for (int i = 0; i < 100 && (WebClient.engine == null || client.display.getCurrent() != WebClient.engine); i++)
            Thread.sleep(50);
        assertSame(WebClient.engine, client.display.getCurrent());
        return WebClient.engine;
    }

    static void key(GameCanvas c, int code) {
        // A press followed by a release, as a real key stroke.
        c.keyPressed(code);
        c.keyReleased(code);
    }

    /** The main-menu entry with the label, as the user picks it: left soft key, Down to it, Select. */
    static void menu(BrowserContext engine, String label) throws Exception {
        key(engine, BrowsingTest.LEFT_SOFT);
        // Reads Menu's private root by reflection to learn how many Down presses reach the label;
        // a label that is not there runs past the array and throws.
        Field root = Menu.class.getDeclaredField("root");
        root.setAccessible(true);
        Object[] items = ((Node) root.get(engine.currentScreen().menu)).children;
        for (int i = 0; !label.equals(((Node) items[i]).label); i++)
            key(engine, BrowsingTest.DOWN);
        key(engine, BrowsingTest.FIRE);
    }

    private KeyBindingCanvas openBindings() throws Exception {
        menu(engine, "Shortcuts");
        return (KeyBindingCanvas) shown(client, KeyBindingCanvas.class);
    }

    /** Gives '7' to Forward (row 9); Back gets Forward's '9'. */
    private static KeyBindingCanvas sevenToForward(KeyBindingCanvas kb) throws Exception {
        moveTo(kb, 9);
        kb.keyPressed(Canvas.KEY_NUM7);
        return kb;
    }

    private static int selected(KeyBindingCanvas kb) throws Exception {
        // Reads the canvas's private selection by reflection.
        Field f = KeyBindingCanvas.class.getDeclaredField("selectedIndex");
        f.setAccessible(true);
        return f.getInt(kb);
    }

    private static void moveTo(KeyBindingCanvas kb, int row) throws Exception {
        // Relies on Down wrapping around, so any row in range is reached from any start; a row out
        // of range never is.
        while (selected(kb) != row)
            kb.keyPressed(BrowsingTest.DOWN);
    }

    @Test
    public void theListMovesWithWrapPagesTapsAndBindsAKeyOrAHashPair() throws Exception {
        KeyBindingCanvas kb = openBindings();
        int rows = KeyBindingCanvas.keyEntries.length;
        // Up from row 0 wraps to the last row, and Down wraps back to row 0.
        kb.keyPressed(BrowsingTest.UP);
        assertEquals(rows - 1, selected(kb));
        kb.keyPressed(BrowsingTest.DOWN);
        assertEquals(0, selected(kb));
        // Right pages down to the first row below the screen, Left back up to the first row.
        kb.keyPressed(-4);
        int page = selected(kb);
        assertTrue(page > 1 && page < rows);
        kb.keyPressed(-3);
        assertEquals(0, selected(kb));
        // A tap near the top of the canvas lands on row 0.
        kb.pointerPressed(10, 1);
        kb.pointerReleased(10, 1);
        assertEquals(0, selected(kb));
        // Forward (row 9) takes '7', and Back gets Forward's '9'; Start Page takes '#' '2' from Bookmarks.
        sevenToForward(kb);
        assertEquals("Forward", KeyBindingCanvas.keyNameOf((short) '7'));
        assertEquals("Back", KeyBindingCanvas.keyNameOf((short) '9'));
        moveTo(kb, 0);
        // '#' then '2' binds a two-key pair to row 0, after which '0' names Bookmarks.
        kb.keyPressed(Canvas.KEY_POUND);
        kb.keyPressed(Canvas.KEY_NUM2);
        assertEquals("Start Page", KeyBindingCanvas.keyNameOf((short) -1050));
        assertEquals("Bookmarks", KeyBindingCanvas.keyNameOf((short) '0'));
    }

    @Test
    public void saveStoresAndSaysSavedDefaultRestoresAndBackDropsChanges() throws Exception {
        KeyBindingCanvas kb = sevenToForward(openBindings());
        // Back drops the unsaved change, so '7' still names Back.
        kb.commandAction(WebClientTest.command(kb, "Back"), kb);
        assertSame(engine, shown(client, BrowserContext.class));
        assertEquals("Back", KeyBindingCanvas.keyNameOf((short) '7'));

        kb = sevenToForward(openBindings());
        kb.commandAction(WebClientTest.command(kb, "Save"), kb);
        assertEquals("Saved!", ((Alert) shown(client, Alert.class)).getString());
        // Reloading the entries from storage shows that Save wrote '7' for Forward.
        KeyBindingCanvas.initKeyEntries();
        ThemeStore.loadBackup();
        assertEquals("Forward", KeyBindingCanvas.keyNameOf((short) '7'));

        // Default followed by a reload brings back the original binding.
        kb.commandAction(WebClientTest.command(kb, "Default"), kb);
        ThemeStore.loadBackup();
        assertEquals("Back", KeyBindingCanvas.keyNameOf((short) '7'));
    }

    @Test
    public void aReboundKeyRunsItsNewFunctionAfterARestart() throws Exception {
        KeyBindingCanvas kb = sevenToForward(openBindings());
        kb.commandAction(WebClientTest.command(kb, "Save"), kb);
        engine = restart(client);
        // Two pages make a history, so that Back moves from the second to the first and Forward
        // returns.
        PageBuilder first = PageBuilder.create(0, 4), second = PageBuilder.create(0, 4);
        engine.addPage(first, (byte) 0);
        engine.addPage(second, (byte) 0);
        // '9' now goes back and '7' forward.
        key(engine, Canvas.KEY_NUM9);
        assertSame(first, engine.getContent());
        key(engine, Canvas.KEY_NUM7);
        assertSame(second, engine.getContent());
        // '#' '2' opens the bookmarks, as the table binds it.
        key(engine, Canvas.KEY_POUND);
        key(engine, Canvas.KEY_NUM2);
        // The bookmarks open as a screen other than the first page's.
        assertTrue(engine.currentScreen() != engine.pages.elementAt(0));
    }

    @Test
    public void settingsComeBackAfterARestartAndResetToDefaultPutsTheDefaultsBack() throws Exception {
        // Statics are set directly, and restart must read them back from storage.
        ThemeStore.imageMode = 2;
        ThemeStore.autoSave = false;
        ThemeStore.userName = "me";
        BrowserContext.savedNote = "note";
        SyncManager.lastUrl = "http://127.0.0.1/x";
        engine = restart(client);
        assertEquals(2, ThemeStore.imageMode);
        assertFalse(ThemeStore.autoSave);
        assertEquals("me", ThemeStore.userName);
        assertEquals("note", BrowserContext.savedNote);
        assertEquals("http://127.0.0.1/x", SyncManager.lastUrl);

        // After the reset entry and a restart, each setting is back at its default: image mode 4,
        // autosave on and empty strings.
        menu(engine, "Reset to Default");
        engine = restart(client);
        assertEquals(4, ThemeStore.imageMode);
        assertTrue(ThemeStore.autoSave);
        assertEquals("", ThemeStore.userName);
        assertEquals("", BrowserContext.savedNote);
    }
}
