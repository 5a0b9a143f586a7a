/*
 * Drives the browser end to end against a sync server that each test starts on a free loopback
 * port, serving text files from a temporary directory, plus a small page server where a test needs
 * pages. start writes the server's files and points the sync.url property at the server. Each test
 * then calls launch, which runs the MIDlet headless, chooses an entry on the domain picker and
 * waits for the browser canvas. The helpers poll in 50 ms steps, at most 100 times (about five
 * seconds), for search engines, a screen, a page title or a line in received.txt, and then assert.
 * stop cancels the browser timer, stops the server and clears the property, so the next test
 * starts from the same state.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Syncs the browser with the stand-in sync server (stubs/sync), which the test starts on 127.0.0.1. */
public class SyncTest {
    private File dir;
    private HttpServer server;
    private WebClient client;
    private BrowserContext engine;

    @Before
    public void start() throws Exception {
        // The server answers from the files in this directory, so a test changes what it serves by
        // rewriting a file before launch or before the next sync.
        dir = Files.createTempDirectory("sync").toFile();
        write("search.txt", "web|Web Search\n");
        write("messages.txt", "<p>Hello from the server</p>|Read more|http://127.0.0.1/more\n");
        write("settings.txt", "urlsafe_server_process_addr=%SERVER%/safe\nnavi_icon_addr=%SERVER%/icons\n");
        // The verdict 3 for "bad" is what aFlaggedPageShowsTheWarningAndItsVerdictIsKept later
        // expects getCacheCode to give for its /bad.html address.
        write("verdicts.txt", "bad 3\n");
        write("sidebar.txt", "navi|Start:lp_navi\n");
        // The start page holds a search box, an address box and slot 1; tests reach the search
        // button and the slot by fetching with flag bits 61 and 60.
        write("lp_navi.html", "<ucf type=\"item\" value=\"search_box\"><ucf type=\"item\" value=\"url_box\"><ucf type=\"slot\" value=\"1\">");
        // Port 0 lets the system choose a free port, and the port actually bound is read back
        // here, so tests need no fixed port.
        server = sync.SyncServer.start(dir, 0);
        System.setProperty("sync.url", "127.0.0.1:" + server.getAddress().getPort() + "/sync");
    }

    private void launch() throws Exception {
        KeyBindingTest.reset();
        // Loading through the system class loader makes the MIDlet's classes the same ones this
        // test reads statically, such as BrowserContext.timer and the WebClient text arrays.
        Headless.main(new String[] { "--appclassloader", "system", "app.browser.WebClient" });
        client = (WebClient) MIDletBridge.getCurrentMIDlet();
        DomainPicker picker = (DomainPicker) shown(DomainPicker.class);
        // Down then Select chooses the picker's second entry; the browser canvas appears only
        // after a choice is made.
        picker.keyPressed(Canvas.DOWN);
        picker.commandAction(WebClientTest.command(picker, "Select"), picker);
        engine = (BrowserContext) shown(BrowserContext.class);
    }

    @After
    public void stop() {
        // the next launch would leave this browser's timer syncing
        if (BrowserContext.timer != null)
            BrowserContext.timer.cancel();
        server.stop(0);
        System.clearProperty("sync.url");
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Returns the current displayable only once it is of the given type; after about five seconds
     * the assertion fails with the type's name as its message.
     */
    private Object shown(Class type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(client.display.getCurrent()); i++)
            Thread.sleep(50);
        assertTrue(type.getName(), type.isInstance(client.display.getCurrent()));
        return client.display.getCurrent();
    }

    private String search() throws InterruptedException {
        // Each engine is an array whose element 1 is the label, so the line "web|Web Search"
        // yields "Web Search". Waiting for a non-empty list shows that the sync has arrived.
        for (int i = 0; i < 100 && (engine.searchEngines == null || engine.searchEngines.isEmpty()); i++)
            Thread.sleep(50);
        return (String) ((Object[]) engine.searchEngines.elementAt(0))[1];
    }

