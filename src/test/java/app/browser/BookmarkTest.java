/*
 * Boots the browser MIDlet headless before each test, answers the domain picker with Select and
 * keeps WebClient.engine. Tests then press keys through key() and menu() and type into text boxes
 * through type(). They read results from BookmarkScreen.entries, whose element 0 is the " .. " up
 * row and whose nodes keep their parent's id in minY (-1 at top level). load() puts a list in
 * place from its stored text; some tests then call cinitclone and loadStatic to see what a fresh
 * start reads. notice() reads the engine's private message or question.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the bookmark manager from the browser's menu with keys, as the user does. */
public class BookmarkTest {
    /**
     * The raw key codes of the emulated device, the same values BrowsingTest uses for Down, Fire
     * and the two soft keys.
     */
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Titles, soft-key labels and notices are compared with bookmarkLabels by index, so these
     * tests follow the labels wherever they are defined.
     */
    static final String[] L = WebClient.bookmarkLabels;

    private WebClient client;
    private BrowserContext engine;

    @Before
    public void start() throws Exception {
        KeyBindingTest.reset();
        Headless.main(new String[] { "--appclassloader", "system", "app.browser.WebClient" });
        client = (WebClient) MIDletBridge.getCurrentMIDlet();
        // Polls about five seconds for the domain picker; if it never appears, the cast below
        // fails.
        for (int i = 0; i < 100 && !(client.display.getCurrent() instanceof DomainPicker); i++)
            Thread.sleep(50);
        DomainPicker picker = (DomainPicker) client.display.getCurrent();
        picker.commandAction(WebClientTest.command(picker, "Select"), picker);
        // Once Select has been handled, the test waits for the browser canvas, then takes the
        // engine from the static field rather than from the display.
        for (int i = 0; i < 100 && !(client.display.getCurrent() instanceof BrowserContext); i++)
            Thread.sleep(50);
        engine = WebClient.engine;
    }

    private void key(int code) {
        engine.keyPressed(code);
        engine.keyReleased(code);
    }

    /** Opens the menu with the left soft key and chooses the labels, one a level. */
    private void menu(String... labels) throws Exception {
        key(LEFT_SOFT);
        Screen s = engine.currentScreen();
        // The left soft key opens either the screen's own menu, when its openState is 1, or the
        // overlay menu.
        Menu m = s.menu != null && s.menu.openState == 1 ? s.menu : s.overlay;
        Field level = Menu.class.getDeclaredField("level");
        level.setAccessible(true);
        for (int k = 0; k < labels.length; k++) {
            // level is read again on each round because Fire on an item with children moves the
            // menu's level to that item's node.
            Object[] items = ((Node) level.get(m)).children;
            int i = 0;
            // A linear search by label; a label that is not on the level runs past the array and
            // throws.
            while (!labels[k].equals(((Node) items[i]).label))
                i++;
            // Focus is taken to start on the first item, so i Down presses reach index i: for
            // example, i = 2 gives two presses.
            while (i-- > 0)
                key(DOWN);
            key(FIRE);
        }
    }

    private BookmarkScreen list() {
        // The list is the current screen's handler; once the list closes the handler is null, and
        // this cast no longer applies.
        return (BookmarkScreen) engine.currentScreen().handler;
    }

    private String selected() {
        return list().getSelected().label;
    }

    /** Select on the focused field, then the text typed into the box it opens. */
    private void type(String text) throws Exception {
        key(FIRE);
        for (int i = 0; i < 100 && !(client.display.getCurrent() instanceof TextBox); i++)
            Thread.sleep(50);
        TextBox box = (TextBox) client.display.getCurrent();
        box.setString(text);
        // The box is confirmed with its command labelled commandLabels[5], passed to the engine,
        // which then takes the typed text.
        engine.commandAction(WebClientTest.command(box, WebClient.commandLabels[5]), box);
    }

    private String notice() throws Exception {
        // notice is private, so reflection reads the message or question the engine last set,
        // without painting the screen.
        Field f = BrowserContext.class.getDeclaredField("notice");
        f.setAccessible(true);
        return (String) f.get(engine);
    }

