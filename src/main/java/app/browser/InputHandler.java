package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The binary Node-tree codec of the sync protocol, and the renderer of the synced pages it
 * carries.
 *
 * A field Node has its tag in minX, its occurrence in kind (1 optional, 2 required, 3 repeated,
 * further occurrences chained through next) and its type in flags (1 int, 12 string, 13 bytes,
 * 14 struct, whose value is the Object[] of its field Nodes). A root Node (minX -1) is a struct
 * written without a header. On the wire a field is its tag byte, its type byte, then an int for
 * type 1, or an int length and that many bytes (UTF-8 text, raw bytes, or the struct's fields).
 * Reading fills a template tree of the same shape; fields the template does not name are
 * skipped.
 */
public final class InputHandler {
    private final CacheFetcher loader;
    private final PageBuilder page;
    private final DataInputStream in;
    private final ResponseStream stream;
    private Hashtable resources;

    /**
     * A renderer for one synced page: stream (over the same bytes as in) holds the page's HTML,
     * which loader (or, with none loading, a loader of its own) parses with browser's renderer.
     * type is the page kind the caller set on page; synced pages are always HTML, so it selects
     * nothing.
     */
    public InputHandler(BrowserContext browser, CacheFetcher loader, PageBuilder page, DataInputStream in,
            ResponseStream stream, int type) {
        this.loader = loader != null ? loader
                : new CacheFetcher(browser, null, CacheFetcher.request(browser.currentScreen(), null, 2, null));
        this.page = page;
        this.in = in;
        this.stream = stream;
    }

    /**
     * Registers the page's embedded resources: a chain of {name, data, width, height} structs,
     * added to known when it is given.
     */
    public final void init(Node embedded, Hashtable known) {
        resources = known != null ? known : new Hashtable();
        for (Node r = embedded; r != null; r = r.next) {
            Node name = getChild(r, 0);
            if (name != null && name.value instanceof String) {
                resources.put(name.value, r);
            }
        }
    }

    public final void parse() throws IOException {
        loader.parseHtml(stream, "UTF-8", page, this);
    }

    public final void finish() {
        resources = null;
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * The page's <ucf type="img" value="name"> places the embedded resource name as an image,
     * <ucf type="item" value="key"> the start page's part key (SyncManager.drawNamedItem) and
     * <ucf type="slot" value="key"> the rotating slots of the synced entry key.
     */
    public final void handleInput(String type, String value) {
        if ("item".equalsIgnoreCase(type)) {
            SyncManager.drawNamedItem(page, value);
        } else if ("slot".equalsIgnoreCase(type) && value != null) {
            BrowserContext.current().getSyncManager().showSlotLink(page, value);
        }
        Node r = resources == null || value == null ? null : (Node) resources.get(value);
        if (r == null || !"img".equalsIgnoreCase(type)) {
            return;
        }
        Node data = getChild(r, 1);
        if (data != null && data.value instanceof byte[]) {
            page.addImage(StringUtil.toBytes(value), null, (byte[]) data.value, intValue(getChild(r, 2)),
                    intValue(getChild(r, 3)), 0);
        }
    }

    private static int intValue(Node n) {
        return n != null && n.value instanceof Integer ? ((Integer) n.value).intValue() : 0;
    }

    public static void write(DataOutputStream out, Node node) throws IOException {
        if (node.minX < 0) {
            writeFields(out, (Object[]) node.value);
        } else {
            writeField(out, node);
        }
    }

    private static void writeFields(DataOutputStream out, Object[] fields) throws IOException {
        for (int i = 0; fields != null && i < fields.length; i++) {
            if (fields[i] != null) {
                writeField(out, (Node) fields[i]);
            }
        }
    }

    // Hidden fields, and optional or repeated fields with no value, are left out.
    private static void writeField(DataOutputStream out, Node n) throws IOException {
        for (; n != null; n = n.next) {
            if (!n.visible || n.value == null && n.kind != 2) {
                continue;
            }
            out.writeByte(n.minX);
            out.writeByte(n.flags);
            if (n.flags == 1) {
                out.writeInt(n.value == null ? 0 : ((Integer) n.value).intValue());
                continue;
            }
            byte[] b;
            if (n.flags == 14) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                writeFields(new DataOutputStream(buf), (Object[]) n.value);
                b = buf.toByteArray();
            } else if (n.value instanceof String) {
                b = StringUtil.toBytes((String) n.value);
            } else {
                b = n.value == null ? new byte[0] : (byte[]) n.value;
            }
            out.writeInt(b.length);
            out.write(b);
        }
    }

    /**
     * Fills template, a root Node, from the rest of in.
     */
    public static void read(DataInputStream in, Node template) throws IOException {
        readFields(in, (Object[]) template.value);
    }

    private static void readFields(DataInputStream in, Object[] fields) throws IOException {
        boolean[] seen = new boolean[fields == null ? 0 : fields.length];
        int tag;
        while ((tag = in.read()) >= 0) {
            int type = in.readByte();
            Object value;
            if (type == 1) {
                value = new Integer(in.readInt());
            } else {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                value = b;
            }
            int i = 0;
            while (i < seen.length && (fields[i] == null || ((Node) fields[i]).minX != tag || ((Node) fields[i]).flags != type)) {
                i++;
            }
            if (i == seen.length) {
                continue;
            }
            Node f = (Node) fields[i];
            if (seen[i] && f.kind == 3) {
                while (f.next != null) {
                    f = f.next;
                }
                f = f.next = copy(f);
            }
            seen[i] = true;
            if (type == 12) {
                f.value = StringUtil.decodeBytes((byte[]) value);
            } else if (type == 14) {
                readFields(new DataInputStream(new ByteArrayInputStream((byte[]) value)), (Object[]) f.value);
            } else {
                f.value = value;
            }
        }
    }

    // An empty field of the same shape.
    private static Node copy(Node t) {
        Node n = new Node();
        n.minX = t.minX;
        n.kind = t.kind;
        n.flags = t.flags;
        if (t.flags == 14 && t.value instanceof Object[]) {
            Object[] fields = (Object[]) t.value;
            Object[] copies = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                copies[i] = fields[i] == null ? null : copy((Node) fields[i]);
            }
            n.value = copies;
        }
        return n;
    }

    /**
     * Field i of a struct Node; null when there is none.
     */
    public static Node getChild(Node n, int i) {
        if (n == null || !(n.value instanceof Object[])) {
            return null;
        }
        Object[] fields = (Object[]) n.value;
        return i < fields.length ? (Node) fields[i] : null;
    }

    /**
     * The payload of entries' entry key read into template; a Vector holding the filled template,
     * or null when the entry or its payload is missing or unreadable.
     */
    public static Vector query(Hashtable entries, String key, Node template) {
        return queryFrom(entries, key, template, null);
    }

    /**
     * As query; with a context, an entry whose payload is not in memory is read from the stored
     * table (SyncManager.getCachedNode).
     */
    public static Vector queryFrom(Hashtable entries, String key, Node template, BrowserContext context) {
        Node entry = entries == null || key == null ? null : (Node) entries.get(key);
        if ((entry == null || !(entry.value instanceof byte[])) && context != null) {
            entry = SyncManager.getCachedNode(key);
        }
        if (entry == null || !(entry.value instanceof byte[])) {
            return null;
        }
        try {
            read(new DataInputStream(new ByteArrayInputStream((byte[]) entry.value)), template);
        } catch (Exception e) {
            return null;
        }
        Vector result = new Vector(1);
        result.addElement(template);
        return result;
    }
}