    @Test
    public void startUpSyncsSearchEnginesAndShowsTheBroadcastMessage() throws Exception {
        HttpServer pages = pages();
        String link = "http://127.0.0.1:" + pages.getAddress().getPort() + "/more";
        // A message line reads text|label|link; it is rewritten here because the page server's
        // port is known only once that server is running.
        write("messages.txt", "<p>Hello from the server</p>|Read more|" + link + "\n");
        launch();
        assertEquals("Web Search", search());
        // Kind 12 is the prompt that carries the broadcast message, with the message's label and
        // link on its right action.
        for (int i = 0; i < 100 && engine.currentScreen().kind != 12; i++)
            Thread.sleep(50);
        assertEquals(12, engine.currentScreen().kind);
        assertEquals("Read more", engine.currentScreen().getRightAction().getLabel());
        assertEquals(link, engine.currentScreen().getRightAction().target);
        // The link closes the prompt and opens in the window.
        key(-7);
        title("Page");
        assertEquals(0, engine.currentScreen().kind);
        pages.stop(0);
    }

    @Test
    public void theStartPageIsTheServersPageWithTheSearchButtonPainted() throws Exception {
        launch();
        search();
        closePrompt();
        PageBuilder start = engine.getContent();
        assertEquals("Start:lp_navi", start.getTitle());
        // Selecting with -1 and then fetching with bit 61 returns the bytes of the search button,
        // which paintSearch must be able to draw into a small off-screen image.
        start.select(null, -1, 0);
        byte[] button = start.fetch(1L << 61, new Chunk[] { start.currentNode }, new int[] { start.currentIndex }, 1);
        assertTrue(engine.getSyncManager().paintSearch(new ClipPainter(Image.createImage(100, 40).getGraphics()), button));
    }

    @Test
    public void theStartPagesRotatingSlotOpensItsLink() throws Exception {
        HttpServer pages = pages();
        String link = "http://127.0.0.1:" + pages.getAddress().getPort() + "/news";
        write("slots.txt", "News|" + link + "\n");
        launch();
        search();
        closePrompt();
        PageBuilder start = engine.getContent();
        start.select(null, -1, 0);
        Chunk[] nodes = { start.currentNode };
        int[] indexes = { start.currentIndex };
        // fetch moves nodes and indexes forward to the slot; copying them back to currentNode and
        // currentIndex focuses the slot, so apply(null) acts on it.
        start.fetch(1L << 60, nodes, indexes, 1);
        start.currentNode = nodes[0];
        start.currentIndex = indexes[0];
        engine.apply(null);
        // The history node is added before the page has loaded, so its address is checked at once
        // and the load is only waited for.
        assertEquals(link, ((Node) BrowserContext.historyNodes.lastElement()).text);
        for (int i = 0; i < 100 && !"Page".equals(engine.getContent().getTitle()); i++)
            Thread.sleep(50);
        pages.stop(0);
    }

    @Test
    public void aChangeInTheServersFilesShowsAfterTheNextSync() throws Exception {
        launch();
        search();
        for (int i = 0; i < 100 && engine.getSyncManager().hasMessages() || engine.currentScreen().kind != 12; i++)
            Thread.sleep(50);
        write("search.txt", "news|News Search\n");
        write("messages.txt", "<p>Hello from the server</p>\n<p>News</p>\n");
        // With the old list emptied, search() waits for the newly synced list instead of returning
        // the engine it already had.
        engine.searchEngines.removeAllElements();
        // The entries fall due again.
        engine.getSyncManager().resetDefaultTime();
        assertTrue(engine.getSyncManager().syncOnce(true, false));
        assertEquals("News Search", search());
        // Only the new message comes, on a prompt of its own once the one on screen is closed.
        for (int i = 0; i < 100 && !engine.getSyncManager().hasMessages(); i++)
            Thread.sleep(50);
        engine.navigateBack();
        for (int i = 0; i < 100 && engine.currentScreen().kind != 12; i++)
            Thread.sleep(50);
        // The second message line has no label or link, so its prompt shows the default command
        // label instead of the previous message's Read more.
        assertEquals(WebClient.commandLabels[16], engine.currentScreen().getRightAction().getLabel());
        assertTrue(!engine.getSyncManager().hasMessages());
    }

    @Test
    public void aFlaggedPageShowsTheWarningAndItsVerdictIsKept() throws Exception {
        launch();
        search();
        HttpServer pages = pages();
        String url = "http://127.0.0.1:" + pages.getAddress().getPort() + "/bad.html";
        try {
            engine.openUrl(url, 0, 0, null);
            Alert warning = (Alert) shown(Alert.class);
            // The warning text is built from warningMessages[0], the address and
            // warningMessages[3].
            assertEquals(WebClient.warningMessages[0] + " " + url + " " + WebClient.warningMessages[3], warning.getString());
        } finally {
            pages.stop(0);
        }
        // The verdict the server gave is cached under the full address.
        assertEquals(3, SyncManager.getCacheCode(url));
        // Kept across starts: the stored cache comes back with the stored table.
        SyncManager.verdictCache.clear();
        // With the in-memory cache emptied, the verdict can only come back through prepareStore's
        // reload of the stored cache.
        engine.getSyncManager().prepareStore(true);
        assertEquals(3, SyncManager.getCacheCode(url));
    }