    /** The labels of the entries under parent, in list order. */
    private static String titles(int parent) {
        String s = "";
        // Starts at 1 to skip the up row, and keeps vector order, so for example "A;C;B;F;" shows
        // the order after a move.
        for (int i = 1; i < BookmarkScreen.entries.size(); i++) {
            Node n = (Node) BookmarkScreen.entries.elementAt(i);
            if (n.minY == parent)
                s += n.label + ";";
        }
        return s;
    }

    private static void load(String text) {
        // The text is first buffered, then applied; loadFromBuffer must report success before the
        // test goes on.
        BookmarkScreen.loadBookmarksFrom(text);
        assertTrue(BookmarkScreen.loadFromBuffer());
    }

    @Test
    public void aFirstStartListsTheDefaultSitesWithTheToolMenu() throws Exception {
        // menuText[9] opens the list at the root, whose path after the title's space is empty;
        // inside a folder it reads like " /News/".
        menu(WebClient.menuText[9]);
        assertEquals(L[0] + " ", engine.getContent().getTitle());
        assertEquals(WebClient.websiteNames[0], selected());
        key(DOWN);
        assertEquals(WebClient.websiteNames[1], selected());
        assertEquals(WebClient.websiteUrls[1], list().getSelected().text);
        assertEquals(L[1], engine.currentScreen().getLeftAction().getLabel());
        // Choosing L[2] closes the list, which leaves the screen with no handler.
        menu(L[2]);
        assertNull(engine.currentScreen().handler);
    }

    @Test
    public void theListIsStoredAndReadAgainAtTheNextStart() throws Exception {
        // Each record ends with a backquote and has id, parent, label and address separated by
        // '|'; an empty parent puts the entry at top level.
        load("4||Kept|http://k/|`");
        BookmarkScreen.cinitclone();
        BookmarkScreen.loadStatic();
        assertEquals("Kept;", titles(-1));
        // Emptied and stored, the list stays empty: the default sites fill only an empty store.
        load("x`");
        BookmarkScreen.cinitclone();
        BookmarkScreen.loadStatic();
        // A size of 1 means only the up row is left.
        assertEquals(1, BookmarkScreen.entries.size());
    }

    @Test
    public void addBookmarkRefusesAnEmptyTitleAndSavesIntoTheList() throws Exception {
        menu(WebClient.menuText[31]);
        assertEquals(L[17], engine.getContent().getTitle());
        // With the title still empty, saving is refused with notice L[29], and the form stays open
        // for the typing that follows.
        key(LEFT_SOFT);
        assertEquals(L[29], notice());
        type("Local");
        key(DOWN);
        type("http://127.0.0.1/a.html");
        key(LEFT_SOFT);
        assertEquals(WebClient.menuText[6], engine.getContent().getTitle());
        Node n = (Node) BookmarkScreen.entries.lastElement();
        // The new entry goes to the end of the list at top level (-1) with flags 4, as expected
        // here.
        assertEquals("Local http://127.0.0.1/a.html -1 4", n.label + " " + n.text + " " + n.minY + " " + n.flags);
    }

    @Test
    public void aSameNamedBookmarkIsOverwrittenAfterTheQuestion() throws Exception {
        menu(WebClient.menuText[9]);
        menu(L[7], L[5]);
        // The second default site's name is reused so that saving meets an existing entry.
        type(WebClient.websiteNames[1]);
        key(DOWN);
        type("http://127.0.0.1/new");
        key(LEFT_SOFT);
        assertEquals(L[32], notice());
        // The manager closes; its question stays open over the window.
        assertEquals(1, engine.currentScreen().menu.openState);
        key(FIRE);
        // Fire answers the question, and the old entry is replaced in place: still two names, and
        // index 2 (the second site, after the up row) now holds the new address.
        assertEquals(WebClient.websiteNames[0] + ";" + WebClient.websiteNames[1] + ";", titles(-1));
        assertEquals("http://127.0.0.1/new", ((Node) BookmarkScreen.entries.elementAt(2)).text);
    }

