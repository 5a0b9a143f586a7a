package app.browser;

/**
 * Base of the list handlers (BookmarkScreen, FileBrowser) that show their pages on a Screen and
 * take its soft keys, keys and menu actions.
 */
public abstract class BaseScreen {
    BrowserContext controller;
    /** Null for a handler embedded in a page (BookmarkScreen mode 4), which uses localCard. */
    Screen screen;
    TaggedCommand leftCmd, rightCmd;
    /** The context menu; Screen.setActions makes it the screen's overlay. */
    Menu localMenu;
    PageBuilder localCard;
    String currentPath;
    short currentId = -1;
    int focusHash;
    /** Scroll offset to restore, -1 for none. */
    int pendingFocus = -1;

    BaseScreen(BrowserContext controller, Screen screen) {
        this.controller = controller;
        this.screen = screen;
        if (screen != null) {
            screen.handler = this;
        }
    }

    /**
     * Shows the soft keys on this handler's screen, or on the current one when embedded, and makes
     * this handler receive that screen's menu actions.
     */
    public void setSoftKeys(TaggedCommand left, TaggedCommand right) {
        Screen s = screen != null ? screen : controller.currentScreen();
        if (s != null) {
            s.handler = this;
            s.setActions(left, right);
        }
    }

    /** Embeds the handler in page and opens its content there. */
    public final void attach(PageBuilder page) {
        localCard = page;
        reload(page);
    }

    /** Fills page with the handler's current list. */
    public abstract void reload(PageBuilder page);

    /** A soft-key command. */
    public abstract void handleCommand(TaggedCommand cmd);

    /** A key; what the handler leaves goes to screen.routeKey. */
    public abstract void onKey(int key, int[] param);

    /** A menu action, with the data of a confirmation from Screen.openMenu. */
    public abstract void handleAction(byte action, Object data);
}
