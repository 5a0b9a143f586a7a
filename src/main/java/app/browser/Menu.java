package app.browser;

import javax.microedition.lcdui.Canvas;

/**
 * A pop-up menu: a tree of Node items (label, action in kind, sub-items in children/count, own
 * position in minX). Opened on a Screen, it takes keys while openState is 1. A chosen leaf's
 * action goes to the screen's handler when the menu is the screen's confirmation or carries the
 * id of the handler's context menu; any other menu (sidebar, lists) reports its id to the owner,
 * which reads index.
 */
public final class Menu {
    /** Initial size, and growth step, of each level's item array. */
    private final int capacity;
    /** -120 bookmarks, -121 files, -124 sidebar, 16 shortcut slots. */
    final byte id;
    private final BrowserContext owner;
    private final Node root = new Node();
    private Node level;
    int index;
    /** 1 while open. */
    byte openState;
    private Screen screen;

    public Menu(int capacity, int id, BrowserContext owner) {
        this.capacity = capacity;
        this.id = (byte) id;
        this.owner = owner;
        level = root;
    }

    /** Adds an item under parent, or at the top level when parent is null. */
    public final Node addItem(String label, byte action, Node parent) {
        Node item = new Node();
        item.label = label;
        item.kind = action;
        Node p = parent != null ? parent : root;
        item.parent = p;
        if (p.children == null || p.count == p.children.length) {
            Object[] grown = new Object[p.count + capacity];
            if (p.children != null) {
                System.arraycopy(p.children, 0, grown, 0, p.count);
            }
            p.children = grown;
        }
        item.minX = (short) p.count;
        p.children[p.count++] = item;
        return item;
    }

    /** Opens the menu at its top level on s. */
    public final void attach(Screen s) {
        screen = s;
        level = root;
        index = 0;
        openState = 1;
    }

    public final void close() {
        openState = 0;
    }

    /**
     * Up/'2' and down/'8' move with wrap-around. Select, '5' or the left soft key enter a sub-menu
     * or choose the item; right/'6' only enter. Left/'4', the right soft key or clear go up one
     * level and close at the top.
     */
    public final void onKey(int key) {
        int n = level.count;
        Node item = n > 0 ? (Node) level.children[index] : null;
        if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
            if (n > 0) {
                index = (index + n - 1) % n;
            }
        } else if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            if (n > 0) {
                index = (index + 1) % n;
            }
        } else if (key == Canvas.LEFT || key == Canvas.KEY_NUM4 || key == -7 || key == -8) {
            if (level == root) {
                close();
            } else {
                index = level.minX;
                level = level.parent;
            }
        } else if (item != null && (key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == -6 || key == Canvas.RIGHT || key == Canvas.KEY_NUM6)) {
            if (item.count > 0) {
                level = item;
                index = 0;
            } else if (key != Canvas.RIGHT && key != Canvas.KEY_NUM6) {
                // Reported while still open, so the screen can tell its confirmation apart.
                BaseScreen h = screen.handler;
                if (this == screen.confirm || h != null && h.localMenu != null && h.localMenu.id == id) {
                    screen.executeCommand(item.kind);
                } else {
                    owner.dispatch(id);
                }
                close();
            }
        }
        owner.requestRepaint();
    }

    /**
     * Draws the open level as a box at the bottom left of a w x h view, the chosen item
     * highlighted; a label of an item with sub-items ends in ">".
     */
    public final void paint(ClipPainter g, int w, int h) {
        javax.microedition.lcdui.Font f = StringUtil.getFont(BrowserContext.defaultFont);
        int rowHeight = f.getHeight() + 4;
        int n = level.count;
        int boxWidth = w * 3 / 4;
        int boxHeight = Math.min(n * rowHeight, h) + 2;
        int top = h - boxHeight;
        int first = Math.max(0, index - (boxHeight - 2) / rowHeight + 1);
        g.setFont(f);
        owner.paintFrame(g, 0, top, boxWidth, boxHeight);
        for (int i = first, y = top + 1; i < n && y + rowHeight <= h; i++, y += rowHeight) {
            Node item = (Node) level.children[i];
            g.setColor(ThemeStore.palette[13]);
            if (i == index) {
                g.fillRect(1, y, boxWidth - 2, rowHeight);
                g.setColor(BrowserContext.themeColor);
            }
            g.drawAligned(item.count > 0 ? StringUtil.concat(item.label, " >") : item.label, 4, y, boxWidth - 8, rowHeight, 1, 2);
        }
    }
}