    @Test
    public void withTheServerStoppedTheBrowserStillStartsAndBrowses() throws Exception {
        // The server is stopped before launch, so start-up has no sync; the title must still be
        // the built-in start page text, menuText[6].
        server.stop(0);
        launch();
        assertEquals(WebClient.menuText[6], engine.getContent().getTitle());
        HttpServer pages = pages();
        try {
            engine.openUrl("127.0.0.1:" + pages.getAddress().getPort() + "/a.html", 0, 0, null);
            for (int i = 0; i < 100 && !"Page".equals(engine.getContent().getTitle()); i++)
                Thread.sleep(50);
            assertEquals("Page", engine.getContent().getTitle());
        } finally {
            pages.stop(0);
        }
    }

    @Test
    public void aShortcutGetsItsIconFromTheIconServer() throws Exception {
        write("127.0.0.4.png", "icon");
        launch();
        search();
        // Tall screens show the shortcut grid, whose icons are asked for.
        int height = BrowserContext.screenHeight;
        BrowserContext.screenHeight = 320;
        ShortcutManager.cinitclone();
        try {
            icon();
        } finally {
            // The next launch makes its manager for the screen it has.
            BrowserContext.screenHeight = height;
            ShortcutManager.cinitclone();
        }
    }

    private void icon() throws Exception {
        ShortcutManager shortcuts = ShortcutManager.getInstance();
        engine.getSyncManager().loadAll(true);
        // The two default shortcuts take slots 0 and 1, so the new entry lands in slot 2, which
        // selectEntry then opens.
        shortcuts.addEntry("Four", "http://127.0.0.4/", (byte) 0);
        // A ranked shortcut's icon is queued when a shortcut is opened (activateSlot).
        shortcuts.selectEntry(2);
        assertEquals(1, shortcuts.getIconQueue().size());
        // the timer's tick (TimerJob 0, once a minute) has the queue asked for (TaskThread 8)
        new TimerJob(0, new TrafficStats()).run();
        for (int i = 0; i < 100 && !shortcuts.getIconQueue().isEmpty(); i++)
            Thread.sleep(50);
        java.lang.reflect.Field catalog = ShortcutManager.class.getDeclaredField("catalog");
        catalog.setAccessible(true);
        // A catalog row keeps the icon bytes at index 0 and the address at index 2; the newest row
        // is last.
        Object[] row = (Object[]) ((java.util.Vector) catalog.get(shortcuts)).lastElement();
        assertEquals("http://127.0.0.4/", row[2]);
        assertEquals("icon", new String((byte[]) row[0]));
        // stored with its address in record store "N", so a restart shows it without asking again
        assertTrue(new String(ThemeStore.readStore("N"), "ISO-8859-1").contains("127.0.0.4/\0\0\0\4icon"));
    }

    @Test
    public void theStartPagesBookmarkManagerOpensABookmarkInTheWindowAndInABackgroundOne() throws Exception {
        // The start page then holds only the bookmark manager, which becomes the page's notifier
        // once synced.
        write("lp_navi.html", "<ucf type=\"item\" value=\"favor_admin\">");
        HttpServer pages = pages();
        try {
            launch();
            search();
            for (int i = 0; i < 100 && engine.currentScreen().kind != 12; i++)
                Thread.sleep(50);
            engine.navigateBack();
            for (int i = 0; i < 100 && !(engine.getContent().notifier instanceof BookmarkScreen); i++)
                Thread.sleep(50);
            PageBuilder start = engine.getContent();
            // the first default site, focused, points at this test's server
            ((Node) BookmarkScreen.entries.elementAt(1)).text = "127.0.0.1:" + pages.getAddress().getPort() + "/a.html";
            key(BrowsingTest.FIRE);
            title("Page");
            // 0: the start page again; 1 opens the bookmark's menu, whose first item is Open in Backgd
            key(Canvas.KEY_NUM0);
            assertSame(start, engine.getContent());
            key(Canvas.KEY_NUM1);
            key(BrowsingTest.FIRE);
            // Element 1 of pages is the window opened in the background. Once its item resolves,
            // dispatch((byte) 21) must bring that window forward with the Page title.
            Screen background = (Screen) engine.pages.elementAt(1);
            for (int i = 0; i < 100 && background.currentItemResolved() == null; i++)
                Thread.sleep(50);
            engine.dispatch((byte) 21);
            title("Page");
        } finally {
            pages.stop(0);
        }
    }

