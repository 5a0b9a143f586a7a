/*
 * Tests the built-in themes, the Theme Manager page and theme files fetched over HTTP, against a
 * browser launched before each test. A local HTTP server serves whatever bytes a test has put in
 * `files`, keyed by request path. Each test then opens an address or follows a manager link. It
 * waits with `waitFor` until the engine's state or painted pixels change. `painted` renders the
 * engine off-screen and counts pixels of one colour, and `follow` moves the selection to a link
 * and presses Fire.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The built-in themes, the Theme Manager page and its links, and theme files installed from a server. */
public class ThemeTest {
    // Palette 247, the theme colour of the bars and menus, in /0.uct and /1.uct.
    static final int CLASSIC = 0x2F5F9F, NIGHT = 0x1A2028;

    private WebClient client;
    private BrowserContext engine;
    private HttpServer server;
    private String base;
    /**
     * Request path to response bytes, read by the server's handler on each request, so a test must
     * put a path before opening it.
     */
    private final Hashtable files = new Hashtable();

    @Before
    public void start() throws Exception {
        client = KeyBindingTest.launch();
        engine = WebClient.engine;
        // Port 0 lets the system pick a free port, and `base` is built from the port it actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = (byte[]) files.get(x.getRequestURI().getPath());
            // Only `.html` paths are served as `text/html`, so theme files such as `/other.uct`
            // arrive as `application/octet-stream`.
            x.getResponseHeaders().set("Content-Type", x.getRequestURI().getPath().endsWith(".html") ? "text/html" : "application/octet-stream");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** How many pixels of the colour the browser paints. */
    private int painted(int color) {
        // Paints the engine into an image of its own size and reads the pixels back; `getRGB`
        // yields ARGB, so the alpha byte is masked off before the compare.
        Image im = Image.createImage(engine.getWidth(), engine.getHeight());
        engine.paint(im.getGraphics());
        int[] rgb = new int[im.getWidth() * im.getHeight()];
        im.getRGB(rgb, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) == color)
                n++;
        return n;
    }

    private void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls at most 100 times 50 ms (about 5 s), then checks once more so the assertion
        // message names what never happened.
        for (int i = 0; i < 100 && !done.call(); i++)
            Thread.sleep(50);
        assertTrue(what, done.call());
    }

    /** Down to the Theme Manager's link with the address, then Select. */
    private void follow(String href) throws Exception {
        PageBuilder page = engine.getContent();
        // At most 20 Down presses; Fire is pressed whether or not the selection reached `href`.
        for (int i = 0; i < 20 && !href.equals(page.getSelection()); i++)
            KeyBindingTest.key(engine, BrowsingTest.DOWN);
        KeyBindingTest.key(engine, BrowsingTest.FIRE);
    }

    private static byte[] resource(String name) throws Exception {
        InputStream in = ThemeTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0;)
            out.write(c);
        return out.toByteArray();
    }

    @Test
    public void theScreensPaintInTheClassicPaletteAtTheStart() {
        // Start state: slot 0 (Classic) is active and only the two built-in themes exist.
        assertEquals(0, ThemeStore.activeSlot);
        assertEquals(CLASSIC, BrowserContext.themeColor);
        assertEquals(2, ThemeStore.getThemeCount());
        // the title and soft-key bars, and the start page's shortcut slots in their bands
        assertTrue(painted(CLASSIC) > 2 * engine.getWidth());
        assertTrue(painted(ThemeStore.palette[305]) > 0);
    }

    @Test
    public void themesListsTheSlotsAndUseSwitchesForGood() throws Exception {
        KeyBindingTest.menu(engine, "Themes");
        assertSame(ThemeStore.managerPage, engine.getContent());
        assertEquals("Theme Manager", engine.getContent().getTitle());
        assertEquals("Classic", ThemeStore.slots[0][1]);
        assertEquals("Night", ThemeStore.slots[1][1]);
        // Selecting the use link must repaint the bars in Night; the restart then checks that slot
        // 1 is still the active one.
        follow("ext:use_theme:1");
        waitFor("Night in use", () -> painted(NIGHT) > 2 * engine.getWidth());
        engine = KeyBindingTest.restart(client);
        assertEquals(1, ThemeStore.activeSlot);
        assertEquals(NIGHT, BrowserContext.themeColor);
    }

    @Test
    public void aThemeFileFromALinkIsInstalledAndDeletedAndOneThatIsNoThemeIsRefused() throws Exception {
        byte[] night = resource("/1.uct");
        // "Night" and "Other" are both 5 bytes, so overwriting from offset 14 renames the copy
        // without shifting any later byte; the test expects slot 2 to be named "Other".
        System.arraycopy("Other".getBytes(), 0, night, 14, 5);
        files.put("/other.uct", night);
        engine.openUrl(base + "other.uct", 0, 0, null);
        // The first theme installed from a link goes to store `t0` and slot 2, after the two
        // built-ins, and the browser then shows the manager page.
        waitFor("installed", () -> ThemeStore.readStore("t0") != null && engine.getContent() == ThemeStore.managerPage);
        assertEquals("Other", ThemeStore.slots[2][1]);
        follow("ext:delete_theme:2");
        waitFor("deleted", () -> ThemeStore.readStore("t0") == null);
        assertEquals(2, ThemeStore.getThemeCount());
        // an index past the theme slots names another store (6 + 4: the country's), which stays
        assertFalse(ThemeStore.deleteSlot(6));
        assertNotNull(ThemeStore.readStore("INT"));

        files.put("/bad.uct", "no theme".getBytes());
        engine.openUrl(base + "bad.uct", 0, 0, null);
        // The refusal is read from the engine's private `notice` field by reflection.
        Field notice = BrowserContext.class.getDeclaredField("notice");
        notice.setAccessible(true);
        waitFor("refused", () -> notice.get(engine) != null);
        // The notice is two dialog labels joined by U+FF0C, the full-width comma.
        assertEquals(WebClient.dialogLabels[86] + "\uff0c" + WebClient.dialogLabels[22], notice.get(engine));
        // A refused file leaves the manager page shown and the theme count at 2.
        assertSame(ThemeStore.managerPage, engine.getContent());
        assertEquals(2, ThemeStore.getThemeCount());
    }

    @Test
    public void aPageLinkingTheSkinStyleSheetGetsTheThemesStyle() throws Exception {
        // The page links the stylesheet `ext:uc_skin_css`; the test expects the theme's `skin_css`
        // value to apply, so the link text is painted in #003399.
        files.put("/skin.html", ("<html><head><title>Skin</title><link rel=\"stylesheet\" type=\"text/css\" href=\"ext:uc_skin_css\">"
                + "</head><body><a href=\"x.html\">a link in the theme's colour</a></body></html>").getBytes());
        engine.openUrl(base + "skin.html", 0, 0, null);
        // Waits for the title and for the engine to finish, so that `painted` sees the laid-out
        // page.
        waitFor("page", () -> engine.getContent() != null && "Skin".equals(engine.getContent().getTitle()) && !engine.isBusy());
        assertEquals("a{color:#003399}", ThemeStore.getFieldValue("skin_css"));
        assertTrue(painted(0x003399) > 0);
    }
}
