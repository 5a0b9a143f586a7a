package app.browser;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page document. Builder calls append item records (byte[]) and blocks (Chunk) at treeCursor;
 * layout flows them into lines for the page width with the StringUtil fonts, and paint draws the
 * visible part of the frame through a ClipPainter. The page also keeps the focus
 * (currentNode/currentIndex), the scroll offset, title and URLs, and in forms the link and form
 * records, the form controls and the payloads of custom rows, all referred to by index.
 */
public final class PageBuilder {
    /** addImage flags: middle of its line, kept in the text flow, centred on a line of its own. */
    public static final int IMAGE_CENTER = 2;
    public static final int IMAGE_INLINE = 4;
    public static final int alignCenter = 8;
    /** Chunk flag of a table whose cells share each row equally. */
    public static final int NET_MODE = 0x100;

    // Item record types. Built-in ones stay below 52; custom rows (Screen.addOption) keep theirs.
    static final int T_TEXT = 1, T_IMAGE = 2, T_BREAK = 3, T_LINK_TEXT = 4, T_LINK_IMAGE = 5,
            T_FIELD = 6, T_FILE = 7, T_RULE = 8, T_CHECK = 9, T_GAP = 10, T_BLOCK = 11, T_TABLE = 12,
            T_RADIO = 13, T_SELECT = 14, T_ROW = 15, T_CELL = 16, T_BUTTON = 17, T_IMAGE_INPUT = 24;
    // Bit t set: items of type t take the focus (linked text and images, controls, and the custom
    // rows 52 to 63 but 58).
    private static final long FOCUSABLE = -292733974956842256L;
    // Record layout: type at 0, packed x/y at 1 and width/height at 5 (Chunk.getFirst/getSecond),
    // the forms index or image id at 9 (Screen.marker). Built-in records go on with font, colour,
    // background, flags, link, setOffset shift and requested size, then text as UTF-16 from HDR.
    private static final int REF = 9, FONT = 13, COLOR = 14, BG = 18, FLAGS = 22, LINK = 23, SHIFT = 27,
            REQ = 31, HDR = 35;
    private static final int STRIKE = 1;
    private static final int K_LINK = 0, K_HIDDEN = -1;
    private static final int GREY = 0x808080, LINK_COLOR = 0x0033CC;

    public String url;
    /** The base links resolve against, and the base image keys are made relative to. */
    public String parsedUrl, baseUrl;
    public byte font;
    /** Layout width: the frame width less sideMargin on each side. */
    public int width;
    public int sideMargin = 2;
    /** Top of the frame. */
    public int top;
    public int scrollY, scrollDy;
    public Chunk treeCursor, currentNode;
    public int currentIndex = -1, lastIndex = -1;
    public Vector forms = new Vector();
    /** Photo data of camera file inputs, by record id. */
    public Vector photos;
    /** Kind and flag words of the page for the window showing it; commit sets state bit 32. */
    public int mode, state, stateFlags, printFlags, layoutFlags;
    /** The handler of the page's custom rows. */
    public Object notifier;
    /** Item alignIndex of alignAnchor sits at the top (1), middle (2) or bottom (0, 3) of its line. */
    public Chunk alignAnchor;
    public int alignIndex, alignMode;
    /** A WML card's event tasks (WmlTask) and its timer in seconds, -1 for none. */
    public Vector tasks;
    public long timeout = -1L;

    private String title;
    private Chunk root;
    private int left, frameWidth, frameHeight;
    private boolean visible = true, enabled = true, scrollable;
    private int lockBits;
    // Attributes for the next item or block, by setAttribute key; [28] is the mask of keys set.
    private final int[] pending = new int[29];
    private int shiftX, shiftY;
    // forms index of the open link, 0 for none
    private int link;
    private byte[] lastLink;
    private Field openSelect;
    // {key, alt, Image or image data}
    private final Vector images = new Vector();
    /** Named anchors (addAnchor): name to {Chunk, Integer index} of the next item. */
    final Hashtable anchors = new Hashtable();

    // Layout: fragments (a chunk's box, an item, or one line of a text) with x, y, width, height,
    // text start and end, and nesting depth.
    private boolean dirty;
    private int laidItems, fragCount, contentHeight, usedWidth, lastFrag;
    private Object[] fragObj = new Object[64];
    private char[][] fragText = new char[64][];
    private int[] frag = new int[64 * 7];
    private byte[] anchorRec;

    public static PageBuilder create() {
        PageBuilder page = new PageBuilder();
        page.font = BrowserContext.defaultFont;
        page.setBounds(0, 0, BrowserContext.screenWidth, BrowserContext.viewHeight);
        page.clear();
        return page;
    }

    public static PageBuilder create(int mode, int layoutFlags) {
        PageBuilder page = create();
        page.mode = mode;
        page.layoutFlags = layoutFlags;
        return page;
    }

    /** The record of item index of node (a child block's own record), or null out of range. */
    public static byte[] nodeBytes(Chunk node, int index) {
        if (node == null || index < 0 || index >= node.count) {
            return null;
        }
        Object item = node.items[index];
        return item instanceof Chunk ? ((Chunk) item).data : (byte[]) item;
    }

    /** Four sides, left, top, right and bottom, a byte each: margin 9, padding 10, border 11 and 13. */
    public static int packBox(int left, int top, int right, int bottom) {
        return (left & 0xFF) << 24 | (top & 0xFF) << 16 | (right & 0xFF) << 8 | bottom & 0xFF;
    }

    private static int side(int box, int i) {
        return box >> 24 - (i << 3) & 0xFF;
    }

    private static boolean has(int[] style, int key) {
        return style != null && (style[28] >> key & 1) != 0;
    }

    // ---- page state

    /** Drops the content, controls, images and focus; title, URLs and frame stay. */
    public synchronized void clear() {
        treeCursor = root = new Chunk(T_BLOCK, null);
        currentNode = alignAnchor = null;
        currentIndex = lastIndex = -1;
        setForm(true);
        images.removeAllElements();
        anchors.clear();
        pending[28] = shiftX = shiftY = link = 0;
        lastLink = null;
        openSelect = null;
        dirty = true;
    }

