package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** My Shortcuts on the start page, driven with the keys as the user does; pages come from 127.0.0.1. */
public class ShortcutTest {
    static final int DOWN = BrowsingTest.DOWN, FIRE = BrowsingTest.FIRE, LEFT_SOFT = BrowsingTest.LEFT_SOFT;

    private final BrowsingTest browser = new BrowsingTest();
    private BrowserContext engine;
    private String base;

    @Before
    public void start() throws Exception {
        browser.start();
        engine = browser.engine;
        base = browser.base;
        // The reset keeps the manager of an earlier launch (it needs the browser): start-up loads a new one.
        ShortcutManager.cinitclone();
        BrowserContext.prepare();
        engine.refreshNavi();
    }

    @After
    public void stop() throws Exception {
        // a later launch's reset leaves the timer running
        if (BrowserContext.timer != null)
            BrowserContext.timer.cancel();
        browser.stop();
    }

    private void key(int code) {
        browser.key(code);
    }

    private PageBuilder page(String title) throws InterruptedException {
        return browser.page(title);
    }

    /** Opens the page titled by its path, and waits for it even where it is open already. */
    private void visit(String path) throws InterruptedException {
        int n = browser.requests.size();
        browser.pages.put("/" + path, "<html><head><title>" + path + "</title></head><body>x</body></html>");
        engine.openUrl(base + path, 0, 0, null);
        for (int i = 0; i < 100 && browser.requests.size() == n; i++)
            Thread.sleep(50);
        page(path);
    }

    private static ShortcutManager shortcuts() {
        return ShortcutManager.getInstance();
    }

    /** The manager's private field. */
    private static Object field(String name) throws Exception {
        Field f = ShortcutManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(shortcuts());
    }

    private static int uses(int slot) throws Exception {
        return ((Integer) ((Object[]) ((Vector) field("slots")).elementAt(slot))[3]).intValue();
    }

    /** From the start page's address box, Down to the slot's cell. */
    private void focus(int slot) throws Exception {
        assertEquals(WebClient.menuText[6], page(WebClient.menuText[6]).getTitle());
        engine.getContent().select(null, 0, 0);
        for (int i = 0; i <= slot; i++)
            key(DOWN);
        assertEquals(slot, ShortcutManager.readSelectedIndex(engine.getContent()));
    }

    /** Key 1 on the focused shortcut, then the menu's item. */
    private void manage(String label) {
        key(Canvas.KEY_NUM1);
        Menu m = engine.currentScreen().menu;
        assertEquals(17, m.id);
        for (int i = 0; i < 3 && !label.equals(label(m)); i++)
            key(DOWN);
        assertEquals(label, label(m));
        key(FIRE);
    }