    @Test
    public void aFreshStartRegistersTheClientAndTellsTheServerItIsStarted() throws Exception {
        launch();
        // Registration carries the microedition.platform property; a start report with state 1
        // follows it.
        received("register " + System.getProperty("microedition.platform"));
        received("state 1");
    }

    @Test
    public void everyTenthTickReportsThePagesLoadedByHostAndTheCountsStartAgain() throws Exception {
        launch();
        search();
        closePrompt();
        HttpServer pages = pages();
        try {
            engine.openUrl("127.0.0.1:" + pages.getAddress().getPort() + "/a.html", 0, 0, null);
            title("Page");
        } finally {
            pages.stop(0);
        }
        // Ticks are run by hand rather than by the timer. Nine of them must send no stats, and the
        // half-second pause gives any early report time to reach received.txt.
        TimerJob tick = new TimerJob(0, new TrafficStats());
        for (int i = 0; i < 9; i++)
            tick.run();
        Thread.sleep(500);
        assertTrue(!new String(Files.readAllBytes(new File(dir, "received.txt").toPath())).contains("stats"));
        tick.run();
        // The tenth tick reports host:port=1 for the one page loaded, and counter 5 is then back
        // at zero.
        received(" 127.0.0.1:" + pages.getAddress().getPort() + "=1");
        assertEquals(0, TrafficStats.counters[5]);
    }

    @Test
    public void complaintsReportsThePageToTheReportServer() throws Exception {
        // The settings are replaced, so that only the report address is set for this test.
        write("settings.txt", "urlsafe_server_report_addr=%SERVER%/report\n");
        launch();
        search();
        closePrompt();
        HttpServer pages = pages();
        String url = "http://127.0.0.1:" + pages.getAddress().getPort() + "/a.html";
        try {
            engine.openUrl(url, 0, 0, null);
            title("Page");
            // Choosing menuText[74] from the menu must make the browser send "report" with the
            // page's address to the sync server.
            KeyBindingTest.menu(engine, WebClient.menuText[74]);
            received("report " + url);
        } finally {
            pages.stop(0);
        }
    }

    /** Waits for the sync server to keep a report holding text. */
    private void received(String text) throws Exception {
        File f = new File(dir, "received.txt");
        // The file may not exist until the first report arrives, so existence is checked before
        // each read.
        for (int i = 0; i < 100 && !(f.exists() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text)); i++)
            Thread.sleep(50);
        assertTrue(text, new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text));
    }

    /**
     * A press and its release are both sent, as a real key would produce them.
     */
    private void key(int code) {
        engine.keyPressed(code);
        engine.keyReleased(code);
    }

    private void title(String title) throws InterruptedException {
        // The content can be null while a page is still loading, so null counts as not yet there.
        for (int i = 0; i < 100 && (engine.getContent() == null || !title.equals(engine.getContent().getTitle())); i++)
            Thread.sleep(50);
        assertEquals(title, engine.getContent().getTitle());
    }

    /** Waits for the broadcast prompt and closes it, then for the server's start page. */
    private void closePrompt() throws InterruptedException {
        for (int i = 0; i < 100 && engine.currentScreen().kind != 12; i++)
            Thread.sleep(50);
        // Going back closes the broadcast prompt; the server's start page may still be loading, so
        // its title is waited for as well.
        engine.navigateBack();
        for (int i = 0; i < 100 && !"Start:lp_navi".equals(engine.getContent().getTitle()); i++)
            Thread.sleep(50);
    }

    /** Serves one page, titled Page, at every path. */
    private static HttpServer pages() throws Exception {
        // Port 0 again lets the system choose the port, and 5 is the connection backlog.
        HttpServer pages = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 5);
        pages.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                // Each request gets the same body whatever its path, and its exact length is sent
                // as the content length.
                byte[] b = "<title>Page</title>text".getBytes();
                x.sendResponseHeaders(200, b.length);
                OutputStream o = x.getResponseBody();
                o.write(b);
                // Closing the body stream finishes the exchange.
                o.close();
            }
        });
        pages.start();
        return pages;
    }
}
