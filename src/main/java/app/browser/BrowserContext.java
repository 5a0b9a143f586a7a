package app.browser;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser canvas and controller (WebClient.engine). It keeps the windows (pages, Screens of
 * kind 0) and the screens pushed over them (lists, forms, prompts), paints the title bar, the
 * current page with its open menus, the start page's sidebar tabs and the soft keys, and turns
 * keys into the actions bound in KeyBindingCanvas. Pages are laid out in view coordinates: the
 * view starts under the title bar and is screenWidth by viewHeight; a sidebar page starts at
 * sidebarHeight and lays out viewWidth wide, which leaves room for the scroll bar.
 */
public class BrowserContext extends GameCanvas implements CommandListener {
    // Main menu: menuText index and action per item; the menu reports its id -125.
    private static final byte[] MENU_TEXTS = {6, 7, 9, 31, 59, 13, 22, 21, 26, 24, 25, 27, 39, 43, 51, 44, 74, 5};
    private static final byte[] MENU_ACTIONS = {1, 2, 4, 13, 3, 14, 12, 11, 20, 21, 22, 24, 44, 23, 47, 46, 48, 99};
    private static final int MAX_WINDOWS = 5;

    public static byte sidebarHeight;
    /** Font id (StringUtil.getFont) of the bars and of new pages. */
    public static byte defaultFont;
    /** Calls and messages started through launch, reported in the usage statistics. */
    public static int callCount;
    /** Node per visited address, oldest first: label the title, text the address, flags the connection type. */
    public static Vector historyNodes;
    public static String version;
    /** Named page requests waiting for their page; "lp_navi" is the start page. */
    public static Hashtable requests;
    public static int smsCount;
    public static Timer timer;
    public static String[] themeList;
    public static short languageCode;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int themeColor;
    public static String productId;
    public static String channel;
    public static String buildSeq;
    public static String encoding;
    public static String platform;
    /** microedition.platform in lower case, never null. */
    public static String deviceModel;
    public static String buildId;
    public static String countryCode;
    public static String localeName;
    public static String savedText;
    public static String savedValue;
    public static String savedNote;
    public static String pendingText;
    public static String pendingValue;
    public static String secureSetting;
    /** Progress text of the running load, shown in the title bar while the screen is busy. */
    public static StringBuffer statusBuffer;
    static Hashtable cache;

    static {
        Static.regClass(23);
        cinitclone();
    }

    public Display display;
    public Vector pages = new Vector();
    /** Object[]{String title, Image icon, PageBuilder page} per sidebar tab; filled by SyncManager. */
    public Vector sidebarItems;
    public Hashtable sidebarImages;
    public Vector searchEngines;
    public Menu sidebarMenu;
    public int adInterval;
    /** Set to 1 to rerun the start-page sync, or to rebuild the navigation page, on the next tick. */
    public byte startFlag;
    public byte relayoutFlag;
    /** Priority is the action dispatched: 102 opens the main menu, 0 does nothing. */
    public TaggedCommand menuAction = new TaggedCommand(WebClient.commandLabels[0], (short) 102);
    public TaggedCommand emptyAction = new TaggedCommand("", (short) 0);
    final TaggedCommand backAction = new TaggedCommand(WebClient.commandLabels[7], (short) 12);
    private final WebClient client;
    private final Vector stack = new Vector();
    private final Hashtable keyActions = new Hashtable();
    /**
     * Per soft key, 1 on the left and 0 on the right show their own commands; SyncManager's
     * setLaunchFlags(false) swaps them to tell of new server messages, setLaunchFlags(true) puts them back.
     */
    private final byte[] softKeys = {1, 0};
    private int active;
    private int sidebarIndex;
    private int barHeight;
    private int bottomHeight;
    private PageBuilder naviPage;
    private SyncManager syncManager;
    private boolean hashPending;
    private boolean refreshOnBack;
    private String notice;
    private long noticeTime;
    private Command shownLeft;
    private Command shownRight;
    /** The control that the open TextBox or select menu edits, and its page; null for the address box. */
    private PageBuilder.Field editField;
    private PageBuilder editPage;

    public BrowserContext(WebClient client) {
        this.client = client;
        display = client.display;
        // themeNames[0] is the menu title, the rest are the built-in themes.
        themeList = new String[WebClient.themeNames.length - 1];
        System.arraycopy(WebClient.themeNames, 1, themeList, 0, themeList.length);
        String v = client.getAppProperty("MIDlet-Version");
        if (v != null) {
            version = v;
        }
        setFullScreenMode(!useCommands());
        setCommandListener(this);
        applySettings();
        createScreen((byte) 0, (byte) 0);
    }

    public static BrowserContext current() {
        return WebClient.engine;
    }