    @Test
    public void aFolderIsAddedEnteredAndLeftByItsUpRow() throws Exception {
        menu(WebClient.menuText[9]);
        menu(L[7], L[6]);
        type("News");
        key(LEFT_SOFT);
        assertEquals(WebClient.websiteNames[0] + ";" + WebClient.websiteNames[1] + ";News;", titles(-1));
        menu(L[7], L[6]);
        type("News");
        key(LEFT_SOFT);
        // A second folder named News is met with notice L[37]; the right soft key then closes it.
        assertEquals(L[37], notice());
        key(RIGHT_SOFT);
        // Two Down presses from the first row reach News, the third top-level entry.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(L[0] + " /News/", engine.getContent().getTitle());
        assertEquals(" .. ", selected());
        key(FIRE);
        assertEquals(L[0] + " ", engine.getContent().getTitle());
    }

    @Test
    public void editChangesTheSelectedBookmark() throws Exception {
        menu(WebClient.menuText[9]);
        // Down selects the second site before L[8] opens the edit form on it.
        key(DOWN);
        menu(L[8]);
        assertEquals(L[22], engine.getContent().getTitle());
        type("Forum");
        key(LEFT_SOFT);
        assertEquals("Forum", selected());
        // Only the label typed into the first field changed; the address is kept.
        assertEquals(WebClient.websiteUrls[1], list().getSelected().text);
    }

    @Test
    public void deleteTakesAFolderWithWhatItHoldsAndDeleteAllLeavesLockedEntries() throws Exception {
        // Folder News (id 5) holds Inner; Site and Lock are at top level. Bit 8 is then set on
        // Lock, the entry the delete-all step below must leave.
        load("5||News||`6|5|Inner|http://i/|`7||Site|http://s/|`8||Lock|http://l/|`");
        ((Node) BookmarkScreen.entries.lastElement()).flags |= 8;
        menu(WebClient.menuText[9]);
        menu(L[13]);
        assertEquals(L[38], notice());
        // Nothing is removed until the question L[38] is answered.
        assertEquals("News;Site;Lock;", titles(-1));
        key(FIRE);
        assertEquals("Site;Lock;", titles(-1));
        // Deleting the folder also removes Inner, so nothing is left under id 5.
        assertEquals("", titles(5));
        menu(L[7], L[14]);
        assertEquals(L[28], notice());
        key(FIRE);
        assertEquals("Lock;", titles(-1));
    }

    @Test
    public void entriesMoveUpDownToTheEndsAndIntoAFolder() throws Exception {
        load("1||A|http://a/|`2||B|http://b/|`3||C|http://c/|`4||F||`");
        menu(WebClient.menuText[9]);
        // Two Down presses select C, the third entry.
        key(DOWN);
        key(DOWN);
        menu(L[9]);
        // Up one (L[9]), to the top (L[33]), down one (L[10]) and to the end (L[34]), each checked
        // on the order.
        assertEquals("A;C;B;F;", titles(-1));
        menu(L[7], L[33]);
        assertEquals("C;A;B;F;", titles(-1));
        menu(L[10]);
        assertEquals("A;C;B;F;", titles(-1));
        menu(L[7], L[34]);
        assertEquals("A;B;F;C;", titles(-1));
        menu(L[7], L[11]);
        assertEquals(L[26], engine.getContent().getTitle());
        key(DOWN);
        key(FIRE);
        // The first field's value starts at "-1", the top-level id; the loop waits until picking
        // the folder has changed it.
        for (int i = 0; i < 100 && engine.getContent().collectFields()[1][0].equals("-1"); i++)
            Thread.sleep(50);
        key(LEFT_SOFT);
        assertEquals(L[0] + " /F/", engine.getContent().getTitle());
        // C now sits under F, whose id 4 comes from the loaded text.
        assertEquals("C;", titles(4));
    }

    @Test
    public void movingOntoASameNamedEntryReplacesItForGood() throws Exception {
        // A at top level, folder F (id 2) holding another entry named A; the top A is selected
        // when the move form opens.
        load("1||A|http://a/|`2||F||`3|2|A|http://x/|`");
        menu(WebClient.menuText[9]);
        menu(L[7], L[11]);
        key(DOWN);
        key(FIRE);
        for (int i = 0; i < 100 && engine.getContent().collectFields()[1][0].equals("-1"); i++)
            Thread.sleep(50);
        key(LEFT_SOFT);
        assertEquals(L[32], notice());
        key(FIRE);
        BookmarkScreen.cinitclone();
        BookmarkScreen.loadStatic();
        assertEquals("F;", titles(-1));
        assertEquals("A;", titles(2));
        assertEquals("http://a/", ((Node) BookmarkScreen.entries.elementAt(1)).text);
    }

