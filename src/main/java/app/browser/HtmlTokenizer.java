package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The markup pull tokenizer of the page parsers (HtmlRenderer; WmlDeckHandler knows it as
 * WmlParser). It reads bytes from input and reports one event at a time: 0 before the first
 * next(), 1 end of document, 2 start tag, 3 end tag, 4 text, 8 processing instruction, 9 comment,
 * 10 document type, and 998 for an end tag that closes nothing open (to be stepped over).
 *
 * Markup is found on the bytes, so any charset whose multi-byte sequences avoid the ASCII
 * delimiters (UTF-8, GB2312/GBK, Big5, Shift_JIS) works, and each name, value or text run is
 * decoded on its own: a charset switched in the middle of the stream (a meta tag) applies from
 * the next token on. Without a charset the bytes are read as UTF-8.
 *
 * The tokenizer keeps HTML well nested for the recursive parsers: every start tag that is not
 * empty gets exactly one end tag. Void elements (br, img, input ...) and "/>" tags are empty and
 * get their end tag at once; an end tag closes the elements still open inside it first; li,
 * option, p, td, tr and the like close the previous one; the end of the document closes
 * nothing, the parsers unwind on event 1. Script content is skipped, style content is one raw
 * text, and textarea and title content is text with entities but no tags.
 */