    public static void cinitclone() {
        sidebarHeight = 0;
        defaultFont = 0;
        callCount = 0;
        historyNodes = new Vector();
        version = "7.0";
        requests = new Hashtable();
        smsCount = 0;
        timer = null;
        themeList = new String[0];
        languageCode = 0;
        screenWidth = 0;
        screenHeight = 0;
        viewWidth = 0;
        viewHeight = 0;
        themeColor = 0xFFFFFF;
        productId = "WebClient";
        channel = "";
        buildSeq = "1";
        String enc = StringUtil.getProperty("microedition.encoding");
        encoding = enc == null ? "UTF-8" : enc;
        platform = StringUtil.nonNull(StringUtil.getProperty("microedition.profiles"));
        deviceModel = StringUtil.nonNull(StringUtil.getProperty("microedition.platform")).toLowerCase();
        buildId = "1";
        countryCode = "";
        localeName = "";
        savedText = "";
        savedValue = "";
        savedNote = "";
        pendingText = "";
        pendingValue = "";
        secureSetting = null;
        statusBuffer = new StringBuffer();
        cache = new Hashtable();
    }

    // ---- device and settings

    /** BlackBerry devices have no soft keys, so the soft-key commands go through the platform menu. */
    public static boolean useCommands() {
        return deviceModel.indexOf("blackberry") != -1 || deviceModel.startsWith("rim");
    }

    /** Touch devices get the long-press wording of the shortcut hints. */
    public static boolean useAlternateText() {
        return current() != null && current().hasPointerEvents();
    }

    public static boolean useImageFrames() {
        return current() != null && current().display.numColors() >= 4096;
    }

    /** The rotate key is offered only on portrait screens. */
    public static boolean hasExtraKey() {
        return screenHeight > screenWidth;
    }

    /** File inputs can pick a file or take a photo (HtmlRenderer file input modes 1 and 2). */
    public static boolean hasExtendSupport() {
        return hasFileApi();
    }

    /** A parser ran out of memory: the cached images go, so the page can go on loading. */
    public final void onMemoryLow() {
        flushCache();
        System.gc();
    }

    public static boolean hasFileApi() {
        return StringUtil.fileApiMode == 0;
    }

    /** Local files can be opened in the browser when the file API may be read. */
    public static boolean hasBrowserAccess() {
        return hasFileApi() && WebClient.instance.checkPermission("javax.microedition.io.Connector.file.read") != 0;
    }

    public static boolean isActive() {
        return current() != null && current().isShown();
    }

    /**
     * -1 when the view holds fewer than minLines lines of the default font. Otherwise 1 when the
     * screen size differs from the {width, height} in profile, which is then updated, else 0.
     */
    public final int checkProfile(int[] profile, int minLines) {
        layout();
        if (viewHeight < minLines * StringUtil.fontHeight(defaultFont)) {
            return -1;
        }
        if (profile == null || profile[0] == screenWidth && profile[1] == screenHeight) {
            return 0;
        }
        profile[0] = screenWidth;
        profile[1] = screenHeight;
        return 1;
    }

    /** Font size preference 1 is small and 3 large; anything else is medium. */
    public final void applySettings() {
        defaultFont = (byte) (ThemeStore.fontSize == 1 ? Font.SIZE_SMALL : ThemeStore.fontSize == 3 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        layout();
        reloadKeys();
        repaint();
    }

    private void layout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        barHeight = StringUtil.fontHeight(defaultFont) + 4;
        bottomHeight = useCommands() ? 0 : barHeight;
        viewWidth = screenWidth - (ThemeStore.scrollMode != 0 ? 4 : 0);
        viewHeight = screenHeight - barHeight - bottomHeight;
    }

    protected void sizeChanged(int w, int h) {
        layout();
        PageBuilder p = pages.isEmpty() ? null : getContent();
        if (p != null) {
            p.setSize(viewWidth, viewHeight - p.top);
            new TaskThread(13, this).start();
        }
    }

    /** Maps each key id of KeyBindingCanvas's key table to its action. */
    public final void reloadKeys() {
        keyActions.clear();
        short[][] table = KeyBindingCanvas.keyTable;
        for (int j = 0; table != null && j < table.length; j++) {
            keyActions.put(new Integer(table[j][0]), new Integer(table[j][1]));
        }
    }

    /** The action of the function that the key (after '#' when hashed) is bound to; 0 for none. */
    private int actionFor(int key, boolean hashed) {
        Object action = keyActions.get(new Integer(KeyBindingCanvas.findKeyCode(key, hashed)));
        return action == null ? 0 : ((Integer) action).intValue();
    }

    public final boolean usesKeyNine() {
        return actionFor(Canvas.KEY_NUM9, false) != 0;
    }

    // ---- start-up and shutdown

    /** Bookmarks and stored sync entries, then the settings just loaded. */
    public static void prepare() {
        BrowserContext b = current();
        b.notifyState(2);
        BookmarkScreen.loadStatic();
        ShortcutManager.getInstance().load();
        b.getSyncManager().syncEntries(true);
        b.applySettings();
    }

    /** A fresh start (new install, reboot or version) asks the server first. */
    public final void openStartPage(boolean fresh) {
        SyncManager h = getSyncManager();
        notifyState(3);
        if (fresh) {
            notifyState(50);
            h.syncOnce(true, false);
            new TaskThread(19, null).start();
            notifyState(51);
        }
        h.runSync(true, fresh);
        showStartPage();
    }

