package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A window of the browser: a stack of pages, the soft-key commands, the handler's context menu
 * (overlay) and the screen's own menu, and the loader of the page being fetched.
 */
public final class Screen {
    /**
     * Offset of the payload index in an item record made by addOption. A record is the type byte,
     * the packed x/y at 1 (set by layout), the packed width/height at 5 and the index at 9.
     */
    public static final int marker = 9;

    BrowserContext controller;
    /** 0 is a browsing window; 10, 11 and 12 are the shortcut forms and the message prompt. */
    byte kind;
    Vector items = new Vector();
    /** The pages Back left, the last one next for Forward. */
    Vector forward = new Vector();
    /** The left and right soft-key commands, in that order. */
    Vector commands = new Vector();
    Menu overlay;
    Menu menu;
    CacheFetcher loader;
    /** The screen this one was opened from; a picker writes its result there. */
    Screen parent;
    /** Receives menu actions; set by the BaseScreen whose soft keys this screen shows. */
    BaseScreen handler;
    /** 0 when idle; the loader sets other values while it fetches. */
    int state;
    /** The confirmation opened by openMenu, its action and data. */
    Menu confirm;
    private byte pendingAction;
    private Object pendingData;
    private boolean confirmed;

    public Screen(BrowserContext controller, byte kind) {
        this.controller = controller;
        this.kind = kind;
    }

    /**
     * Adds a custom item of the given type and size to the card's current node. The payload goes
     * to card.forms and its index into the record at marker.
     */
    public static void addOption(PageBuilder card, int type, int width, int height, Object payload) {
        byte[] record = new byte[marker + 4];
        record[0] = (byte) type;
        StringUtil.putInt(record, 5, width << 16 | height & 0xFFFF);
        StringUtil.putInt(record, marker, card.forms.size());
        card.forms.addElement(payload);
        Chunk node = card.treeCursor;
        if (node.items == null || node.count == node.items.length) {
            Object[] grown = new Object[node.count + 8];
            if (node.items != null) {
                System.arraycopy(node.items, 0, grown, 0, node.count);
            }
            node.items = grown;
        }
        node.items[node.count++] = record;
    }

    /**
     * The search input: the same input item as the url box (type 52), five eighths wide so the
     * search button that follows (type 61, three eighths) fits on the row.
     */
    public static void addInput(PageBuilder card) {
        addOption(card, 52, BrowserContext.viewWidth * 5 >> 3, StringUtil.lineHeight(card.font) + 8, null);
    }

    /** Shows the card on the current screen, pushing it unless it is already on top. */
    public static void show(PageBuilder card) {
        show(null, card);
    }

    /** Shows the card on s, a loader's window, or on the current screen when s is null. */
    public static void show(Screen s, PageBuilder card) {
        if (s == null) {
            s = BrowserContext.current().currentScreen();
        }
        if (s.currentItemResolved() != card) {
            s.pushItem(card);
        }
        s.requestRepaint();
    }