    public synchronized void reset() {
        clear();
        title = url = parsedUrl = baseUrl = null;
        scrollY = scrollDy = state = 0;
    }

    /** A new form table holding form 0, the form of controls outside any form; false leaves it empty. */
    public synchronized void setForm(boolean on) {
        forms.removeAllElements();
        if (on) {
            forms.addElement(new Field());
        }
    }

    public void setUrl(String url) {
        this.url = parsedUrl = baseUrl = url;
    }

    public void setTitleString(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** A disabled page takes no focus. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A scrollable page taller than its frame draws a scroll bar. */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setStateBit(int bit) {
        stateFlags |= 1 << bit;
    }

    public void setBounds(int x, int y, int w, int h) {
        setPosition(x, y);
        setSize(w, h);
    }

    public void setPosition(int x, int y) {
        left = x;
        top = y;
    }

    public synchronized void setSize(int w, int h) {
        frameWidth = w;
        frameHeight = h;
        width = w - (sideMargin << 1);
        dirty = true;
    }

    /** While any bit is locked the page is not painted. */
    public synchronized void lock(int bits) {
        lockBits |= bits;
    }

    public synchronized void unlock(int bits) {
        lockBits &= ~bits;
        dirty = true;
    }

    /**
     * Marks the content changed and lays it out at once when now is set. Focus 0 or more focuses
     * the first focusable item from that index of the top block on; -1 keeps the focus, or takes
     * the first focusable item when there is none.
     */
    public synchronized void commit(boolean now, int focus) {
        dirty = true;
        if (now) {
            layout();
        }
        if (focus >= 0 || currentNode == null) {
            select(root, focus, 0);
        }
        state |= 32;
    }

    // ---- building

    /**
     * Keys: 0 strike, 1 font, 2 text colour, 3 background colour, 4 background image id, 5 width,
     * 8 alignment (4 centre, 2 right), 9 margin, 10 padding, 11 border widths, 13 border sides,
     * 16 to 19 border colours (left, top, right, bottom), 25 indent. The next item takes 0 to 3,
     * the next block all of them.
     */
    public void setAttribute(int key, int value) {
        if (key >= 0 && key < 28) {
            pending[key] = value;
            pending[28] |= 1 << key;
        }
    }

    /** Moves the next item by dx, dy from its place in the line. */
    public void setOffset(int dx, int dy) {
        shiftX = dx;
        shiftY = dy;
    }

    /** Goes back to the top block, closing any open block, link and select. */
    public synchronized void beginBody() {
        treeCursor = root;
        link = 0;
        openSelect = null;
    }

    public synchronized void endDocument() {
        beginBody();
        dirty = true;
    }

    public void beginBlock() {
        open(T_BLOCK, 0);
    }

    /** A table; a border above 0 frames each cell with lines that wide. */
    public void beginTable(int border) {
        open(T_TABLE, border & 0xFF);
    }

    public void beginRow() {
        open(T_ROW, 0);
    }

    /** A block laid out in the line, as narrow as its content unless it is the row's last cell. */
    public void beginCell() {
        open(T_CELL, 0);
    }

    public synchronized void closeNode() {
        if (treeCursor.parent != null) {
            treeCursor = treeCursor.parent;
        }
        dirty = true;
    }

    private synchronized void open(int type, int flags) {
        Chunk c = new Chunk(type, treeCursor);
        if (pending[28] != 0) {
            c.style = new int[29];
            System.arraycopy(pending, 0, c.style, 0, 29);
            pending[28] = 0;
        }
        c.flags = flags;
        treeCursor.add(c);
        treeCursor = c;
        dirty = true;
    }

    public void appendChars(char[] text) {
        if (text != null && text.length > 0) {
            add(link != 0 ? T_LINK_TEXT : T_TEXT, -1, 0, 0, 0, text);
        }
    }

    /** UTF-8 text. */
    public void appendBytes(byte[] text) {
        String s = StringUtil.decodeBytes(text);
        if (s != null) {
            appendChars(s.toCharArray());
        }
    }

    public void newLine() {
        add(T_BREAK, -1, 0, 0, 0, null);
    }

    /** A horizontal rule across the block. */
    public void addLineNode() {
        add(T_RULE, -1, 0, 5, 0, null);
    }

    public void addGap() {
        add(T_GAP, -1, 4, 0, 0, null);
    }

    /** Records a named anchor (id or name) at the current position. */
    public synchronized void addAnchor(String name) {
        if (StringUtil.isNotEmpty(name)) {
            anchors.put(name, new Object[]{treeCursor, new Integer(treeCursor.count)});
        }
    }

    /** Items added until endLink belong to a new link to href. */
    public synchronized void beginLink(String href, String confirm) {
        link = newLink(href, 0, 0, null, confirm);
        lastLink = StringUtil.toBytes(href);
    }

    public void endLink() {
        link = 0;
    }

    /** The URL of the link begun last, as bytes. */
    public byte[] lastLink() {
        return lastLink;
    }

    /** A link or form that controls and buttons refer to by the returned index. */
    public int addLink(byte[] href, byte method, byte enc, byte[] charset, byte[] confirm) {
        return newLink(StringUtil.decodeBytes(href), method, enc, StringUtil.decodeBytes(charset),
                StringUtil.decodeBytes(confirm));
    }

    private synchronized int newLink(String href, int method, int enc, String charset, String confirm) {
        Field f = new Field();
        f.value = href;
        f.method = method;
        f.enc = enc;
        f.extra = charset;
        f.id = confirm;
        forms.addElement(f);
        return forms.size() - 1;
    }

    /** A variable the link sets when it is followed. */
    public synchronized void addVariable(int link, byte[] name, byte[] value) {
        Field f = entry(link);
        if (f != null && f.kind == K_LINK) {
            if (f.list == null) {
                f.list = new Vector();
            }
            f.list.addElement(new String[]{StringUtil.decodeBytes(name), StringUtil.decodeBytes(value)});
        }
    }

    public synchronized void setAction(byte[] href, byte method, byte[] charset, int link) {
        Field f = entry(link);
        if (f != null && f.kind == K_LINK) {
            f.value = StringUtil.decodeBytes(href);
            f.method = method;
            f.extra = StringUtil.decodeBytes(charset);
        }
    }

    Field entry(int index) {
        Object o = index >= 0 && index < forms.size() ? forms.elementAt(index) : null;
        return o instanceof Field ? (Field) o : null;
    }

    /**
     * An image from key (an "ext:li:<n>" key is theme icon n) or from data; width or height 0
     * takes the image's own. flags are IMAGE_INLINE, IMAGE_CENTER and alignCenter. Returns the
     * image id the loader fetches for.
     */
    public int addImage(byte[] key, byte[] alt, byte[] data, int w, int h, int flags) {
        int id = addImageSlot(key, alt);
        ((Object[]) images.elementAt(id))[2] = data;
        add(link != 0 ? T_LINK_IMAGE : T_IMAGE, id, w, h, flags, null);
        return id;
    }

    /** An image not placed in the flow, such as a block background (attribute 4). */
    public synchronized int addImageSlot(byte[] key, byte[] alt) {
        images.addElement(new Object[]{key, alt, null});
        return images.size() - 1;
    }

    /** A text input; rows above 1 or mode 2 make it multi-line, input type 3 hides the text. */
    public void addField(int form, String name, String id, String value, int font, int rows, int maxLength,
            int size, int mode, int inputType, boolean disabled) {
        setAttribute(1, font);
        Field f = field(T_FIELD, form, name, id, value, disabled);
        f.rows = Math.max(rows, 1);
        f.limit = maxLength;
        f.size = size;
        f.type = inputType;
        f.multiple = mode == 2 || rows > 1;
        register(f, 0, 0);
    }

    /** A hidden field. */
    public void addField(int form, String name, String id, String value) {
        register(field(K_HIDDEN, form, name, id, value, false), 0, 0);
    }

    /** Options follow through addOption until endSelect. */
    public void beginSelect(int form, String name, int font, boolean multiple) {
        setAttribute(1, font);
        Field f = field(T_SELECT, form, name, null, null, false);
        f.multiple = multiple;
        f.list = new Vector();
        register(f, 0, 0);
        openSelect = f;
    }

    public synchronized void addOption(int form, byte[] text, byte[] value, byte[] onpick, boolean selected) {
        Field s = openSelect;
        if (s == null) {
            return;
        }
        if (selected && !s.multiple) {
            unselect(s);
        }
        s.list.addElement(new Object[]{StringUtil.decodeBytes(text), StringUtil.decodeBytes(value),
                StringUtil.decodeBytes(onpick), new Boolean(selected)});
        dirty = true;
    }

    /** Ends the open select; a single select with nothing selected takes its first option. */
    public synchronized void endSelect(int form) {
        Field s = openSelect;
        if (s != null && !s.multiple && s.list.size() > 0 && selection(s).length() == 0) {
            ((Object[]) s.list.elementAt(0))[3] = new Boolean(true);
        }
        openSelect = null;
        dirty = true;
    }

    public boolean isSelectTag() {
        return openSelect != null;
    }

    public void addCheckbox(int form, byte[] name, byte[] id, byte[] value, int w, int h, boolean checked,
            boolean disabled, boolean unused1, boolean unused2) {
        choice(T_CHECK, form, name, id, value, w, h, checked, disabled);
    }

    public void addRadio(int form, byte[] name, byte[] id, byte[] value, int w, int h, boolean checked,
            boolean disabled, boolean unused1, boolean unused2) {
        choice(T_RADIO, form, name, id, value, w, h, checked, disabled);
    }

    private synchronized void choice(int kind, int form, byte[] name, byte[] id, byte[] value, int w, int h,
            boolean checked, boolean disabled) {
        Field f = field(kind, form, StringUtil.decodeBytes(name), StringUtil.decodeBytes(id),
                StringUtil.decodeBytes(value), disabled);
        if (checked) {
            check(f, true);
        }
        register(f, w, h);
    }

    /** Type 1 submits, 2 resets. Width or height 0 sizes the button to its label. */
    public void addButton(int form, int w, int h, String name, String id, String value, int type, boolean disabled) {
        if (w <= 0 || h <= 0) {
            w = StringUtil.stringWidth(pendingFont(), value) + 10;
            h = StringUtil.fontHeight(pendingFont()) + 6;
        }
        Field f = field(T_BUTTON, form, name, id, value, disabled);
        f.type = type;
        register(f, w, h);
    }

    public void addFileInput(int form, String name, String id, String value, String accept, int maxLength,
            int font, int fileType, boolean disabled) {
        setAttribute(1, font);
        Field f = field(T_FILE, form, name, id, value, disabled);
        f.extra = accept;
        f.limit = maxLength;
        f.type = fileType;
        register(f, 0, 0);
    }

    /** A submitting image; returns its image id. */
    public int addImageInput(int form, byte[] name, byte[] id, byte[] src, byte[] alt, int w, int h,
            boolean disabled) {
        Field f = field(T_IMAGE_INPUT, form, StringUtil.decodeBytes(name), StringUtil.decodeBytes(id), null, disabled);
        f.limit = addImageSlot(src, alt);
        register(f, w, h);
        return f.limit;
    }

    private static Field field(int kind, int form, String name, String id, String value, boolean disabled) {
        Field f = new Field();
        f.kind = kind;
        f.form = form;
        f.name = name;
        f.id = id;
        f.value = value;
        f.disabled = disabled;
        return f;
    }

    private synchronized void register(Field f, int w, int h) {
        forms.addElement(f);
        if (f.kind != K_HIDDEN) {
            add(f.kind, forms.size() - 1, w, h, 0, null);
        }
    }

    private int pendingFont() {
        return has(pending, 1) ? pending[1] : font;
    }

    private synchronized void add(int type, int ref, int w, int h, int flags, char[] text) {
        byte[] r = new byte[HDR + (text == null ? 0 : text.length << 1)];
        r[0] = (byte) type;
        StringUtil.putInt(r, 5, w << 16 | h & 0xFFFF);
        StringUtil.putInt(r, REQ, w << 16 | h & 0xFFFF);
        StringUtil.putInt(r, REF, ref);
        r[FONT] = (byte) pendingFont();
        StringUtil.putInt(r, COLOR, has(pending, 2) ? pending[2] : -1);
        StringUtil.putInt(r, BG, has(pending, 3) ? pending[3] : -1);
        r[FLAGS] = (byte) (flags | (has(pending, 0) ? STRIKE : 0));
        StringUtil.putInt(r, LINK, link);
        StringUtil.putInt(r, SHIFT, shiftX << 16 | shiftY & 0xFFFF);
        for (int i = 0; text != null && i < text.length; i++) {
            r[HDR + (i << 1)] = (byte) (text[i] >> 8);
            r[HDR + (i << 1) + 1] = (byte) text[i];
        }
        pending[28] = shiftX = shiftY = 0;
        treeCursor.add(r);
        dirty = true;
    }

    // A record written here, not a custom row of Screen.addOption.
    private static boolean own(byte[] r) {
        return r != null && r.length >= HDR && (r[0] & 0xFF) < 52;
    }

    private static boolean focusable(byte[] r) {
        return r != null && (r[0] & 0xFF) < 64 && (FOCUSABLE >>> (r[0] & 0xFF) & 1) != 0;
    }

    private static char[] chars(byte[] r) {
        char[] text = new char[r.length - HDR >> 1];
        for (int i = 0; i < text.length; i++) {
            text[i] = (char) ((r[HDR + (i << 1)] & 0xFF) << 8 | r[HDR + (i << 1) + 1] & 0xFF);
        }
        return text;
    }

    // ---- focus and form values

    /**
     * The next item after nodes[0]/indexes[0] (from it on when dir is 0, backwards when dir is
     * negative) in document order whose type has its bit set in mask; an index out of range starts
     * at that end of the node. The position found is stored back.
     */
    public synchronized byte[] fetch(long mask, Chunk[] nodes, int[] indexes, int dir) {
        Chunk c = nodes[0];
        if (c == null) {
            return null;
        }
        int step = dir < 0 ? -1 : 1;
        int i = indexes[0];
        if (i < 0 || i >= c.count) {
            i = step < 0 ? c.count : -1;
        } else if (dir == 0) {
            i--;
        }
        while (true) {
            i += step;
            if (i < 0 || i >= c.count) {
                Chunk p = c.parent;
                if (p == null) {
                    return null;
                }
                for (i = 0; p.items[i] != c; i++) {
                }
                c = p;
            } else if (c.items[i] instanceof Chunk) {
                c = (Chunk) c.items[i];
                i = step < 0 ? c.count : -1;
            } else {
                byte[] r = (byte[]) c.items[i];
                int type = r == null ? 64 : r[0] & 0xFF;
                if (type < 64 && (mask >>> type & 1) != 0) {
                    nodes[0] = c;
                    indexes[0] = i;
                    return r;
                }
            }
        }
    }

    /** Focuses the first focusable item from node/index on (see fetch; null is the whole page) and scrolls it into view. */
    public synchronized void select(Chunk node, int index, int dir) {
        Chunk[] nodes = {node == null ? root : node};
        int[] indexes = {index};
        if (!enabled || fetch(FOCUSABLE, nodes, indexes, dir) == null) {
            return;
        }
        lastIndex = currentIndex;
        currentNode = nodes[0];
        currentIndex = indexes[0];
        if (dirty) {
            layout();
        }
        byte[] r = nodeBytes(currentNode, currentIndex);
        int y = Chunk.getSecond(r, 1);
        int h = Chunk.getSecond(r, 5);
        if (y + h > scrollY + frameHeight) {
            scrollY = y + h - frameHeight;
        }
        if (y < scrollY) {
            scrollY = y;
        }
        scrollDy = scrollY;
    }

    /**
     * Up (dir -1) or down (1): focuses the next focusable item that way, passing the other parts
     * of the focused link and items out of view behind, when it is in view or within half a frame
     * of it; else the view scrolls half a frame that way.
     */
    public synchronized void moveFocus(int dir) {
        if (dirty || total(root) != laidItems) {
            layout();
        }
        byte[] focus = nodeBytes(currentNode, currentIndex);
        int link = own(focus) ? StringUtil.readInt(focus, LINK) : 0;
        Chunk[] nodes = {focus == null ? root : currentNode};
        int[] indexes = {focus == null ? -1 : currentIndex};
        int step = frameHeight >> 1;
        byte[] r;
        do {
            r = fetch(FOCUSABLE, nodes, indexes, dir);
        } while (r != null && (link != 0 && own(r) && StringUtil.readInt(r, LINK) == link
                || (dir > 0 ? Chunk.getSecond(r, 1) + Chunk.getSecond(r, 5) <= scrollY : Chunk.getSecond(r, 1) >= scrollY + frameHeight)));
        if (r != null && (dir > 0 ? Chunk.getSecond(r, 1) < scrollY + frameHeight + step
                : Chunk.getSecond(r, 1) + Chunk.getSecond(r, 5) > scrollY - step)) {
            select(nodes[0], indexes[0], 0);
        } else {
            scrollY = Math.max(Math.min(scrollY + dir * step, contentHeight - frameHeight), 0);
        }
    }

    public boolean isValidSelection(Chunk node, int index) {
        return enabled && node != null && index >= 0 && index < node.count && node.items[index] instanceof byte[]
                && focusable((byte[]) node.items[index]);
    }

    /** {names, values} of the fields a submit sends, in the order they were added. */
    public String[][] collectFields() {
        return collectFields(-1, null);
    }

    /** The same for the controls of form (-1 all), with the button that submits it (or null). */
    synchronized String[][] collectFields(int form, Field submitter) {
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < forms.size(); i++) {
            Field f = entry(i);
            if (f == null || f.name == null || f.kind == K_LINK || (f.kind == T_BUTTON || f.kind == T_IMAGE_INPUT) && f != submitter
                    || form >= 0 && f.form != form) {
                continue;
            }
            if (f.kind == T_SELECT) {
                for (int k = 0; k < f.list.size(); k++) {
                    Object[] option = (Object[]) f.list.elementAt(k);
                    if (((Boolean) option[3]).booleanValue()) {
                        names.addElement(f.name);
                        values.addElement(option[1] != null ? option[1] : option[0]);
                    }
                }
            } else if (f.checked || f.kind != T_CHECK && f.kind != T_RADIO) {
                names.addElement(f.name);
                values.addElement(f.value != null ? f.value : f.checked ? "on" : "");
            }
        }
        String[][] table = {new String[names.size()], new String[names.size()]};
        names.copyInto(table[0]);
        values.copyInto(table[1]);
        return table;
    }