public final class HtmlTokenizer {
    private static final int MAX_DEPTH = 48;
    // Elements that never have content.
    private static final String VOID = " area base br col embed frame hr img input link meta param wbr basefont isindex keygen source spacer ";
    // Elements that close an open p.
    private static final String CLOSES_P = " p div ul ol dl table h1 h2 h3 h4 h5 h6 form hr pre blockquote center address fieldset ";
    // {start tag, open elements it closes, elements that stop the search}
    private static final String[][] IMPLIED = {
            {" li ", " li ", " ul ol "},
            {" option ", " option ", " select optgroup datalist "},
            {" optgroup ", " option optgroup ", " select "},
            {" td th ", " td th ", " tr table "},
            {" tr ", " tr ", " table tbody thead tfoot "},
            {" tbody thead tfoot ", " tbody thead tfoot ", " table "},
            {" dt dd ", " dt dd ", " dl "},
            {" a ", " a ", " td th table body "},
            {CLOSES_P, " p ", " div td th li body table center blockquote form dd button object "}};
    private static final String[] ENTITIES = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'",
            "nbsp", " ", "ensp", " ", "emsp", " ", "thinsp", " ", "copy", "\u00a9", "reg", "\u00ae",
            "trade", "\u2122", "middot", "\u00b7", "bull", "\u2022", "raquo", "\u00bb", "laquo", "\u00ab",
            "hellip", "\u2026", "mdash", "\u2014", "ndash", "\u2013", "lsquo", "\u2018", "rsquo", "\u2019",
            "ldquo", "\u201c", "rdquo", "\u201d", "yen", "\u00a5", "euro", "\u20ac", "pound", "\u00a3",
            "cent", "\u00a2", "times", "\u00d7", "divide", "\u00f7", "deg", "\u00b0", "plusmn", "\u00b1",
            "sect", "\u00a7", "para", "\u00b6", "larr", "\u2190", "uarr", "\u2191", "rarr", "\u2192",
            "darr", "\u2193"};

    /** The charset named by the document or its Content-Type; null or empty when none was. */
    public String charset = null;
    /** The stream being read. */
    public InputStream input = null;

    private String platformCharset;
    private boolean latin1;
    private byte[] buf;
    private int pos, end;
    private boolean eof, started, ended;
    private byte[] acc = new byte[256];
    private int accLen;

    private int type = 0;
    private String name, text;
    private String[] attrNames = new String[8], attrValues = new String[8];
    private int attrs;
    private boolean empty;

    private String[] open = new String[16];
    private int depth;
    // End tags still to report before reading on, and a start tag waiting behind them.
    private int closing;
    private boolean emptyEnd, pendingStart;
    private String pendingName;
    private String[] pendingNames, pendingValues;
    private int pendingCount;
    private boolean pendingEmpty;
    // The raw-text element whose content is read next.
    private String raw;

    /** bufferSize is the read buffer; under 64 takes 1024 bytes. */
    public HtmlTokenizer(int bufferSize) {
        buf = new byte[bufferSize < 64 ? 1024 : bufferSize];
    }

    /**
     * Reads from in with encoding (null or empty for UTF-8). A new stream starts from its
     * beginning; the same stream goes on where it is. An encoding the platform does not support
     * throws and leaves the decoding and charset as they were.
     */
    public void setCharset(InputStream in, String encoding) throws UnsupportedEncodingException {
        if (in != input) {
            input = in;
            pos = end = 0;
            eof = started = ended = false;
            depth = closing = 0;
            emptyEnd = pendingStart = false;
            raw = null;
            type = 0;
        }
        String e = encoding == null ? null : encoding.trim();
        String lower = e == null ? "" : e.toLowerCase();
        if (lower.length() == 0 || "utf-8".equals(lower) || "utf8".equals(lower)) {
            platformCharset = null;
            latin1 = false;
        } else if ("iso-8859-1".equals(lower) || "latin1".equals(lower) || "iso8859_1".equals(lower)
                || "us-ascii".equals(lower) || "ascii".equals(lower)) {
            platformCharset = null;
            latin1 = true;
        } else {
            new String(new byte[]{'a'}, 0, 1, e);
            platformCharset = e;
            latin1 = false;
        }
        charset = e;
    }

    /** The event at the current position. */
    public int tokenType() {
        return type;
    }

    /** Sets the current event, e.g. 3 before stepping past the end tag of an element. */
    public void expect(int eventType) {
        if (!ended) {
            type = eventType;
        }
    }

    /** True when the current start tag is an empty element, so its end tag follows at once. */
    public boolean isEmptyTag() {
        return type == 2 && empty;
    }

    /** The lower-case name of the current start or end tag, else null. */
    public String tagName() {
        return type == 2 || type == 3 ? name : null;
    }

    public String getText() {
        return text;
    }

    public int attrCount() {
        return type == 2 ? attrs : 0;
    }

    /** The lower-case name of attribute i of the current start tag. */
    public String attrName(int i) {
        return i >= 0 && i < attrs ? attrNames[i] : null;
    }

    /** The value of attribute i, entities decoded; null for an attribute written without one. */
    public String attrValue(int i) {
        return i >= 0 && i < attrs ? attrValues[i] : null;
    }

    /** Steps to the next event. A read error ends the document. */
    public void next() {
        text = null;
        if (ended) {
            type = 1;
            return;
        }
        if (emptyEnd) {
            emptyEnd = false;
            type = 3;
            return;
        }
        if (closing > 0) {
            closing--;
            closeTop();
            return;
        }
        if (pendingStart) {
            pendingStart = false;
            startTag(pendingName, pendingNames, pendingValues, pendingCount, pendingEmpty);
            return;
        }
        if (raw != null) {
            String r = raw;
            raw = null;
            readRaw(r);
            return;
        }
        read();
    }

    // The same members under the names WmlDeckHandler uses.

    public void setInput(InputStream in, String encoding) throws UnsupportedEncodingException {
        setCharset(in, encoding);
    }

    public String getEncoding() {
        return charset;
    }

    public int getEventType() {
        return type;
    }

    public void setEventType(int eventType) {
        expect(eventType);
    }

    public boolean isEmptyElementTag() {
        return isEmptyTag();
    }

    public String getName() {
        return tagName();
    }

    public int getAttributeCount() {
        return attrCount();
    }

    public String getAttributeName(int i) {
        return attrName(i);
    }

    public String getAttributeValue(int i) {
        return attrValue(i);
    }

    /** The value of the named attribute of the current start tag, or null. */
    public String getAttribute(String key) {
        for (int i = 0; i < attrCount(); i++) {
            if (attrNames[i].equals(key)) {
                return attrValues[i];
            }
        }
        return null;
    }

    public void close() {
        ended = true;
        type = 1;
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
    }

    // ---- events

    private void closeTop() {
        name = open[--depth];
        open[depth] = null;
        type = 3;
    }

    private void startTag(String tag, String[] names, String[] values, int count, boolean isEmpty) {
        type = 2;
        name = tag;
        attrNames = names;
        attrValues = values;
        attrs = count;
        empty = isEmpty;
        if (isEmpty) {
            emptyEnd = true;
        } else {
            if (depth == open.length) {
                open = grow(open, depth << 1);
            }
            open[depth++] = tag;
            if ("script".equals(tag) || "style".equals(tag) || "textarea".equals(tag) || "title".equals(tag)) {
                raw = tag;
            }
        }
    }

    private void read() {
        while (true) {
            if (!started) {
                started = true;
                // A UTF-8 byte order mark is dropped.
                if (peek(0) == 0xEF && peek(1) == 0xBB && peek(2) == 0xBF) {
                    pos += 3;
                }
            }
            int c = peek(0);
            if (c < 0) {
                ended = true;
                type = 1;
                name = null;
                return;
            }
            if (c == '<') {
                int d = peek(1);
                if (letter(d)) {
                    pos++;
                    readStartTag();
                    return;
                }
                if (d == '/') {
                    pos += 2;
                    if (letter(peek(0))) {
                        readEndTag();
                    } else {
                        skipPast('>');
                        name = null;
                        type = 998;
                    }
                    return;
                }
                if (d == '!') {
                    pos += 2;
                    readDeclaration();
                    return;
                }
                if (d == '?') {
                    pos += 2;
                    text = decode(readUntil("?>"));
                    type = 8;
                    return;
                }
            }
            if (readText()) {
                return;
            }
        }
    }

    // Text up to the next markup. Runs of white space become one space; a run that is only white
    // space with a line break in it is dropped (false).
    private boolean readText() {
        accLen = 0;
        boolean lineBreak = false;
        boolean blank = true;
        for (int c; (c = peek(0)) >= 0; pos++) {
            if (c == '<') {
                int d = peek(1);
                if (letter(d) || d == '/' || d == '!' || d == '?') {
                    break;
                }
            }
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f') {
                lineBreak |= c != ' ';
                if (accLen == 0 || acc[accLen - 1] != ' ') {
                    add(' ');
                }
            } else {
                blank = false;
                add(c);
            }
        }
        if (blank && (lineBreak || accLen == 0)) {
            return false;
        }
        text = entities(decode(accLen));
        name = null;
        type = 4;
        return true;
    }

    private void readStartTag() {
        String tag = readName();
        int count = 0;
        String[] names = new String[4];
        String[] values = new String[4];
        boolean selfClosed = false;
        while (true) {
            skipSpace();
            int c = peek(0);
            if (c < 0) {
                break;
            }
            if (c == '>') {
                pos++;
                break;
            }
            if (c == '/') {
                pos++;
                if (peek(0) == '>') {
                    pos++;
                    selfClosed = true;
                    break;
                }
                continue;
            }
            accLen = 0;
            while ((c = peek(0)) >= 0 && c != '=' && c != '>' && !space(c) && !(c == '/' && peek(1) == '>')) {
                add(c);
                pos++;
            }
            if (accLen == 0) {
                // a stray character such as a quote
                pos++;
                continue;
            }
            String key = decode(accLen).toLowerCase();
            String value = null;
            skipSpace();
            if (peek(0) == '=') {
                pos++;
                skipSpace();
                accLen = 0;
                int q = peek(0);
                if (q == '"' || q == '\'') {
                    pos++;
                    while ((c = peek(0)) >= 0 && c != q) {
                        add(c);
                        pos++;
                    }
                    pos++;
                } else {
                    while ((c = peek(0)) >= 0 && c != '>' && !space(c)) {
                        add(c);
                        pos++;
                    }
                }
                value = entities(decode(accLen));
            }
            if (count == names.length) {
                names = grow(names, count << 1);
                values = grow(values, count << 1);
            }
            names[count] = key;
            values[count++] = value;
        }
        boolean isRaw = "script".equals(tag) || "style".equals(tag) || "textarea".equals(tag) || "title".equals(tag);
        boolean isEmpty = selfClosed || VOID.indexOf(StringUtil.concat3(" ", tag, " ")) >= 0
                || depth >= MAX_DEPTH && !isRaw;
        int n = implied(tag);
        if (n > 0) {
            // The start tag waits until the elements it ends have reported their end tags.
            pendingStart = true;
            pendingName = tag;
            pendingNames = names;
            pendingValues = values;
            pendingCount = count;
            pendingEmpty = isEmpty;
            closing = n - 1;
            closeTop();
            return;
        }
        startTag(tag, names, values, count, isEmpty);
    }

    private void readEndTag() {
        String tag = readName();
        skipPast('>');
        int i = depth - 1;
        while (i >= 0 && !tag.equals(open[i])) {
            i--;
        }
        if (i < 0) {
            name = null;
            type = 998;
            return;
        }
        closing = depth - i - 1;
        closeTop();
    }

    // "<!" read: a comment, a CDATA section (text) or a declaration such as DOCTYPE.
    private void readDeclaration() {
        name = null;
        if (peek(0) == '-' && peek(1) == '-') {
            pos += 2;
            text = decode(readUntil("-->"));
            type = 9;
        } else if (peek(0) == '[' && peek(1) == 'C' && peek(2) == 'D' && peek(3) == 'A' && peek(4) == 'T'
                && peek(5) == 'A' && peek(6) == '[') {
            pos += 7;
            text = decode(readUntil("]]>"));
            type = 4;
        } else {
            text = decode(readUntil(">"));
            type = 10;
        }
    }

    // The content of a raw-text element up to its end tag, then that end tag. Script content is
    // dropped; title text has its white space folded; textarea and title text have entities.
    private void readRaw(String tag) {
        accLen = 0;
        int len = tag.length();
        boolean keep = !"script".equals(tag);
        for (int c; (c = peek(0)) >= 0; pos++) {
            if (c == '<' && peek(1) == '/' && endsRaw(tag, len)) {
                pos += 2 + len;
                skipPast('>');
                break;
            }
            if (keep) {
                add(c);
            }
        }
        closing = 1;
        if (accLen == 0) {
            closing = 0;
            closeTop();
            return;
        }
        String s = decode(accLen);
        if ("title".equals(tag)) {
            s = entities(fold(s));
        } else if ("textarea".equals(tag)) {
            s = entities(s);
        }
        text = s;
        name = null;
        type = 4;
    }

    private boolean endsRaw(String tag, int len) {
        for (int k = 0; k < len; k++) {
            int c = peek(2 + k);
            if (c < 0 || Character.toLowerCase((char) c) != tag.charAt(k)) {
                return false;
            }
        }
        int c = peek(2 + len);
        return c < 0 || c == '>' || c == '/' || space(c);
    }

    // How many open elements a start tag ends first: the nearest open one it closes, unless an
    // element that stops the search comes before it.
    private int implied(String tag) {
        String t = StringUtil.concat3(" ", tag, " ");
        for (int r = 0; r < IMPLIED.length; r++) {
            if (IMPLIED[r][0].indexOf(t) < 0) {
                continue;
            }
            for (int i = depth - 1; i >= 0; i--) {
                String o = StringUtil.concat3(" ", open[i], " ");
                if (IMPLIED[r][1].indexOf(o) >= 0) {
                    return depth - i;
                }
                if (IMPLIED[r][2].indexOf(o) >= 0) {
                    break;
                }
            }
        }
        return 0;
    }

    // ---- bytes

    private int peek(int k) {
        if (pos + k >= end) {
            fill(k);
        }
        return pos + k < end ? buf[pos + k] & 0xFF : -1;
    }

    private void fill(int k) {
        if (eof || input == null) {
            return;
        }
        if (pos > 0) {
            System.arraycopy(buf, pos, buf, 0, end - pos);
            end -= pos;
            pos = 0;
        }
        if (k >= buf.length) {
            buf = StringUtil.resizeBytes(buf, k + 64);
        }
        try {
            while (end <= k) {
                int n = input.read(buf, end, buf.length - end);
                if (n < 0) {
                    eof = true;
                    return;
                }
                end += n;
            }
        } catch (IOException e) {
            eof = true;
        }
    }

    private static String[] grow(String[] a, int length) {
        String[] r = new String[length];
        System.arraycopy(a, 0, r, 0, a.length);
        return r;
    }

    private void add(int c) {
        if (accLen == acc.length) {
            acc = StringUtil.resizeBytes(acc, accLen << 1);
        }
        acc[accLen++] = (byte) c;
    }

    private String readName() {
        accLen = 0;
        for (int c; (c = peek(0)) >= 0 && (letter(c) || c >= '0' && c <= '9' || c == '-' || c == '_' || c == ':' || c == '.'); pos++) {
            add(c);
        }
        return decode(accLen).toLowerCase();
    }

    // The bytes up to terminator, which is consumed; all the rest at the end of the stream.
    private int readUntil(String terminator) {
        accLen = 0;
        int len = terminator.length();
        for (int c; (c = peek(0)) >= 0; pos++) {
            int k = 0;
            while (k < len && peek(k) == terminator.charAt(k)) {
                k++;
            }
            if (k == len) {
                pos += len;
                break;
            }
            add(c);
        }
        return accLen;
    }

    private void skipPast(int c) {
        for (int b; (b = peek(0)) >= 0; ) {
            pos++;
            if (b == c) {
                return;
            }
        }
    }

    private void skipSpace() {
        while (space(peek(0))) {
            pos++;
        }
    }

    private static boolean space(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
    }

    private static boolean letter(int c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    // ---- text

    private String decode(int len) {
        if (len == 0) {
            return "";
        }
        if (latin1) {
            char[] c = new char[len];
            for (int i = 0; i < len; i++) {
                c[i] = (char) (acc[i] & 0xFF);
            }
            return new String(c);
        }
        if (platformCharset != null) {
            try {
                return new String(acc, 0, len, platformCharset);
            } catch (UnsupportedEncodingException e) {
                platformCharset = null;
            }
        }
        StringBuffer s = new StringBuffer(len);
        StringUtil.appendBytes(acc, 0, len, s);
        return s.toString();
    }

    private static String fold(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (space(c)) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
            } else {
                out.append(c);
            }
        }
        return out.toString().trim();
    }

    // Character references: named ones from the table, &#n; and &#xh;. Anything else stays.
    private static String entities(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        int from = 0;
        while (amp >= 0) {
            int semi = s.indexOf(';', amp);
            String ref = semi > amp + 1 && semi - amp <= 10 ? s.substring(amp + 1, semi) : null;
            int ch = ref == null ? -1 : reference(ref);
            if (ch >= 0) {
                out.append(s.substring(from, amp));
                if (ch >= 0x10000) {
                    ch -= 0x10000;
                    out.append((char) (0xD800 | ch >> 10)).append((char) (0xDC00 | ch & 0x3FF));
                } else {
                    out.append((char) ch);
                }
                from = semi + 1;
            }
            amp = s.indexOf('&', ch >= 0 ? from : amp + 1);
        }
        return out.append(s.substring(from)).toString();
    }

    private static int reference(String ref) {
        if (ref.charAt(0) == '#') {
            try {
                int v = ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X')
                        ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                return v > 0 && v <= 0x10FFFF ? v : -1;
            } catch (Exception e) {
                return -1;
            }
        }
        for (int i = 0; i < ENTITIES.length; i += 2) {
            if (ENTITIES[i].equals(ref)) {
                return ENTITIES[i + 1].charAt(0);
            }
        }
        return -1;
    }
}