    /**
     * Opens a list of {label, unused, int[]{selected}} entries as the current screen's menu. The
     * choice is reported as id to the browser, which reads the menu's index.
     */
    public static void showMenu(Vector entries, int id) {
        Screen s = BrowserContext.current().currentScreen();
        Menu m = new Menu(entries.size(), id, s.controller);
        int selected = 0;
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            m.addItem((String) entry[0], (byte) i, null);
            if (((int[]) entry[2])[0] == 1) {
                selected = i;
            }
        }
        s.menu = m;
        m.attach(s);
        m.index = selected;
        s.requestRepaint();
    }

    public final void pushItem(PageBuilder card) {
        items.addElement(card);
        follow();
    }

    public final void popItems() {
        items.removeAllElements();
    }

    public final PageBuilder currentItemResolved() {
        return items.isEmpty() ? null : (PageBuilder) items.lastElement();
    }

    /**
     * A window's handler is the list its page embeds (PageBuilder.notifier, the start page's
     * bookmark manager): it takes the keys and soft keys while that page shows, other pages get the
     * window's commands back.
     */
    final void follow() {
        PageBuilder p = currentItemResolved();
        BaseScreen h = p != null && p.notifier instanceof BaseScreen ? (BaseScreen) p.notifier : null;
        if (kind == 0 && h != handler) {
            handler = h;
            setActions(h != null ? h.leftCmd : controller.menuAction, h != null ? controller.emptyAction : controller.backAction);
        }
    }

    /** Also takes the handler's context menu as the overlay that the left soft key opens. */
    public final void setActions(TaggedCommand left, TaggedCommand right) {
        commands.removeAllElements();
        commands.addElement(left);
        commands.addElement(right);
        if (handler != null) {
            overlay = handler.localMenu;
        }
        requestRepaint();
    }

    public final TaggedCommand getLeftAction() {
        return commands.size() > 0 ? (TaggedCommand) commands.elementAt(0) : null;
    }

    public final TaggedCommand getRightAction() {
        return commands.size() > 1 ? (TaggedCommand) commands.elementAt(1) : null;
    }

    public final void requestRepaint() {
        if (controller.currentScreen() == this) {
            controller.requestRepaint();
        }
    }

    public final void setState(int state) {
        this.state = state;
        requestRepaint();
    }

    public final boolean isBusy() {
        return state != 0;
    }

    /**
     * -1 goes back one page. Any other id is a menu action for the handler; the open confirmation
     * of openMenu passes its action back with the data given to openMenu.
     */
    public final void executeCommand(byte cmd) {
        if (cmd == -1) {
            if (items.size() > 1) {
                items.removeElementAt(items.size() - 1);
            }
            follow();
            requestRepaint();
            return;
        }
        // Menus report before they close, so an open confirmation is the one reporting.
        confirmed = confirm != null && confirm.openState == 1 && cmd == pendingAction;
        Object data = confirmed ? pendingData : null;
        if (confirmed) {
            menu = confirm = null;
            pendingData = null;
        }
        handler.handleAction(cmd, data);
        confirmed = false;
    }

    /**
     * Asks to confirm action: returns true after opening an OK menu, so the caller waits. When OK
     * brings the action back, the caller's second call returns false and the caller goes ahead.
     * Closing the menu instead cancels.
     */
    public final boolean openMenu(byte id, byte action, Object data) {
        if (confirmed) {
            confirmed = false;
            return false;
        }
        pendingAction = action;
        pendingData = data;
        menu = confirm = new Menu(1, id, controller);
        if (id == -120) {
            // The bookmark list's question: delete one, delete all, delete a folder, or replace.
            controller.showMessage(WebClient.bookmarkLabels[action == 12 ? 25 : action == 4 ? 28 : action == 16 ? 38 : 32]);
        }
        menu.addItem(WebClient.commandLabels[5], action, null);
        menu.attach(this);
        requestRepaint();
        return true;
    }

    /** Opens the screen's own menu, if it has one. */
    public final void showMenu() {
        if (menu != null) {
            menu.attach(this);
            requestRepaint();
        }
    }

    /** Opens m as this screen's menu for the card's focused item; x and y are not used. */
    public final void openItem(PageBuilder card, int x, int y, Menu m) {
        menu = m;
        m.attach(this);
    }

    /**
     * A command the handler did not take: a target URL opens, -1 goes back, others go to the browser.
     * A message prompt's link (-53, or -52 on its own key) closes the prompt, as Close does, and
     * opens in the window.
     */
    public final void performAction(TaggedCommand cmd) {
        if (cmd.priority == -53 || cmd.priority == -52) {
            controller.navigateBack();
            controller.openUrl(cmd.target, 1, 0, null);
        } else if (cmd.target != null) {
            controller.openUrl(cmd.target, 1, 0, this);
        } else if (cmd.priority == -1) {
            executeCommand((byte) -1);
        } else {
            controller.dispatch((byte) cmd.priority);
        }
    }

    /**
     * Keys the handler left: up (1, '2') and down (6, '8') move the focus, or scroll, through the
     * page; select (8, '5') edits the focused control or follows the link, as in a window.
     */
    public final void routeKey(int key, int[] param) {
        int step = key == Canvas.UP || key == Canvas.KEY_NUM2 ? -1 : key == Canvas.DOWN || key == Canvas.KEY_NUM8 ? 1 : 0;
        PageBuilder card = currentItemResolved();
        if (step != 0 && card != null) {
            card.moveFocus(step);
            requestRepaint();
        } else if ((key == Canvas.FIRE || key == Canvas.KEY_NUM5) && card != null) {
            new TaskThread(12, controller).start();
        }
    }

    /** Writes text into the focused field of the current page, e.g. a picker's result. */
    public final void setText(String text) {
        PageBuilder card = currentItemResolved();
        if (card != null) {
            card.setFocusedValue(text.toCharArray());
            requestRepaint();
        }
    }

    public final void showStrictPrompt(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                text.append('\n');
            }
            text.append(lines[i]);
        }
        controller.showMessage(text.toString());
    }

    public final void paintBackground(ClipPainter p, int x, int y, int width, int height) {
        p.setColor(BrowserContext.themeColor);
        p.fillRect(x, y, width, height);
    }
}