    private static String label(Menu m) {
        try {
            Field root = Menu.class.getDeclaredField("root");
            root.setAccessible(true);
            return ((Node) ((Node) root.get(m)).children[m.index]).label;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int cells() {
        PageBuilder p = engine.getContent();
        p.select(null, 0, 0);
        Chunk[] nodes = { p.currentNode };
        int[] at = { p.currentIndex };
        int n = 0;
        while (p.fetch(1L << 54, nodes, at, 1) != null)
            n++;
        return n;
    }

    @Test
    public void startUpLoadsTheDefaultsFirstThenTheStoredShortcutsAndTheStartPageShowsTheVisibleSlots() throws Exception {
        assertEquals("Getjar", shortcuts().getTitle(0));
        assertEquals(1, shortcuts().getType(0));
        assertEquals("http://m.facebook.com", shortcuts().getUrl(1));
        // 176 x 220: the list of four slots
        assertEquals(4, cells());
        shortcuts().addEntry("T", base + "t", (byte) 0);
        shortcuts().save();
        ShortcutManager.cinitclone();
        BrowserContext.prepare();
        assertEquals(base + "t", shortcuts().getUrl(2));
        assertEquals(2, shortcuts().getType(3));
    }

    @Test
    public void selectOnAShortcutOpensItsPageAndCountsAUse() throws Exception {
        browser.pages.put("/a", "<html><head><title>a</title></head><body>x</body></html>");
        shortcuts().addEntry("a", base + "a", (byte) 0);
        focus(2);
        key(FIRE);
        page("a");
        // ranked: the page's load counts it
        assertEquals(2, uses(2));
        engine.dispatch((byte) 1);
        shortcuts().stickEntry(2);
        focus(2);
        key(FIRE);
        page("a");
        // pinned: the shortcut counts its own opening, the load does not count it again
        assertEquals(3, uses(2));
        assertEquals(2, browser.requests.size());
    }

    @Test
    public void anEmptySlotOpensTheAddFormThatFillsFromHistoryOrABookmarkAndSaves() throws Exception {
        visit("h");
        // in place of the default sites: the root placeholder that stored bookmarks start with, then a bookmark
        BookmarkScreen.entries.removeAllElements();
        BookmarkScreen.entries.addElement(new Node());
        Node mark = new Node();
        mark.label = "B";
        mark.text = base + "b";
        mark.flags = 16;
        BookmarkScreen.entries.addElement(mark);
        engine.dispatch((byte) 1);
        focus(3);
        key(FIRE);
        PageBuilder form = page(WebClient.menuText[77]);
        // the bookmark rows, then the history rows
        pick(form, 1);
        assertEquals("navTitle=h&navUrl=" + base + "h&navConnectType=0&navIndex=3", BrowsingTest.fields(form));
        pick(form, 0);
        assertEquals("navTitle=B&navUrl=" + base + "b&navConnectType=1&navIndex=3", BrowsingTest.fields(form));
        key(LEFT_SOFT);
        page(WebClient.menuText[6]);
        assertEquals(base + "b", shortcuts().getUrl(3));
        assertEquals(1, shortcuts().getType(3));
        assertEquals(1, shortcuts().getFlags(3));
    }

    /** Down from the top to the form's row number k, and select it. */
    private void pick(PageBuilder form, int k) throws InterruptedException {
        form.select(null, 0, 0);
        for (int n = -1; n < k;) {
            key(DOWN);
            n += PageBuilder.nodeBytes(form.currentNode, form.currentIndex)[0] == 53 ? 1 : 0;
        }
        key(FIRE);
        // the row fills the form and focuses its title
        for (int i = 0; i < 100 && PageBuilder.nodeBytes(form.currentNode, form.currentIndex)[0] == 53; i++)
            Thread.sleep(50);
    }

    @Test
    public void editOnTheShortcutMenuChangesTheShortcut() throws Exception {
        focus(0);
        manage(WebClient.menuText[78]);
        PageBuilder form = page(WebClient.menuText[78]);
        assertEquals("navTitle=Getjar&navUrl=http://m.uc.getjar.com&navConnectType=1&navIndex=0", BrowsingTest.fields(form));
        key(FIRE);
        browser.type("Mine");
        browser.shown(BrowserContext.class);
        key(DOWN);
        key(FIRE);
        browser.type(base + "m");
        key(LEFT_SOFT);
        page(WebClient.menuText[6]);
        assertEquals("Mine", shortcuts().getTitle(0));
        assertEquals(base + "m", shortcuts().getUrl(0));
    }

    @Test
    public void unstickStickAndDeleteOnTheShortcutMenuAreKeptOverARestart() throws Exception {
        visit("r");
        visit("r");
        engine.dispatch((byte) 1);
        focus(0);
        manage(WebClient.menuText[75]);
        // unstuck, Getjar ranks behind r, which has more uses
        assertEquals(base + "r", shortcuts().getUrl(0));
        assertEquals("Getjar", shortcuts().getTitle(2));
        focus(2);
        manage(WebClient.menuText[76]);
        assertEquals(1, shortcuts().getType(2));
        focus(0);
        manage(WebClient.menuText[79]);
        ShortcutManager.cinitclone();
        shortcuts().load();
        assertNull(shortcuts().getUrl(0));
        assertEquals(1, shortcuts().getType(2));
    }

    @Test
    public void visitedPagesRankByUseAndUsesLoseOnePercentADay() throws Exception {
        visit("one");
        visit("two");
        visit("two");
        assertEquals(base + "two", shortcuts().getUrl(2));
        assertEquals(base + "one", shortcuts().getUrl(3));
        ((Object[]) ((Vector) field("slots")).elementAt(2))[3] = new Integer(100);
        Field saved = ShortcutManager.class.getDeclaredField("lastSaveTime");
        saved.setAccessible(true);
        saved.setLong(shortcuts(), System.currentTimeMillis() - 2 * 86400000L - 1000);
        shortcuts().save();
        ShortcutManager.cinitclone();
        shortcuts().load();
        assertEquals(98, uses(2));
        assertEquals(0, uses(3));
    }

    @Test
    public void addToMyShortcutsInTheBookmarkManagerFillsTheChosenSlot() throws Exception {
        BookmarkScreen.entries.removeAllElements();
        BookmarkScreen.entries.addElement(new Node());
        Node mark = new Node();
        mark.minX = 1;
        mark.label = "B";
        mark.text = base + "b";
        mark.flags = 0;
        BookmarkScreen.entries.addElement(mark);
        // the bookmark manager inside a page, as the start page's sync brings it
        PageBuilder page = PageBuilder.create(0, 4);
        engine.addPage(page, (byte) 0);
        BookmarkScreen manager = new BookmarkScreen(engine, null, 4);
        manager.attach(page);
        page.notifier = manager;
        assertSame(mark, manager.getSelected());
        key(Canvas.KEY_NUM1);
        key(-1);
        key(FIRE);
        // "1. Getjar" to "4. ", the fourth slot
        assertEquals("1. Getjar", label(engine.currentScreen().menu));
        key(-1);
        assertEquals("4. ", label(engine.currentScreen().menu));
        key(FIRE);
        assertEquals(base + "b", shortcuts().getUrl(3));
        assertEquals(1, shortcuts().getType(3));
    }

    /** A new manager as a screen 240 pixels high or more makes it: the grid with its icon catalog. */
    private static void grid(int rows) {
        BrowserContext.screenHeight = 320;
        ShortcutManager.cinitclone();
        ThemeStore.shortcutRows = (byte) rows;
        shortcuts().load();
    }

    @Test
    public void theRowSettingShowsOneOrTwoRowsOfTheGridOnTallerScreens() throws Exception {
        grid(2);
        engine.refreshNavi();
        assertEquals(8, cells());
        ThemeStore.shortcutRows = 1;
        shortcuts().updateSlotCount(true);
        for (int i = 0; i < 100 && engine.relayoutFlag != 0; i++)
            Thread.sleep(50);
        assertEquals(4, cells());
    }

    @Test
    public void port80IsTheSameShortcutButPort8080IsAnother() throws Exception {
        shortcuts().addEntry("a", "http://h:80/a", (byte) 0);
        shortcuts().addEntry("a", "http://H/a/", (byte) 0);
        shortcuts().addEntry("b", "http://h:8080/a", (byte) 0);
        shortcuts().addEntry("c", "http://h80/a", (byte) 0);
        assertEquals(2, uses(2));
        assertEquals("http://h80/a", shortcuts().getUrl(3));
        assertEquals("http://h:8080/a", shortcuts().getUrl(4));
    }

    @Test
    public void aShortcutComingIntoViewTakesTheCatalogRowOfTheOneDeleted() throws Exception {
        grid(2);
        // h/6 to h/1 fill slots 2 to 7, h/0 is pushed out to 8; the catalog is full
        for (int i = 0; i < 7; i++)
            shortcuts().addEntry("u", "http://h/" + i, (byte) 0);
        // h/3's icon failed, and its next use moves it up to slot 2 without a row
        shortcuts().setIcon("http://h/3", null, (byte) 2);
        shortcuts().addEntry("u", "http://h/3", (byte) 0);
        shortcuts().deleteEntry(2);
        assertEquals("http://h/0", shortcuts().getUrl(7));
        Object[] entry = (Object[]) ((Vector) field("slots")).elementAt(7);
        assertEquals(true, ((Integer) entry[0]).intValue() >= 0);
    }

    @Test
    public void anIconComingBackAfterItsShortcutWasDeletedIsKeptForItsAddress() throws Exception {
        grid(2);
        shortcuts().addEntry("u", "http://h/0", (byte) 0);
        shortcuts().deleteEntry(2);
        // the icon server answers a request sent before the delete
        shortcuts().setIcon("http://h/0", "icon".getBytes(), (byte) 1);
        shortcuts().addEntry("u", "http://h/0", (byte) 0);
        assertEquals(1, ((Byte) ((Object[]) ((Vector) field("slots")).elementAt(2))[1]).byteValue());
    }
}
