package app.browser;

/**
 * A block of a page (PageBuilder). data is its own record: the type byte, then the packed x/y at 1
 * and width/height at 5 once the page is laid out. items holds the block's content in order, each
 * a byte[] item record (same packed fields at 1 and 5) or a child Chunk.
 */
public final class Chunk {
    byte[] data = new byte[9];
    Object[] items;
    int count;
    Chunk parent;
    /** Block attributes by PageBuilder.setAttribute key, the mask of keys set at [28]; null for none. */
    int[] style;
    /** Table border width in the low byte, and PageBuilder.NET_MODE for equal-width cells. */
    int flags;

    Chunk(int type, Chunk parent) {
        data[0] = (byte) type;
        this.parent = parent;
    }

    // The item is stored before count grows, so a painter reading at the same time never sees a
    // null slot below count.
    void add(Object item) {
        if (items == null || count == items.length) {
            Object[] grown = new Object[count + 8];
            if (items != null) {
                System.arraycopy(items, 0, grown, 0, count);
            }
            items = grown;
        }
        items[count] = item;
        count++;
    }

    /** The high half of the int at offset: x at 1, width at 5. */
    public static int getFirst(byte[] record, int offset) {
        return StringUtil.readInt(record, offset) >> 16;
    }

    /** The low half of the int at offset: y at 1, height at 5. */
    public static int getSecond(byte[] record, int offset) {
        return (short) StringUtil.readInt(record, offset);
    }

    /** The int at offset, e.g. the payload index at Screen.marker, or fallback past the record's end. */
    public static int findValue(byte[] record, int offset, int fallback) {
        return record != null && record.length >= offset + 4 ? StringUtil.readInt(record, offset) : fallback;
    }
}