    @Test
    public void selectOpensTheBookmarkInTheWindowUnlessTheSettingIsOff() throws Exception {
        // Port 0 picks a free loopback port; the 5-second accept timeout makes serve fail instead
        // of hanging when no request comes.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        load("1||Page|http://127.0.0.1:" + server.getLocalPort() + "/page.html|`");
        int visited = BrowserContext.historyNodes.size();
        ThemeStore.autoSave = false;
        menu(WebClient.menuText[9]);
        key(FIRE);
        // The list closes; the stored setting, when off, keeps the page from opening.
        assertNull(engine.currentScreen().handler);
        // An unchanged history size shows that no page was visited.
        assertEquals(visited, BrowserContext.historyNodes.size());
        ThemeStore.autoSave = true;
        menu(WebClient.menuText[9]);
        key(FIRE);
        // With the setting on, the same Fire must send exactly this request.
        serve(server, "/page.html");
    }

    /** Answers the browser's one request, which must be for path, with a page titled Page, and waits for it. */
    private void serve(ServerSocket server, String path) throws Exception {
        // Only the request line is checked; the server is closed after one answer, so a second
        // request would not be served.
        Socket s = server.accept();
        assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().startsWith("GET " + path + " "));
        String page = "<html><head><title>Page</title></head></html>";
        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length()
                + "\r\nConnection: close\r\n\r\n" + page).getBytes("ISO-8859-1"));
        s.close();
        server.close();
        for (int i = 0; i < 100 && !"Page".equals(engine.getContent().getTitle()); i++)
            Thread.sleep(50);
        assertEquals("Page", engine.getContent().getTitle());
    }

    @Test
    public void aBookmarkAddedInTheStartPagesManagerOnTheDefaultSitesOpensItsOwnAddress() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/a.html";
        // nothing stored: the default sites, as on a first start
        ThemeStore.deleteStore(ThemeStore.storeNames[1]);
        BookmarkScreen.cinitclone();
        BookmarkScreen.loadStatic();
        // the manager in edit mode as a synced start page embeds it
        PageBuilder page = PageBuilder.create(0, 4);
        engine.addPage(page, (byte) 0);
        // A BookmarkScreen in mode 4 becomes the page's notifier and is attached to it, so the
        // menu below acts on this manager.
        page.notifier = new BookmarkScreen(engine, null, 4);
        ((BookmarkScreen) page.notifier).attach(page);
        menu(L[7], L[5]);
        type("Local");
        key(DOWN);
        type(url);
        key(LEFT_SOFT);
        // Two Down presses pass the two default sites; Fire on the third row, Local, must request
        // its own /a.html.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        serve(server, "/a.html");
    }

    @Test
    public void shareSendsTheAddressByTheSmsPlatformRequest() throws Exception {
        // The counter is read first, so the check holds whatever earlier tests sent.
        int sent = BrowserContext.smsCount;
        menu(WebClient.menuText[9]);
        menu(L[35], WebClient.menuText[73]);
        // Sharing through L[35] and menuText[73] must add exactly one SMS.
        assertEquals(sent + 1, BrowserContext.smsCount);
    }

    @Test
    public void exportedTextImportsAsTheSameList() throws Exception {
        load("5||News||`6|5|A|b%7Cc|1`");
        // This small list fits in one exported page.
        String[] pages = BookmarkScreen.exportEntries();
        assertEquals(1, pages.length);
        load(pages[0]);
        assertEquals("News;", titles(-1));
        Node n = (Node) BookmarkScreen.entries.elementAt(2);
        // The escaped %7C comes back as a literal '|', the parent stays 5, and the flags read 20
        // after the round trip.
        assertEquals("A b|c 5 20", n.label + " " + n.text + " " + n.minY + " " + n.flags);
        // The rebuilt list still begins with the up row.
        assertEquals(" .. ", ((Node) BookmarkScreen.entries.elementAt(0)).label);
    }
}