    /** The controls of form, for setValue. */
    public synchronized Vector getFields(int form) {
        Vector fields = new Vector();
        for (int i = 0; i < forms.size(); i++) {
            Field f = entry(i);
            if (f != null && f.kind != K_LINK && f.form == form) {
                fields.addElement(f);
            }
        }
        return fields;
    }

    /** Sets the named controls among fields: the text, the option or the checked box with that value. */
    public synchronized void setValue(Vector fields, String name, String value) {
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.elementAt(i);
            if (!name.equals(f.name)) {
                continue;
            }
            if (f.kind == T_SELECT) {
                for (int k = 0; k < f.list.size(); k++) {
                    Object[] option = (Object[]) f.list.elementAt(k);
                    option[3] = new Boolean(value.equals(option[1]));
                }
            } else if (f.kind == T_CHECK || f.kind == T_RADIO) {
                check(f, value.equals(f.value));
            } else {
                f.value = value;
            }
        }
        dirty = true;
    }

    /** The focused control's extra text: the accept list of a file input. */
    public String getStringValue() {
        Field f = focusedField();
        return f == null ? null : f.extra;
    }

    /** The focused control's limit, e.g. a file input's maximum size; -1 for none. */
    public int getIntValue() {
        Field f = focusedField();
        return f == null ? -1 : f.limit;
    }

    /** Sets the focused control's value, e.g. the path a file picker chose. */
    public synchronized void setFocusedValue(char[] text) {
        Field f = focusedField();
        if (f != null) {
            f.value = new String(text);
            dirty = true;
        }
    }

    /** The address of the focused link, resolved against the base, or null; an image's own "img" link has none. */
    public String getSelection() {
        byte[] r = nodeBytes(currentNode, currentIndex);
        Field f = own(r) ? entry(StringUtil.readInt(r, LINK)) : null;
        return f != null && f.kind == K_LINK && f.value != null && !"img".equals(f.value) ? UrlUtil.resolve(baseUrl, f.value) : null;
    }

    // Images keep an image id where controls keep their forms index.
    Field focusedField() {
        byte[] r = nodeBytes(currentNode, currentIndex);
        return own(r) && r[0] != T_IMAGE && r[0] != T_LINK_IMAGE ? entry(StringUtil.readInt(r, REF)) : null;
    }

    // A checked radio unchecks the others of its name in its form.
    private void check(Field f, boolean on) {
        for (int i = 0; on && f.kind == T_RADIO && i < forms.size(); i++) {
            Field other = entry(i);
            if (other != null && other.kind == T_RADIO && other.form == f.form && f.name != null && f.name.equals(other.name)) {
                other.checked = false;
            }
        }
        f.checked = on;
    }

    /** Select on a control: a checkbox toggles, a radio is checked, a select picks option (a multiple one toggles it). */
    synchronized void choose(Field f, int option) {
        if (f.kind == T_SELECT) {
            Object[] o = (Object[]) f.list.elementAt(option);
            boolean on = !f.multiple || !((Boolean) o[3]).booleanValue();
            if (!f.multiple) {
                unselect(f);
            }
            o[3] = new Boolean(on);
        } else {
            check(f, f.kind == T_RADIO || !f.checked);
        }
        dirty = true;
    }

    private static void unselect(Field select) {
        for (int k = 0; k < select.list.size(); k++) {
            ((Object[]) select.list.elementAt(k))[3] = new Boolean(false);
        }
    }

    // The selected options' texts, joined by ", ".
    private static String selection(Field select) {
        StringBuffer text = new StringBuffer();
        for (int k = 0; k < select.list.size(); k++) {
            Object[] option = (Object[]) select.list.elementAt(k);
            if (((Boolean) option[3]).booleanValue()) {
                text.append(text.length() > 0 ? ", " : "").append(StringUtil.nonNull((String) option[0]));
            }
        }
        return text.toString();
    }

    private Image image(int id) {
        if (id < 0 || id >= images.size()) {
            return null;
        }
        Object[] slot = (Object[]) images.elementAt(id);
        if (slot[2] instanceof byte[]) {
            byte[] data = (byte[]) slot[2];
            slot[2] = StringUtil.createImage(data, data.length);
        } else if (slot[2] == null) {
            String key = StringUtil.decodeBytes((byte[]) slot[0]);
            if (key != null && key.startsWith("ext:li:")) {
                slot[2] = ThemeStore.getIcon(StringUtil.parseInt(key.substring(7)));
            } else if (key != null) {
                // The loader keeps fetched images under their absolute address.
                slot[2] = BrowserContext.getCache(UrlUtil.resolve(baseUrl, key));
            }
        }
        return slot[2] instanceof Image ? (Image) slot[2] : null;
    }

    private String alt(int id) {
        return id < 0 || id >= images.size() ? null : StringUtil.decodeBytes((byte[]) ((Object[]) images.elementAt(id))[1]);
    }

    // ---- layout

    private void layout() {
        fragCount = 0;
        anchorRec = nodeBytes(alignAnchor, alignIndex);
        contentHeight = block(root, sideMargin, 0, Math.max(width, 1), 0);
        // Backwards, so a text record keeps the place of its first line.
        for (int i = fragCount - 1; i >= 0; i--) {
            byte[] r = fragObj[i] instanceof Chunk ? ((Chunk) fragObj[i]).data : (byte[]) fragObj[i];
            int k = i * 7;
            StringUtil.putInt(r, 1, frag[k] << 16 | frag[k + 1] & 0xFFFF);
            StringUtil.putInt(r, 5, frag[k + 2] << 16 | frag[k + 3] & 0xFFFF);
        }
        laidItems = total(root);
        dirty = false;
    }

    private static int total(Chunk c) {
        int n = c.count;
        for (int k = 0; k < c.count; k++) {
            if (c.items[k] instanceof Chunk) {
                n += total((Chunk) c.items[k]);
            }
        }
        return n;
    }

    // Lays out c at x, y in width w and returns its height; usedWidth gets the width its content
    // needs and lastFrag its box fragment.
    private int block(Chunk c, int x, int y, int w, int depth) {
        int[] st = c.style;
        if (has(st, 5) && st[5] > 0 && st[5] < w) {
            w = st[5];
        }
        int m = has(st, 9) ? st[9] : 0;
        int b = has(st, 11) ? st[11] : 0;
        int p = has(st, 10) ? st[10] : 0;
        int inner = x + side(m, 0) + side(b, 0) + side(p, 0) + (has(st, 25) ? st[25] : 0);
        int right = Math.max(x + w - side(m, 2) - side(b, 2) - side(p, 2), inner + 1);
        int align = has(st, 8) ? st[8] : 0;
        int self = put(c, null, 0, 0, depth);
        // line x, line y, line height, first fragment of the line, widest line end
        int[] ln = {inner, y + side(m, 1) + side(b, 1) + side(p, 1), 0, fragCount, inner};
        int cells = 0;
        for (int k = 0; c.parent != null && (c.parent.flags & NET_MODE) != 0 && k < c.count; k++) {
            if (c.items[k] instanceof Chunk && ((Chunk) c.items[k]).data[0] == T_CELL) {
                cells++;
            }
        }
        for (int k = 0; k < c.count; k++) {
            Object item = c.items[k];
            if (!(item instanceof Chunk)) {
                if (item != null) {
                    item((byte[]) item, ln, inner, right, align, depth);
                }
                continue;
            }
            Chunk child = (Chunk) item;
            if (child.data[0] != T_CELL) {
                endLine(ln, inner, right, align, depth);
                ln[1] += block(child, inner, ln[1], right - inner, depth + 1);
                ln[3] = fragCount;
                ln[4] = Math.max(ln[4], inner + usedWidth);
                continue;
            }
            int avail = right - ln[0];
            if (cells > 0) {
                avail = Math.min(avail, (right - inner) / cells);
            } else if (avail < 16 && ln[0] > inner) {
                endLine(ln, inner, right, align, depth);
                avail = right - inner;
            }
            int h = block(child, ln[0], ln[1], avail, depth + 1);
            int cw = avail;
            if (cells == 0 && !lastCell(c, k)) {
                cw = Math.min(usedWidth, avail);
                frag[lastFrag * 7 + 2] -= avail - cw;
            }
            ln[0] += cw;
            ln[2] = Math.max(ln[2], h);
        }
        endLine(ln, inner, right, align, depth);
        int h = ln[1] - y + side(p, 3) + side(b, 3) + side(m, 3);
        int k = self * 7;
        frag[k] = x + side(m, 0);
        frag[k + 1] = y + side(m, 1);
        frag[k + 2] = w - side(m, 0) - side(m, 2);
        frag[k + 3] = h - side(m, 1) - side(m, 3);
        usedWidth = ln[4] - x + side(p, 2) + side(b, 2) + side(m, 2);
        lastFrag = self;
        return h;
    }

    private static boolean lastCell(Chunk row, int k) {
        while (++k < row.count) {
            if (row.items[k] instanceof Chunk && ((Chunk) row.items[k]).data[0] == T_CELL) {
                return false;
            }
        }
        return true;
    }

    private void item(byte[] r, int[] ln, int inner, int right, int align, int depth) {
        int type = r[0] & 0xFF;
        boolean own = own(r);
        if (type == T_TEXT || type == T_LINK_TEXT) {
            char[] text = chars(r);
            Font f = StringUtil.getFont(r[FONT]);
            for (int s = 0; s < text.length; ) {
                // a wrapped line starts without its leading spaces
                while (ln[0] == inner && s < text.length && text[s] == ' ') {
                    s++;
                }
                if (s == text.length) {
                    break;
                }
                int e = StringUtil.nextBreak(text, s, right - ln[0], r[FONT]);
                if (e < text.length && text[e - 1] != ' ' && text[e - 1] != '\n' && ln[0] > inner) {
                    endLine(ln, inner, right, align, depth);
                    continue;
                }
                place(r, text, s, e, f.charsWidth(text, s, e - s), f.getHeight(), ln, depth);
                if (e < text.length || text[e - 1] == '\n') {
                    endLine(ln, inner, right, align, depth);
                }
                s = e;
            }
            return;
        }
        if (type == T_BREAK) {
            if (ln[0] == inner && ln[2] == 0) {
                ln[1] += StringUtil.fontHeight(r[FONT]);
            } else {
                endLine(ln, inner, right, align, depth);
            }
            return;
        }
        int w = Chunk.getFirst(r, own ? REQ : 5);
        int h = Chunk.getSecond(r, own ? REQ : 5);
        if (type == T_RULE) {
            endLine(ln, inner, right, align, depth);
            place(r, null, 0, 0, right - inner, h, ln, depth);
            endLine(ln, inner, right, align, depth);
            return;
        }
        if (own && (w <= 0 || h <= 0)) {
            int fh = StringUtil.fontHeight(r[FONT]);
            Field f = entry(StringUtil.readInt(r, REF));
            int nw;
            int nh = fh + 4;
            if (type == T_FIELD || type == T_FILE) {
                nw = f != null && f.size > 0 ? Math.min(f.size * StringUtil.charWidth(r[FONT], 'x') + 6, right - inner) : right - inner;
                nh = (f != null ? f.rows : 1) * fh + 4;
            } else if (type == T_SELECT) {
                nw = 0;
                for (int k = 0; f != null && k < f.list.size(); k++) {
                    nw = Math.max(nw, StringUtil.stringWidth(r[FONT], (String) ((Object[]) f.list.elementAt(k))[0]));
                }
                nw = Math.min(nw + fh + 10, right - inner);
            } else {
                int id = type == T_IMAGE_INPUT ? (f != null ? f.limit : -1) : StringUtil.readInt(r, REF);
                Image im = image(id);
                String alt = alt(id);
                nw = im != null ? im.getWidth() : StringUtil.isNotEmpty(alt) ? StringUtil.stringWidth(r[FONT], alt) + 4 : 12;
                nh = im != null ? im.getHeight() : StringUtil.isNotEmpty(alt) ? fh + 2 : 12;
            }
            w = w > 0 ? w : nw;
            h = h > 0 ? h : nh;
        }
        boolean alone = (type == T_IMAGE || type == T_LINK_IMAGE) && (r[FLAGS] & IMAGE_INLINE) == 0;
        if (alone || w > right - ln[0] && ln[0] > inner) {
            endLine(ln, inner, right, align, depth);
        }
        place(r, null, 0, 0, w, h, ln, depth);
        if (alone) {
            endLine(ln, inner, right, (r[FLAGS] & alignCenter) != 0 ? 4 : align, depth);
        }
    }

    private void place(byte[] r, char[] text, int start, int end, int w, int h, int[] ln, int depth) {
        int k = put(r, text, start, end, depth) * 7;
        frag[k] = ln[0] + (own(r) ? Chunk.getFirst(r, SHIFT) : 0);
        frag[k + 2] = w;
        frag[k + 3] = h;
        ln[0] += w;
        ln[2] = Math.max(ln[2], h);
    }

    private int put(Object o, char[] text, int start, int end, int depth) {
        if (fragCount == fragObj.length) {
            fragObj = StringUtil.resize(fragObj, fragCount << 1);
            char[][] texts = new char[fragCount << 1][];
            System.arraycopy(fragText, 0, texts, 0, fragCount);
            fragText = texts;
            frag = StringUtil.resize(frag, fragCount * 14);
        }
        fragObj[fragCount] = o;
        fragText[fragCount] = text;
        int k = fragCount * 7;
        frag[k + 4] = start;
        frag[k + 5] = end;
        frag[k + 6] = depth;
        return fragCount++;
    }

    // Aligns the line's fragments (items of this block bottom-aligned unless asked otherwise; cells
    // stay at the top) and starts the next line.
    private void endLine(int[] ln, int inner, int right, int align, int depth) {
        int dx = align == 4 ? right - ln[0] >> 1 : align == 2 ? right - ln[0] : 0;
        for (int i = ln[3]; i < fragCount; i++) {
            int k = i * 7;
            frag[k] += Math.max(dx, 0);
            if (frag[k + 6] == depth) {
                byte[] r = (byte[]) fragObj[i];
                int v = r == anchorRec ? alignMode : own(r) && (r[FLAGS] & IMAGE_CENTER) != 0 ? 2 : 3;
                frag[k + 1] = ln[1] + (v == 1 ? 0 : v == 2 ? ln[2] - frag[k + 3] >> 1 : ln[2] - frag[k + 3])
                        + (own(r) ? Chunk.getSecond(r, SHIFT) : 0);
            }
        }
        ln[4] = Math.max(ln[4], ln[0]);
        ln[1] += ln[2];
        ln[0] = inner;
        ln[2] = 0;
        ln[3] = fragCount;
    }

    // ---- painting

    /**
     * Draws the page in its frame (setBounds, or the browser's content area), scrolled by scrollY,
     * laying it out first when its content changed. Custom rows are drawn by their owners'
     * painters; the focused item, or every part of the focused link, gets a frame.
     */
    public synchronized void paint(ClipPainter g) {
        if (!visible || lockBits != 0) {
            return;
        }
        // An image that has arrived takes its own size.
        for (int i = 0; i < images.size(); i++) {
            if (((Object[]) images.elementAt(i))[2] == null && image(i) != null) {
                dirty = true;
            }
        }
        if (dirty || total(root) != laidItems) {
            layout();
        }
        int max = contentHeight - frameHeight;
        scrollY = Math.max(Math.min(scrollY, max), 0);
        byte[] focus = nodeBytes(currentNode, currentIndex);
        int focusLink = own(focus) ? StringUtil.readInt(focus, LINK) : 0;
        g.pushState();
        g.pushClip();
        g.setClipRect(left, top, frameWidth, frameHeight);
        g.translate(left, top - scrollY);
        for (int i = 0; i < fragCount; i++) {
            int k = i * 7;
            int x = frag[k], y = frag[k + 1], w = frag[k + 2], h = frag[k + 3];
            if (y + h < scrollY || y > scrollY + frameHeight) {
                continue;
            }
            Object o = fragObj[i];
            if (o instanceof Chunk) {
                box(g, (Chunk) o, x, y, w, h);
                continue;
            }
            byte[] r = (byte[]) o;
            int type = r[0] & 0xFF;
            if (!own(r)) {
                if (!custom(g, r)) {
                    g.setColor(GREY);
                    g.drawRect(x, y, w - 1, h - 1);
                }
            } else if (type == T_TEXT || type == T_LINK_TEXT) {
                text(g, r, fragText[i], frag[k + 4], frag[k + 5], x, y, w, h);
            } else if (type == T_IMAGE || type == T_LINK_IMAGE) {
                picture(g, StringUtil.readInt(r, REF), x, y, w, h);
            } else if (type == T_RULE) {
                g.setColor(GREY);
                g.drawLine(x, y + (h >> 1), x + w - 1, y + (h >> 1));
            } else if (type != T_BREAK && type != T_GAP) {
                control(g, r, x, y, w, h);
            }
            if (w > 0 && h > 0 && (r == focus || focusLink != 0 && own(r) && StringUtil.readInt(r, LINK) == focusLink)) {
                g.setColor(ThemeStore.palette[247]);
                g.drawRect(x - 1, y - 1, w + 1, h + 1);
            }
        }
        g.translate(-left, scrollY - top);
        if (scrollable && max > 0) {
            g.setColor(GREY);
            g.fillRect(left + frameWidth - 3, top + scrollY * frameHeight / contentHeight, 3,
                    Math.max(frameHeight * frameHeight / contentHeight, 4));
        }
        g.popClip();
        g.popState();
    }

    private void box(ClipPainter g, Chunk c, int x, int y, int w, int h) {
        int[] st = c.style;
        if (has(st, 3)) {
            g.setColor(st[3]);
            g.fillRect(x, y, w, h);
        }
        Image im = has(st, 4) ? image(st[4]) : null;
        if (im != null) {
            g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
        }
        int b = has(st, 11) ? st[11] : 0;
        for (int s = 0; s < 4; s++) {
            int bw = side(b, s);
            if (bw > 0 && (!has(st, 13) || side(st[13], s) != 0)) {
                g.setColor(has(st, 16 + s) ? st[16 + s] : GREY);
                g.fillRect(s == 2 ? x + w - bw : x, s == 3 ? y + h - bw : y, (s & 1) == 0 ? bw : w, (s & 1) == 0 ? h : bw);
            }
        }
        Chunk table = c.data[0] != T_CELL || c.parent == null ? null
                : c.parent.data[0] == T_TABLE ? c.parent : c.parent.parent;
        for (int k = 0; table != null && k < (table.flags & 0xFF); k++) {
            g.setColor(GREY);
            g.drawRect(x + k, y + k, w - 1 - (k << 1), h - 1 - (k << 1));
        }
    }

    private void text(ClipPainter g, byte[] r, char[] text, int start, int end, int x, int y, int w, int h) {
        while (end > start && text[end - 1] <= ' ') {
            end--;
        }
        int bg = StringUtil.readInt(r, BG);
        if (bg != -1) {
            g.setColor(bg);
            g.fillRect(x, y, w, h);
        }
        int color = StringUtil.readInt(r, COLOR);
        boolean linked = r[0] == T_LINK_TEXT;
        g.setColor(color != -1 ? color : linked ? LINK_COLOR : ThemeStore.palette[245]);
        g.setFont(StringUtil.getFont(r[FONT]));
        g.drawChars(text, start, end - start, x, y);
        if (linked) {
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
        if ((r[FLAGS] & STRIKE) != 0) {
            g.drawLine(x, y + (h >> 1), x + w - 1, y + (h >> 1));
        }
    }

    // The image, or a frame holding its alt text until it is there.
    private void picture(ClipPainter g, int id, int x, int y, int w, int h) {
        Image im = image(id);
        if (im != null) {
            g.pushClip();
            g.setClipRect(x, y, w, h);
            g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
            g.popClip();
            return;
        }
        g.setColor(GREY);
        g.drawRect(x, y, w - 1, h - 1);
        String alt = alt(id);
        if (StringUtil.isNotEmpty(alt)) {
            g.setFont(StringUtil.getFont(font));
            g.drawAligned(alt, x + 2, y, w - 4, h, 1, 2);
        }
    }

    private void control(ClipPainter g, byte[] r, int x, int y, int w, int h) {
        Field f = entry(StringUtil.readInt(r, REF));
        if (f == null) {
            return;
        }
        int type = r[0];
        if (type == T_IMAGE_INPUT) {
            picture(g, f.limit, x, y, w, h);
            return;
        }
        int bg = StringUtil.readInt(r, BG);
        int color = StringUtil.readInt(r, COLOR);
        g.setColor(bg != -1 ? bg : f.disabled ? 0xE0E0E0 : type == T_BUTTON ? 0xD8D8D8 : 0xFFFFFF);
        if (type == T_CHECK || type == T_RADIO) {
            int s = Math.max(Math.min(w, h) - 6, 6);
            x += w - s >> 1;
            y += h - s >> 1;
            g.fillRect(x, y, s, s);
            g.setColor(GREY);
            g.drawRect(x, y, s - 1, s - 1);
            if (f.checked) {
                g.setColor(color != -1 ? color : ThemeStore.palette[245]);
                if (type == T_RADIO) {
                    g.fillRect(x + 3, y + 3, s - 6, s - 6);
                } else {
                    g.drawLine(x + 2, y + (s >> 1), x + (s >> 1) - 1, y + s - 3);
                    g.drawLine(x + (s >> 1) - 1, y + s - 3, x + s - 3, y + 2);
                }
            }
            return;
        }
        g.fillRect(x, y, w, h);
        g.setColor(GREY);
        g.drawRect(x, y, w - 1, h - 1);
        String value = type == T_SELECT ? selection(f) : StringUtil.nonNull(f.value);
        if (type == T_FIELD && f.type == 3) {
            char[] stars = new char[value.length()];
            for (int i = 0; i < stars.length; i++) {
                stars[i] = '*';
            }
            value = new String(stars);
        }
        g.setColor(color != -1 ? color : ThemeStore.palette[245]);
        g.setFont(StringUtil.getFont(r[FONT]));
        if (type == T_BUTTON) {
            g.drawAligned(value, x, y, w, h, 2, 2);
        } else if (type == T_FIELD && f.multiple) {
            g.drawWrappedChars(value.toCharArray(), x + 3, y + 2, w - 6, h - 4);
        } else {
            int arrow = type == T_SELECT ? h : 0;
            g.drawAligned(value, x + 3, y, w - 6 - arrow, h, 1, 2);
            for (int k = 0; k < 3 && arrow > 0; k++) {
                g.drawLine(x + w - (arrow >> 1) - 3 + k, y + (h >> 1) - 1 + k, x + w - (arrow >> 1) + 1 - k, y + (h >> 1) - 1 + k);
            }
        }
    }

    // The custom rows' owners draw them: 53 and 54 the shortcut lists and grid, 57 the file list,
    // 59 the bookmark list, 60 the sidebar slots, 61 the search button. False when there is no
    // painter or it failed.
    private boolean custom(ClipPainter g, byte[] r) {
        int i = Chunk.findValue(r, REF, -1);
        Object payload = i >= 0 && i < forms.size() ? forms.elementAt(i) : null;
        try {
            switch (r[0]) {
            case 53:
                return ShortcutManager.paintListItem(g, r, this, payload);
            case 54:
                return ShortcutManager.getInstance().paintShortcut(g, r, this, payload);
            case 57:
                return FileBrowser.drawEntry(g, this, r, payload);
            case 59:
                return BookmarkScreen.paintItem(g, this, r, payload);
            case 60:
                return BrowserContext.current().getSyncManager().paintSlot(g, this, r, payload);
            case 61:
                return BrowserContext.current().getSyncManager().paintSearch(g, r);
            default:
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A link or form (kind 0: value is the URL, extra the charset, id the confirm text, list the
     * variables {name, value}) or a form control (kind is its record type, -1 for a hidden field;
     * list holds a select's options {text, value, onpick, Boolean selected}, extra a file input's
     * accept list, limit the maximum length or an image input's image id).
     */
    static final class Field {
        int kind, form, method, enc, rows = 1, size = -1, type, limit = -1;
        String name, id, value, extra;
        boolean checked, disabled, multiple;
        Vector list;
    }
}