    public final void endStartup() {
        ThemeStore.launchMode = 1;
        notifyState(99);
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerJob(1, this), 1000L, 1000L);
            timer.schedule(new TimerJob(0, new TrafficStats()), 60000L, 60000L);
            new TaskThread(1, null).start();
        }
    }

    public final void shutdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ThemeStore.saveState();
        cleanUp();
    }

    public static void cleanUp() {
        flushCache();
        HttpConnectionImpl.closeAll();
        System.gc();
    }

    /** Reports a start-up or loading state to the LoadingScreen; 99 also titles the newest history entry. */
    public final void notifyState(int state) {
        LoadingScreen l = client.browser;
        if (l != null) {
            l.setState(state);
        }
        PageBuilder p;
        if (state == 99 && !historyNodes.isEmpty() && (p = getContent()) != null && StringUtil.notEmpty(p.getTitle())) {
            Node n = (Node) historyNodes.lastElement();
            if (n.text.equals(p.url)) {
                n.label = p.getTitle();
            }
        }
        // A loaded page ranks into My Shortcuts; a pinned shortcut (source 7) counted its opening itself.
        if (state == 99 && (p = getContent()) != null && p.url != null && !historyNodes.isEmpty()
                && ((Node) historyNodes.lastElement()).kind != 7) {
            ShortcutManager.getInstance().addEntry(p.getTitle(), p.url, ((Node) historyNodes.lastElement()).flags);
            ShortcutManager.getInstance().save();
        }
    }

    /** TimerJob kind 1, every second once started. */
    public final void onTimer() {
        if (notice != null && System.currentTimeMillis() - noticeTime > 3000L) {
            notice = null;
            repaint();
        }
        if (startFlag != 0) {
            startFlag = 0;
            new TaskThread(11, this).start();
        }
        if (relayoutFlag != 0) {
            relayoutFlag = 0;
            refreshNavi();
        }
        if (isBusy()) {
            repaint();
        }
        getSyncManager().maybeShowMessages();
        getSyncManager().trySyncDefault();
    }

    /** TaskThread kind 11: reruns the start-page sync and shows the start page. */
    public final void runLoad() {
        getSyncManager().loadAll(true);
        showStartPage();
    }

    // ---- sync manager, caches and pages

    public final SyncManager getSyncManager() {
        if (syncManager == null) {
            syncManager = new SyncManager(this);
        }
        return syncManager;
    }

    public final void ensureEntries() {
        if (getSyncManager().entries == null) {
            syncManager.prepareStore(true);
        }
    }

    public final Hashtable getEntries() {
        return getSyncManager().entries;
    }

    public static Object getCache(String key) {
        return cache.get(key);
    }

    /** A null value removes the key. */
    public static void putCache(String key, Object value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }

    public static void flushCache() {
        cache.clear();
    }

    /** Type 2 announces that the stored entries are rewritten, so cached copies go; others repaint. */
    public static void sendEvent(int type, Object data) {
        if (type == 2) {
            flushCache();
        } else if (current() != null) {
            current().repaint();
        }
    }

    public final PageBuilder findPage(String key) {
        Object page = getCache(StringUtil.concat("page:", key));
        return page instanceof PageBuilder ? (PageBuilder) page : null;
    }

    /** Renders the stored entry key into a new page; null when there is no such entry. */
    public final PageBuilder loadPage(String key) {
        ensureEntries();
        if (getEntries() == null || !getEntries().containsKey(key)) {
            return null;
        }
        PageBuilder page = PageBuilder.create(0, 4);
        page.setUrl(key);
        getSyncManager().renderCachedPage(page, key, this);
        putCache(StringUtil.concat("page:", key), page);
        return page;
    }

    public final CacheFetcher getLoader() {
        return currentScreen().loader;
    }

    // ---- windows and screens

    private Screen window() {
        return (Screen) pages.elementAt(active);
    }

    public final Screen currentScreen() {
        return stack.isEmpty() ? window() : (Screen) stack.lastElement();
    }

    public final PageBuilder getContent() {
        return currentScreen().currentItemResolved();
    }

    /** A new window; where 1 opens it in the background. At the limit the current window is returned. */
    public final Screen createScreen(byte kind, byte where) {
        if (pages.size() >= MAX_WINDOWS) {
            showMessage(StringUtil.concat(WebClient.dialogLabels[72], String.valueOf(MAX_WINDOWS)));
            return window();
        }
        Screen s = new Screen(this, kind);
        pages.addElement(s);
        if (where != 1) {
            active = pages.size() - 1;
        }
        s.setActions(menuAction, backAction);
        repaint();
        return s;
    }

    /** Shows page on the current screen (where 0) or in a new window (1 in the background). */
    public final void addPage(PageBuilder page, byte where) {
        Screen s = where == 0 ? currentScreen() : createScreen((byte) 0, where);
        s.pushItem(page);
        repaint();
    }

    public final void pushScreen(Screen s) {
        stack.removeElement(s);
        stack.addElement(s);
        repaint();
    }

    /** Closes the top pushed screen, or goes back one page in the window. */
    public final void navigateBack() {
        if (!stack.isEmpty()) {
            Screen top = (Screen) stack.lastElement();
            stack.removeElementAt(stack.size() - 1);
            // A confirmation the closed screen asks stays open over the next one.
            if (top.confirm != null && top.confirm.openState == 1) {
                currentScreen().menu = top.confirm;
            }
        } else {
            Screen w = window();
            PageBuilder p = w.currentItemResolved();
            w.executeCommand((byte) -1);
            if (p != null && w.currentItemResolved() != p) {
                w.forward.addElement(p);
            }
        }
        PageBuilder p = getContent();
        if (refreshOnBack && p != null) {
            p.commit(true, -1);
        }
        refreshOnBack = false;
        repaint();
        runEvent(p, "onenterbackward");
    }

    /** With changed set, the page shown after the next navigateBack is laid out again. */
    public final void setRefreshOnBack(boolean changed) {
        refreshOnBack = changed;
    }

    public final boolean isBusy() {
        Screen s = currentScreen();
        return s.isBusy() || s.loader != null && s.loader.loading;
    }

    private Screen pushList() {
        Screen s = new Screen(this, (byte) 1);
        s.parent = currentScreen();
        pushScreen(s);
        return s;
    }

    private void openMenu(Menu m) {
        Screen s = currentScreen();
        s.menu = m;
        m.attach(s);
        repaint();
    }

    // ---- start page and sidebar

    public final void setNaviPage(PageBuilder page) {
        naviPage = page;
    }

    /** Rebuilds the default navigation page: the address box and My Shortcuts. */
    public final void refreshNavi() {
        PageBuilder p = naviPage;
        if (p != null) {
            p.beginBody();
            p.clear();
            SyncManager.drawHeader(p);
            ShortcutManager.getInstance().paintGrid(p);
            p.endDocument();
            p.commit(true, -1);
        }
        if (requests.remove("lp_navi") != null) {
            showStartPage();
        }
        repaint();
    }

    public final void onSidebarReady() {
        sidebarIndex = 0;
        if (requests.remove("lp_navi") != null) {
            showStartPage();
        }
        repaint();
    }

    public final void onSidebarMissing() {
        sidebarHeight = 0;
        sidebarIndex = 0;
        repaint();
    }

    private int sidebarPos(PageBuilder p) {
        for (int i = 0; p != null && sidebarItems != null && i < sidebarItems.size(); i++) {
            if (((Object[]) sidebarItems.elementAt(i))[2] == p) {
                return i;
            }
        }
        return -1;
    }

    private void showSidebar(int index) {
        sidebarIndex = index;
        showStartPage();
    }

    /** The selected sidebar tab, else the navigation page, else the home address; else it waits for one. */
    private void showStartPage() {
        PageBuilder p = sidebarItems != null && sidebarIndex < sidebarItems.size()
                ? (PageBuilder) ((Object[]) sidebarItems.elementAt(sidebarIndex))[2] : naviPage;
        Screen w = window();
        if (p == null && (sidebarItems == null || sidebarItems.isEmpty()) && StringUtil.isEmpty(SyncManager.homeUrl)) {
            // No start page came from the sync server: the default one is the address box and My Shortcuts.
            p = naviPage = PageBuilder.create(2, 4);
            p.setTitleString(WebClient.menuText[6]);
            p.setBounds(0, 0, screenWidth, viewHeight);
            p.setSize(viewWidth, viewHeight);
            refreshNavi();
        }
        if (p == null) {
            requests.put("lp_navi", w);
            if (StringUtil.notEmpty(SyncManager.homeUrl)) {
                openUrl(SyncManager.homeUrl, 0, 0, w);
            }
        } else if (w.currentItemResolved() != p) {
            w.pushItem(p);
        }
        repaint();
    }

    // ---- loading

    /**
     * tel:, sms: and wtai: addresses go to the phone; anything else is fetched into target, or
     * into the current window when target is null or a screen pushed over it, and recorded in the
     * history with its connection type and source.
     */
    public final void openUrl(String url, int conn, int source, Screen target) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (target == null || stack.contains(target)) {
            target = window();
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("tel:") || lower.startsWith("sms:") || lower.startsWith("wtai:")) {
            launch(url);
            return;
        }
        if (lower.startsWith("ext:use_theme:") || lower.startsWith("ext:delete_theme:")) {
            // the Theme Manager's links: switch to, or delete, the theme slot the address ends in
            int slot = StringUtil.parseInt(url.substring(url.lastIndexOf(':') + 1));
            if (lower.startsWith("ext:use_theme:")) {
                useTheme(slot);
            } else {
                ThemeStore.deleteSlot(slot);
            }
            showThemes();
            return;
        }
        for (int i = historyNodes.size() - 1; i >= 0; i--) {
            if (url.equals(((Node) historyNodes.elementAt(i)).text)) {
                historyNodes.removeElementAt(i);
            }
        }
        Node n = new Node();
        n.label = url;
        n.text = url;
        n.flags = (byte) conn;
        n.kind = (byte) source;
        historyNodes.addElement(n);
        if (historyNodes.size() > 20) {
            historyNodes.removeElementAt(0);
        }
        load(target, target.currentItemResolved(), CacheFetcher.connect(url, 0, 3));
    }

    /** Loads conn into window w after the page previous; the window's forward history goes. */
    private void load(Screen w, PageBuilder previous, Object[] conn) {
        w.forward.removeAllElements();
        sendRequest(conn, CacheFetcher.request(w, previous, 0, CacheFetcher.createPage(0)));
    }

    /** The loader starts its own thread. */
    public final void sendRequest(Object[] conn, Object[] reqInfo) {
        new CacheFetcher(this, conn, reqInfo);
    }

    /** TaskThread kind 12: opens the focused link, or edits or submits the focused control. */
    public final void apply(String url) {
        PageBuilder p = getContent();
        if (url != null || p == null) {
            openUrl(url, 0, 0, null);
            return;
        }
        byte[] r = PageBuilder.nodeBytes(p.currentNode, p.currentIndex);
        PageBuilder.Field f = p.focusedField();
        if (r != null && r[0] == 52) {
            // the start page's address box
            dispatch((byte) 2);
        } else if (r != null && r[0] == 60) {
            // a rotating slot opens its link
            getSyncManager().handleTap(p, r, null);
        } else if (r != null && (r[0] == 53 || r[0] == 54)) {
            // a shortcut opens its page or, empty, the Add form; a bookmark or history row fills that form
            Object data = p.forms.elementAt(Chunk.findValue(r, Screen.marker, 0));
            if (r[0] == 54) {
                ShortcutManager.getInstance().activateSlot(data);
            } else {
                ShortcutManager.fillEntryForm(p, data);
            }
            repaint();
        } else if (f == null || f.disabled) {
            return;
        } else if (f.kind == PageBuilder.T_FIELD) {
            editPage = p;
            editField = f;
            String value = StringUtil.nonNull(f.value);
            TextBox box = new TextBox(f.name, value, Math.max(f.limit > 0 ? f.limit : 1024, value.length()),
                    f.type == 3 ? TextField.PASSWORD : TextField.ANY);
            box.addCommand(new Command(WebClient.commandLabels[5], Command.OK, 1));
            box.addCommand(new Command(WebClient.commandLabels[1], Command.CANCEL, 1));
            box.setCommandListener(this);
            display.setCurrent(box);
        } else if (f.kind == PageBuilder.T_CHECK || f.kind == PageBuilder.T_RADIO) {
            p.choose(f, 0);
            repaint();
        } else if (f.kind == PageBuilder.T_SELECT) {
            editPage = p;
            editField = f;
            Menu m = new Menu(f.list.size(), -123, this);
            for (int i = 0; i < f.list.size(); i++) {
                m.addItem(StringUtil.nonNull((String) ((Object[]) f.list.elementAt(i))[0]), (byte) i, null);
            }
            openMenu(m);
        } else if (f.kind == PageBuilder.T_BUTTON && f.name != null && f.name.startsWith("wml:")) {
            // a WML do or anchor button runs its task
            runTask(p, f.form);
        } else if (f.kind == PageBuilder.T_FILE && f.type == 2) {
            // The file picker puts the chosen path into the field.
            new FileBrowser(this, pushList(), 2, 0).reload(null);
        } else if (f.kind == PageBuilder.T_IMAGE_INPUT || f.kind == PageBuilder.T_BUTTON && f.type == 1) {
            PageBuilder.Field form = p.entry(f.form);
            String[][] fields = p.collectFields(f.form, f);
            load(window(), p, CacheFetcher.post(UrlUtil.resolve(p.baseUrl, form.value), form.method, form.enc, form.extra, null, 0, 3,
                    fields[0], fields[1], null, null, null));
        }
    }

    /** Runs the task of p's WML card for that event type (WmlTask.type); false when it has none. */
    public final boolean runEvent(PageBuilder p, String type) {
        for (int i = 0; p != null && p.tasks != null && i < p.tasks.size(); i++) {
            WmlTask t = (WmlTask) p.tasks.elementAt(i);
            if (type.equals(t.type)) {
                runTask(p, t.linkId);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the WML task of link index of p: the card's inputs and selects, then the task's
     * variables, set their variables; then ext:back goes back, ext:refresh reloads, any other ext:
     * does nothing, and an address loads with the task's postfields, their variables put in.
     */
    final void runTask(PageBuilder p, int index) {
        PageBuilder.Field task = p.entry(index);
        if (task == null || task.value == null) {
            return;
        }
        String[][] vars = p.collectFields(0, null);
        for (int i = 0; i < vars[0].length; i++) {
            CardStore.registry.put(vars[0][i], vars[1][i]);
        }
        for (int i = 0; task.list != null && i < task.list.size(); i++) {
            String[] pair = (String[]) task.list.elementAt(i);
            CardStore.registry.put(pair[0], pair[1]);
        }
        String href = CardStore.decode(task.value, 2, 0);
        if ("ext:back".equals(href)) {
            navigateBack();
        } else if ("ext:refresh".equals(href)) {
            dispatch((byte) 14);
        } else if (!href.startsWith("ext:")) {
            // postfield values come escaped from CardStore.decode, so the query is joined as it is
            String[][] posted = p.collectFields(index, null);
            StringBuffer query = new StringBuffer();
            for (int i = 0; i < posted[0].length; i++) {
                query.append(i > 0 ? "&" : "").append(posted[0][i]).append('=').append(CardStore.decode(posted[1][i], 2, 0));
            }
            href = UrlUtil.resolve(p.baseUrl, href);
            if (task.method == 1) {
                load(window(), p, CacheFetcher.post(href, 1, 0, task.extra, StringUtil.toBytes(query.toString()), 0, 3, null, null, null, null, null));
            } else {
                openUrl(query.length() == 0 ? href : StringUtil.concat3(href, href.indexOf('?') < 0 ? "?" : "&", query.toString()), 0, 0, null);
            }
        }
    }

    /** Shows the Theme Manager page, built again, in the current window. */
    public final void showThemes() {
        PageBuilder page = ThemeStore.buildManagerPage();
        if (getContent() != page) {
            addPage(page, (byte) 0);
        }
        repaint();
    }

    /**
     * Makes theme slot the one in use (slot 0 when it fails) and saves it; the icons cached from
     * the old theme go, and the screens paint with the new palette.
     */
    public final void useTheme(int slot) {
        ThemeStore.activeSlot = (byte) slot;
        StringUtil.loadTheme();
        ThemeStore.saveState();
        for (int i = 0; i < ThemeStore.iconData.length; i++) {
            putCache(StringUtil.concat("ext:li:", String.valueOf(i)), null);
        }
        repaint();
    }

    /** Dials or texts; any other address is shared by SMS. */
    public final void launch(String url) {
        String lower = url.toLowerCase();
        if (lower.startsWith("wtai:")) {
            url = StringUtil.concat("tel:", url.substring(url.indexOf(';') + 1));
            lower = "tel:";
        }
        if (lower.startsWith("tel:")) {
            callCount++;
        } else {
            smsCount++;
            if (!lower.startsWith("sms:")) {
                url = StringUtil.concat("sms:?body=", url);
            }
        }
        try {
            client.platformRequest(url);
        } catch (Exception e) {
            showFailure();
        }
    }

    // ---- messages

    /** A notice over the soft keys for three seconds. */
    public final void showMessage(String text) {
        notice = text;
        noticeTime = System.currentTimeMillis();
        repaint();
    }

    public final void showSuccess() {
        showMessage(WebClient.dialogLabels[48]);
    }

    public final void showFailure() {
        showMessage(WebClient.dialogLabels[50]);
    }

    public final void showAlert(String text, Displayable next) {
        StringUtil.showMessage(display, text, next);
    }

    // ---- actions and keys

    /**
     * Runs an action: the key-table and menu actions, the message-prompt commands (-54 close,
     * -55 next) and the menus reporting their id (-125 main, -124 sidebar, 16 shortcut slots).
     */
    public final void dispatch(byte action) {
        Screen s = currentScreen();
        int index = s.menu != null ? s.menu.index : 0;
        PageBuilder p = getContent();
        int n = pages.size();
        switch (action) {
        case -125:
            dispatch(MENU_ACTIONS[index]);
            break;
        case -124:
            showSidebar(index);
            break;
        case -123: {
            editPage.choose(editField, index);
            // a WML option's onpick address opens when it is picked
            String onpick = (String) ((Object[]) editField.list.elementAt(index))[2];
            if (StringUtil.notEmpty(onpick)) {
                openUrl(UrlUtil.resolve(editPage.baseUrl, onpick), 0, 0, null);
            }
            break;
        }
        case 16:
            ShortcutManager.getInstance().assignSelectedNode(index);
            break;
        case 10: {
            // Save on a shortcut's Add (screen kind 10) or Edit (11) form
            int result = ShortcutManager.getInstance().parseEntryForm(p, s.kind - 10);
            if (result < 0) {
                showMessage(WebClient.bookmarkEditLabels[result == -1 ? 5 : 4]);
            } else {
                navigateBack();
                refreshNavi();
            }
            break;
        }
        case 17: {
            // The menu of a focused shortcut: Edit, Delete, Stick or Unstick, then the main menu
            ShortcutManager sm = ShortcutManager.getInstance();
            int slot = ShortcutManager.readSelectedIndex(p);
            if (index > 2) {
                dispatch(MENU_ACTIONS[index - 3]);
                break;
            } else if (index == 0) {
                sm.showEntryForm(slot, 1);
                break;
            } else if (index == 1) {
                sm.deleteEntry(slot);
            } else if (sm.getType(slot) == 1) {
                sm.unstickEntry(slot);
            } else {
                sm.stickEntry(slot);
            }
            sm.save();
            refreshNavi();
            break;
        }
        case -55:
            getSyncManager().showMessages(true);
            break;
        case -54:
        case 12:
            navigateBack();
            break;
        case 1:
            if (sidebarPos(p) >= 0 && sidebarMenu != null) {
                openMenu(sidebarMenu);
            } else {
                showStartPage();
            }
            break;
        case 2: {
            editField = null;
            TextBox box = new TextBox(WebClient.dialogLabels[2], "http://", 1024, TextField.URL);
            box.addCommand(new Command(WebClient.commandLabels[5], Command.OK, 1));
            box.addCommand(new Command(WebClient.commandLabels[1], Command.CANCEL, 1));
            box.setCommandListener(this);
            display.setCurrent(box);
            break;
        }
        case 3: {
            PageBuilder page = PageBuilder.create(0, 4);
            page.setTitleString(WebClient.menuText[59]);
            SyncManager.drawHistory(page);
            addPage(page, (byte) 0);
            break;
        }
        case 4:
            new BookmarkScreen(this, pushList(), 0).openHome();
            break;
        case 11: {
            Vector forward = window().forward;
            if (!forward.isEmpty()) {
                window().pushItem((PageBuilder) forward.lastElement());
                forward.removeElementAt(forward.size() - 1);
                repaint();
            }
            break;
        }
        case 13:
            new BookmarkScreen(this, pushList()).submitForm(0, p == null ? null : p.getTitle(), p == null ? null : p.url);
            break;
        case 14:
            if (p != null && p.url != null && !p.url.startsWith("ext:")) {
                // The new copy takes the page's place in the window.
                s.items.removeElement(p);
                openUrl(p.url, 0, 0, s);
            }
            break;
        case 20:
            createScreen((byte) 0, (byte) 0);
            showStartPage();
            break;
        case 21:
        case 22:
            active = (active + (action == 21 ? 1 : n - 1)) % n;
            repaint();
            break;
        case 23:
            display.setCurrent(new KeyBindingCanvas(display, this));
            break;
        case 24:
            if (n > 1) {
                if (window().loader != null) {
                    window().loader.finish(true);
                }
                pages.removeElementAt(active);
                active = Math.min(active, n - 2);
                repaint();
            }
            break;
        case 44:
            new FileBrowser(this, pushList(), 0, 0).reload(null);
            break;
        case 46:
            // Reset to Default: the settings, the key map and the theme go back to their defaults, saved
            ThemeStore.resetDefaults();
            useTheme(ThemeStore.activeSlot);
            if (p != null && p == ThemeStore.managerPage) {
                showThemes();
            }
            applySettings();
            showSuccess();
            break;
        case 47:
            showThemes();
            break;
        case 48:
            // Complaints: the page is reported to the URL-safety report server
            new TaskThread(2, p).start();
            break;
        case 99:
            client.destroyApp(true);
            client.notifyDestroyed();
            break;
        case 102: {
            int slot = p == null ? -1 : ShortcutManager.readSelectedIndex(p);
            ShortcutManager sm = ShortcutManager.getInstance();
            Menu m = new Menu(MENU_TEXTS.length + 3, slot >= 0 && sm.getUrl(slot) != null ? 17 : -125, this);
            if (m.id == 17) {
                m.addItem(WebClient.menuText[78], (byte) 0, null);
                m.addItem(WebClient.menuText[79], (byte) 1, null);
                // type 1: a pinned shortcut
                m.addItem(WebClient.menuText[sm.getType(slot) == 1 ? 75 : 76], (byte) 2, null);
            }
            for (int i = 0; i < MENU_TEXTS.length; i++) {
                m.addItem(WebClient.menuText[MENU_TEXTS[i]], (byte) i, null);
            }
            openMenu(m);
            break;
        }
        default:
            break;
        }
    }

    /**
     * An open menu, then the screen's handler, take keys first. Otherwise the soft keys run their
     * commands, '#' starts a pair, bound keys run their action, fire opens the focused link, left
     * and right page the view, and the rest move the focus.
     */
    protected void onKeyAction(int key) {
        Screen s = currentScreen();
        PageBuilder p = s.currentItemResolved();
        s.follow();
        if (s.menu != null && s.menu.openState == 1) {
            s.menu.onKey(key);
        } else if (s.handler != null) {
            s.handler.onKey(key, null);
        } else if (key == -6 || key == -7) {
            TaggedCommand c = softCommand(s, key == -6 ? 0 : 1);
            if (c != null) {
                s.performAction(c);
            }
        } else if (key == Canvas.KEY_POUND && !hashPending) {
            hashPending = true;
        } else {
            int action = actionFor(key, hashPending);
            hashPending = false;
            if (action != 0) {
                dispatch((byte) action);
            } else if ((key == Canvas.FIRE || key == Canvas.KEY_NUM5) && p != null) {
                new TaskThread(12, this).start();
            } else if ((key == Canvas.LEFT || key == Canvas.RIGHT) && p != null) {
                p.scrollY += (key == Canvas.LEFT ? -3 : 3) * viewHeight / 4;
                repaint();
            } else {
                s.routeKey(key, null);
            }
        }
    }

    /** A held key runs the action bound to '#' and that key. */
    public final void handleLongPress(int key) {
        int action = isShown() ? actionFor(key, true) : 0;
        if (action != 0) {
            dispatch((byte) action);
        }
    }

    /** Taps on the soft-key bar act as the soft keys (fire in the middle); taps on the tabs switch tabs. */
    protected void onPointerDown(int x, int y) {
        if (y >= screenHeight - bottomHeight) {
            onKeyAction(x < screenWidth / 3 ? -6 : x > screenWidth * 2 / 3 ? -7 : Canvas.FIRE);
        } else if (y >= barHeight && y < barHeight + sidebarHeight && sidebarPos(getContent()) >= 0) {
            showSidebar(x * sidebarItems.size() / screenWidth);
        }
    }

    public final void setSoftKey(byte key, byte command) {
        softKeys[key] = command;
        repaint();
    }

    private TaggedCommand softCommand(Screen s, int key) {
        return softKeys[key] == 1 ? s.getLeftAction() : s.getRightAction();
    }

    /** The soft-key commands in command mode, and the OK/Cancel of the address box. */
    public void commandAction(Command c, Displayable d) {
        if (d == this) {
            onKeyAction(c == shownLeft ? -6 : -7);
            return;
        }
        if (c.getCommandType() == Command.OK && editField != null) {
            editField.value = ((TextBox) d).getString();
            editPage.commit(false, -1);
        } else if (c.getCommandType() == Command.OK) {
            openUrl(((TextBox) d).getString(), 0, 0, null);
        }
        display.setCurrent(this);
    }

    // ---- painting

    protected void onRender(ClipPainter g) {
        if (screenWidth != getWidth() || screenHeight != getHeight()) {
            layout();
        }
        Screen s = currentScreen();
        PageBuilder p = s.currentItemResolved();
        Font f = StringUtil.getFont(defaultFont);
        // pages are drawn on white, in the theme's text colours; the bars in the theme colour
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.translate(0, barHeight);
        int tab = sidebarPos(p);
        for (int i = 0, n = tab < 0 ? 0 : sidebarItems.size(), w = screenWidth / Math.max(n, 1); i < n; i++) {
            Image icon = (Image) ((Object[]) sidebarItems.elementAt(i))[1];
            if (i == tab) {
                paintFrame(g, i * w, 0, w, sidebarHeight);
            }
            if (icon != null) {
                g.drawImage(icon, i * w + (w - icon.getWidth() >> 1), sidebarHeight - icon.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (p != null) {
            p.paint(g);
        }
        if (s.overlay != null && s.overlay.openState == 1) {
            s.overlay.paint(g, viewWidth, viewHeight);
        }
        if (s.menu != null && s.menu.openState == 1) {
            s.menu.paint(g, viewWidth, viewHeight);
        }
        g.translate(0, -barHeight);
        g.setFont(f);
        paintFrame(g, 0, 0, screenWidth, barHeight);
        String title = p == null ? null : p.getTitle();
        if (isBusy()) {
            title = statusBuffer.length() > 0 ? statusBuffer.toString() : WebClient.loadingMessages[14];
        }
        String windows = pages.size() > 1 ? StringUtil.concat3(String.valueOf(active + 1), "/", String.valueOf(pages.size())) : "";
        int ww = f.stringWidth(windows);
        g.setColor(ThemeStore.palette[13]);
        g.drawAligned(StringUtil.nonNull(title), 2, 0, screenWidth - ww - 6, barHeight, 1, 2);
        g.drawAligned(windows, screenWidth - ww - 2, 0, ww, barHeight, 3, 2);
        if (useCommands()) {
            syncCommands(s);
        } else {
            int y = screenHeight - bottomHeight;
            TaggedCommand left = softCommand(s, 0);
            TaggedCommand right = softCommand(s, 1);
            paintFrame(g, 0, y, screenWidth, bottomHeight);
            g.setColor(ThemeStore.palette[13]);
            g.drawAligned(left == null ? "" : left.getLabel(), 2, y, screenWidth / 2 - 2, bottomHeight, 1, 2);
            g.drawAligned(right == null ? "" : right.getLabel(), screenWidth / 2, y, screenWidth / 2 - 2, bottomHeight, 3, 2);
        }
        if (notice != null) {
            char[][] lines = StringUtil.wrapText(notice, screenWidth - 8, f, 3);
            int lh = f.getHeight();
            int h = lines.length * lh + 4;
            int y = screenHeight - bottomHeight - h - 2;
            paintFrame(g, 2, y, screenWidth - 4, h);
            g.setColor(ThemeStore.palette[13]);
            for (int i = 0; i < lines.length; i++) {
                g.drawChars(lines[i], 0, lines[i].length, 4, y + 2 + i * lh);
            }
        }
    }

    /** The bar and button frame: theme colour with a rounded border. */
    public final void paintFrame(ClipPainter g, int x, int y, int w, int h) {
        g.setColor(themeColor);
        g.fillRect(x, y, w, h);
        g.setColor(ThemeStore.palette[13]);
        g.drawFrame(x, y, w, h, 1, true);
    }

    private void syncCommands(Screen s) {
        Command left = softCommand(s, 0);
        Command right = softCommand(s, 1);
        if (left != shownLeft || right != shownRight) {
            if (shownLeft != null) {
                removeCommand(shownLeft);
            }
            if (shownRight != null) {
                removeCommand(shownRight);
            }
            if (left != null) {
                addCommand(left);
            }
            if (right != null) {
                addCommand(right);
            }
            shownLeft = left;
            shownRight = right;
        }
    }
}
