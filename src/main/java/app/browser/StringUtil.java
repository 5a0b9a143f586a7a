package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class StringUtil {
    // -1 unknown, 0 Nokia, 3 Sony Ericsson; GameCanvas keys its key quirks and long-press emulation
    // on it.
    public static byte deviceType;
    public static int renderMode;
    public static int platform;
    public static String deviceName;
    // 0 when the JSR-75 FileConnection API is present, -1 when there is no file API.
    public static int fileApiMode;
    public static int fileApiVersion;
    public static String netId;
    public static String netName;
    public static String netIp;
    public static String netGateway;
    // A font id is a Font style ORed with a Font size (packPair), so it is also the index here and
    // in baselineOffsets.
    static Font[] fonts;
    public static int[] baselineOffsets;

    static {
        Static.regClass(0);
        cinitclone();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return s != null && s.length() != 0;
    }

    public static boolean isNotEmpty(String s) {
        return notEmpty(s);
    }

    public static boolean hasText(String s) {
        return notEmpty(s);
    }

    public static boolean isValidName(String name) {
        return notEmpty(name);
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static String nullToEmpty(String s) {
        return nonNull(s);
    }

    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    public static String toLower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : b != null && a.equalsIgnoreCase(b);
    }

    public static int indexOf(String s, String part, int from) {
        return s == null || part == null ? -1 : s.indexOf(part, from);
    }

    public static int indexOfFrom(String s, String part, int from) {
        return indexOf(s, part, from);
    }

    public static int indexOfIn(String s, String part, int from) {
        return indexOf(s, part, from);
    }

    public static boolean contains(String s, String part) {
        return indexOf(s, part, 0) != -1;
    }

    public static boolean containsText(String s, String part) {
        return contains(s, part);
    }

    // Tag names are dispatched in switches whose case labels are String.hashCode values.
    public static int tagCode(String tag) {
        return tag == null ? 0 : tag.hashCode();
    }

    public static int tagHash(String tag) {
        return tagCode(tag);
    }

    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static boolean hasBit(int value, int mask) {
        return hasFlag(value, mask);
    }

    public static boolean hasBits(int value, int mask) {
        return hasFlag(value, mask);
    }

    public static boolean hasPermission(int value, int mask) {
        return hasFlag(value, mask);
    }

    public static int clearBits(int value, int mask) {
        return value & ~mask;
    }

    public static int parseIntOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    // -1 when the text is not a number.
    public static int parseInt(String s) {
        return parseIntOr(s, -1);
    }

    public static int toInt(String s) {
        return parseInt(s);
    }

    public static boolean isNumeric(String s) {
        return s != null && s.length() != 0 && s.charAt(0) >= '0' && s.charAt(0) <= '9';
    }

    public static boolean isNumber(String s) {
        return isNumeric(s);
    }

    // Value of the leading digits ("12. News" gives 12), at most 9 of them; -1 when there are none.
    public static int parseLeadingInt(String s) {
        int value = -1;
        for (int i = 0; s != null && i < s.length() && i < 9; ++i) {
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                break;
            }
            value = (value < 0 ? 0 : value * 10) + digit;
        }
        return value;
    }

    public static int numberValue(String s) {
        return parseLeadingInt(s);
    }

    // Keeps empty fields, so "a||b|" gives "a", "", "b", "". A null text gives no fields.
    public static String[] split(String s, String separator) {
        if (s == null) {
            return new String[0];
        }
        if (isEmpty(separator)) {
            return new String[]{s};
        }
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, at));
            start = at + separator.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // {type, charset}: "text/html; charset=\"gb2312\"" gives "text/html" and "gb2312"; the charset
    // is null when none is named.
    public static String[] splitContentType(String value) {
        String[] result = new String[2];
        if (value == null) {
            return result;
        }
        int semicolon = value.indexOf(';');
        result[0] = (semicolon < 0 ? value : value.substring(0, semicolon)).trim();
        int at = semicolon < 0 ? -1 : value.toLowerCase().indexOf("charset=", semicolon);
        if (at >= 0) {
            String charset = value.substring(at + 8);
            int end = charset.indexOf(';');
            charset = (end < 0 ? charset : charset.substring(0, end)).trim();
            if (charset.startsWith("\"")) {
                charset = charset.substring(1);
            }
            if (charset.endsWith("\"")) {
                charset = charset.substring(0, charset.length() - 1);
            }
            result[1] = charset;
        }
        return result;
    }

    // A null part counts as empty.
    public static String concat(String a, String b) {
        return new StringBuffer(nonNull(a)).append(nonNull(b)).toString();
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuffer(nonNull(a)).append(nonNull(b)).append(nonNull(c)).toString();
    }

    public static String joinParts(String a, String b, String c) {
        return concat3(a, b, c);
    }

    public static String label(String text, String suffix) {
        return concat(text, suffix);
    }

    // Puts arg in place of the first "%s", or after the pattern when it has none.
    public static String format(String pattern, String arg) {
        int at = pattern == null ? -1 : pattern.indexOf("%s");
        return at < 0 ? concat(pattern, arg) : concat3(pattern.substring(0, at), arg, pattern.substring(at + 2));
    }

    public static String buildUrl(String protocol, String host, String path) {
        return concat3(protocol, host, path == null || path.startsWith("/") ? path : concat("/", path));
    }

    // The path of a URL from its first '/' after the host, without query or fragment; "/" when
    // there is none.
    public static String getPath(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        int slash = url.indexOf('/', start < 0 ? 0 : start + 3);
        if (slash < 0) {
            return "/";
        }
        int end = url.length();
        int query = url.indexOf('?', slash);
        int fragment = url.indexOf('#', slash);
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(slash, end);
    }

    // Decodes %XX escapes; the decoded bytes are read as UTF-8.
    public static String unescape(String s) {
        if (s == null || s.indexOf('%') == -1) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        int length = s.length();
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            int high;
            int low;
            if (c == '%' && i + 2 < length && (high = Character.digit(s.charAt(i + 1), 16)) >= 0 && (low = Character.digit(s.charAt(i + 2), 16)) >= 0) {
                out.write(high << 4 | low);
                i += 2;
            } else {
                byte[] bytes = toBytes(new char[]{c});
                out.write(bytes, 0, bytes.length);
            }
        }
        return decodeBytes(out.toByteArray());
    }

    // 999 gives "999B", 1536 gives "1.5KB", 3 MB gives "3.0MB".
    public static String formatSize(long size) {
        if (size < 1024L) {
            return concat(String.valueOf(size), "B");
        }
        long tenths = size < 1048576L ? size * 10L / 1024L : size * 10L / 1048576L;
        return new StringBuffer().append(tenths / 10L).append('.').append(tenths % 10L).append(size < 1048576L ? "KB" : "MB").toString();
    }

    // A time in milliseconds as local "yyyy-MM-dd", followed by " HH:mm" when kind is negative.
    public static String formatValue(int kind, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        StringBuffer text = new StringBuffer().append(calendar.get(Calendar.YEAR)).append('-');
        appendTwoDigits(text, calendar.get(Calendar.MONTH) + 1).append('-');
        appendTwoDigits(text, calendar.get(Calendar.DAY_OF_MONTH));
        if (kind < 0) {
            appendTwoDigits(text.append(' '), calendar.get(Calendar.HOUR_OF_DAY)).append(':');
            appendTwoDigits(text, calendar.get(Calendar.MINUTE));
        }
        return text.toString();
    }

    private static StringBuffer appendTwoDigits(StringBuffer text, int value) {
        if (value < 10) {
            text.append('0');
        }
        return text.append(value);
    }

    public static void appendChar(StringBuffer buffer, char c) {
        buffer.append(c);
    }

    public static void appendText(StringBuffer buffer, String text) {
        buffer.append(text);
    }

    public static void appendString(StringBuffer buffer, String text) {
        appendText(buffer, text);
    }

    public static void clearBuffer(StringBuffer buffer) {
        buffer.setLength(0);
    }

    public static void clearText(StringBuffer buffer) {
        clearBuffer(buffer);
    }

    // Text is stored as UTF-8, one UTF-16 unit at a time, so surrogates take three bytes each.
    public static byte[] toBytes(char[] chars) {
        if (chars == null) {
            return null;
        }
        int size = 0;
        for (int i = 0; i < chars.length; ++i) {
            size += chars[i] < 0x80 ? 1 : chars[i] < 0x800 ? 2 : 3;
        }
        byte[] bytes = new byte[size];
        int at = 0;
        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            if (c < 0x80) {
                bytes[at++] = (byte)c;
            } else if (c < 0x800) {
                bytes[at++] = (byte)(0xC0 | c >> 6);
                bytes[at++] = (byte)(0x80 | c & 0x3F);
            } else {
                bytes[at++] = (byte)(0xE0 | c >> 12);
                bytes[at++] = (byte)(0x80 | c >> 6 & 0x3F);
                bytes[at++] = (byte)(0x80 | c & 0x3F);
            }
        }
        return bytes;
    }

    public static byte[] toBytes(String s) {
        return s == null ? null : toBytes(s.toCharArray());
    }

    public static byte[] toBytesFromChars(char[] chars) {
        return toBytes(chars);
    }

    public static byte[] quote(String s) {
        return toBytes(s);
    }

    // Image keys travel as bytes; the page builder resolves "ext:li:<n>" keys to theme icons.
    public static byte[] readResource(String key) {
        return toBytes(key);
    }

    public static byte[] lookup(String key) {
        return toBytes(key);
    }

    // Decodes UTF-8; a byte that starts no valid sequence is kept as the Latin-1 character.
    public static void appendBytes(byte[] bytes, int offset, int length, StringBuffer out) {
        int end = offset + length;
        while (offset < end) {
            int first = bytes[offset++] & 0xFF;
            int c = first;
            if (first >= 0xC0 && first < 0xF8) {
                int more = first < 0xE0 ? 1 : first < 0xF0 ? 2 : 3;
                int read = 0;
                c = first & 0x3F >> more;
                while (read < more && offset + read < end && (bytes[offset + read] & 0xC0) == 0x80) {
                    c = c << 6 | bytes[offset + read++] & 0x3F;
                }
                if (read < more || c > 0x10FFFF) {
                    c = first;
                } else {
                    offset += more;
                }
            }
            if (c >= 0x10000) {
                c -= 0x10000;
                out.append((char)(0xD800 | c >> 10)).append((char)(0xDC00 | c & 0x3FF));
            } else {
                out.append((char)c);
            }
        }
    }

    public static String decodeBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuffer text = new StringBuffer(bytes.length);
        appendBytes(bytes, 0, bytes.length, text);
        return text.toString();
    }

    // UTF-8 with our own encoder; another named charset through the platform, falling back to
    // the default encoding when it is missing or unsupported.
    public static byte[] encodeString(String text, String charset) {
        if (text == null) {
            return new byte[0];
        }
        if (equalsIgnoreCase(charset, "utf-8")) {
            return toBytes(text);
        }
        if (notEmpty(charset)) {
            try {
                return text.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return text.getBytes();
    }

    // Ignores whitespace and stops at '='. Any other character outside the alphabet throws.
    public static byte[] base64Decode(char[] chars) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(chars.length * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            int value;
            if (c >= 'A' && c <= 'Z') {
                value = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                value = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                value = c - '0' + 52;
            } else if (c == '+') {
                value = 62;
            } else if (c == '/') {
                value = 63;
            } else if (c == '=') {
                break;
            } else if (c <= ' ') {
                continue;
            } else {
                throw new IllegalArgumentException(String.valueOf(c));
            }
            bits = (bits << 6 | value) & 0x3FFF;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write(bits >> count);
            }
        }
        return out.toByteArray();
    }

    public static byte[] concat(byte[] a, byte[] b) {
        int lengthA = a == null ? 0 : a.length;
        int lengthB = b == null ? 0 : b.length;
        byte[] result = new byte[lengthA + lengthB];
        if (lengthA != 0) {
            System.arraycopy(a, 0, result, 0, lengthA);
        }
        if (lengthB != 0) {
            System.arraycopy(b, 0, result, lengthA, lengthB);
        }
        return result;
    }

    public static byte[] joinBytes(byte[] a, byte[] b) {
        return concat(a, b);
    }

    // Reads length bytes, or up to the end of the stream when length is negative, chunk bytes at a
    // time.
    public static byte[] readAll(InputStream in, int length, int chunk) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : chunk);
        byte[] buffer = new byte[chunk];
        int count;
        while (length != 0 && (count = in.read(buffer, 0, length < 0 ? chunk : Math.min(chunk, length))) != -1) {
            out.write(buffer, 0, count);
            if (length > 0) {
                length -= count;
            }
        }
        return out.toByteArray();
    }

    public static DataInputStream wrap(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    // Big-endian, as DataOutputStream writes them.
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    public static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    public static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte)(value >> 24);
        data[offset + 1] = (byte)(value >> 16);
        data[offset + 2] = (byte)(value >> 8);
        data[offset + 3] = (byte)value;
    }

    public static long getLong(byte[] data) {
        return (long)readInt(data, 0) << 32 | readInt(data, 4) & 0xFFFFFFFFL;
    }

    public static void putLong(byte[] data, long value) {
        putInt(data, 0, (int)(value >> 32));
        putInt(data, 4, (int)value);
    }

    // A writeUTF string (two length bytes, then modified UTF-8) at offset; null when it is cut off.
    public static String readUTF(byte[] data, int offset) {
        try {
            return new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    // The leading fields of a stored entry record: key, label, text, image key and time (a Long).
    // Fields past a cut-off record stay null.
    public static Object[] readHeader(byte[] record) {
        Object[] header = new Object[5];
        DataInputStream in = wrap(record);
        try {
            for (int i = 0; i < 4; ++i) {
                header[i] = in.readUTF();
            }
            header[4] = new Long(in.readLong());
        } catch (IOException e) {
        }
        return header;
    }

    public static int colorAt(int[] palette, int index) {
        return palette != null && index >= 0 && index < palette.length ? palette[index] : 0;
    }

    // Font style in the low three bits, Font size (0, 8 or 16) above.
    public static byte packPair(int style, int size) {
        return (byte)(style | size);
    }

    public static byte fontFlags(int style, int size) {
        return packPair(style, size);
    }

    public static Font getFont(int fontId) {
        int index = fontId & 31;
        Font font = fonts[index];
        if (font == null) {
            int size = index & 24;
            fonts[index] = font = Font.getFont(Font.FACE_SYSTEM, index & 7, size == 24 ? Font.SIZE_LARGE : size);
        }
        return font;
    }

    public static Font fontOf(int fontId) {
        return getFont(fontId);
    }

    public static Font resolveFont(int fontId) {
        return getFont(fontId);
    }

    public static Font presetFont(int fontId) {
        return getFont(fontId);
    }

    // The id of any Font; the face is not part of it.
    public static int fontIndex(Font font) {
        if (font == null) {
            font = Font.getDefaultFont();
        }
        return font.getStyle() | font.getSize();
    }

    public static int fontHeight(int fontId) {
        return getFont(fontId).getHeight();
    }

    public static int lineHeight(int fontId) {
        return fontHeight(fontId);
    }

    public static int heightOf(int fontId) {
        return fontHeight(fontId);
    }

    public static int stringWidth(int fontId, String text) {
        return text == null ? 0 : getFont(fontId).stringWidth(text);
    }

    public static int textWidth(int fontId, String text) {
        return stringWidth(fontId, text);
    }

    public static int measureText(int fontId, String text) {
        return stringWidth(fontId, text);
    }

    public static int charWidth(int fontId, char c) {
        return getFont(fontId).charWidth(c);
    }

    // How many leading characters of text fit in width.
    public static int fitLength(String text, int width, int fontId) {
        Font font = getFont(fontId);
        int used = 0;
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            used += font.charWidth(text.charAt(i));
            if (used > width) {
                return i;
            }
        }
        return length;
    }

    // Text wider than width is cut and given the suffix (none when null); if not even one character
    // fits beside the suffix, only the part that fits without it is kept.
    public static String truncate(String text, int width, int fontId, String suffix) {
        if (text == null) {
            return "";
        }
        if (stringWidth(fontId, text) <= width) {
            return text;
        }
        suffix = nonNull(suffix);
        int length = fitLength(text, width - stringWidth(fontId, suffix), fontId);
        return length > 0 ? concat(text.substring(0, length), suffix) : text.substring(0, fitLength(text, width, fontId));
    }

    public static String ellipsize(String text, int width, int fontId, String suffix) {
        return truncate(text, width, fontId, suffix);
    }

    public static String fitText(String text, int width, int fontId, String suffix) {
        return truncate(text, width, fontId, suffix);
    }

    // End (exclusive) of the line starting at start: after a newline, after the last space when a
    // word would be cut, else at the last character that fits; a line holds at least one character.
    private static int lineEnd(char[] chars, int start, int width, Font font) {
        int used = 0;
        int space = -1;
        for (int i = start; i < chars.length; ++i) {
            char c = chars[i];
            if (c == '\n') {
                return i + 1;
            }
            used += font.charWidth(c);
            if (c == ' ') {
                space = i;
            }
            if (used > width) {
                return space >= 0 ? space + 1 : Math.max(i, start + 1);
            }
        }
        return chars.length;
    }

    // Line ends for the whole text, at most maxLines of them unless maxLines is negative.
    private static int[] lineEnds(char[] chars, int width, Font font, int maxLines) {
        int[] ends = new int[8];
        int count = 0;
        for (int start = 0; start < chars.length && count != maxLines; ) {
            if (count == ends.length) {
                ends = resize(ends, count << 1);
            }
            start = ends[count++] = lineEnd(chars, start, width, font);
        }
        return resize(ends, count);
    }

    // Drops the trailing spaces and line breaks of a line.
    private static int visibleEnd(char[] chars, int start, int end) {
        while (end > start && chars[end - 1] <= ' ') {
            --end;
        }
        return end;
    }

    // -1 once start is past the text.
    public static int nextBreak(char[] chars, int start, int width, int fontId) {
        return chars == null || start >= chars.length ? -1 : lineEnd(chars, start, width, getFont(fontId));
    }

    public static char[][] wrapText(String text, int width, Font font, int maxLines) {
        char[] chars = text == null ? new char[0] : text.toCharArray();
        int[] ends = lineEnds(chars, width, font, maxLines);
        char[][] lines = new char[ends.length][];
        int start = 0;
        for (int i = 0; i < ends.length; ++i) {
            lines[i] = new char[visibleEnd(chars, start, ends[i]) - start];
            System.arraycopy(chars, start, lines[i], 0, lines[i].length);
            start = ends[i];
        }
        return lines;
    }

    public static int[] lineBreaks(String text, int width, int fontId) {
        return lineEnds(text == null ? new char[0] : text.toCharArray(), width, getFont(fontId), -1);
    }

    public static String[] splitLines(String text, int[] ends) {
        char[] chars = text == null ? new char[0] : text.toCharArray();
        String[] lines = new String[ends.length];
        int start = 0;
        for (int i = 0; i < ends.length; ++i) {
            lines[i] = new String(chars, start, visibleEnd(chars, start, ends[i]) - start);
            start = ends[i];
        }
        return lines;
    }

    // A jar image "/<name>.png"; null when it is missing or cannot be decoded.
    public static Image loadImage(String name) {
        try {
            return Image.createImage(concat3("/", name, ".png"));
        } catch (Exception e) {
            return null;
        }
    }

    // Null when the data is missing or is no image.
    public static Image createImage(byte[] data, int length) {
        try {
            return data == null ? null : Image.createImage(data, 0, length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // A jar resource read through anchor; null when there is none.
    public static byte[] loadResource(String path, Class anchor) throws IOException {
        InputStream in = anchor.getResourceAsStream(path);
        if (in == null) {
            // On CLDC any class finds the jar's resources; a desktop VM's system classes do not.
            in = StringUtil.class.getResourceAsStream(path);
        }
        if (in == null) {
            return null;
        }
        try {
            return readAll(in, -1, 1024);
        } finally {
            in.close();
        }
    }

    public static Object[] resize(Object[] array, int length) {
        Object[] result = new Object[length];
        System.arraycopy(array, 0, result, 0, Math.min(array.length, length));
        return result;
    }

    public static int[] resize(int[] array, int length) {
        int[] result = new int[length];
        System.arraycopy(array, 0, result, 0, Math.min(array.length, length));
        return result;
    }

    public static short[] resize(short[] array, int length) {
        short[] result = new short[length];
        System.arraycopy(array, 0, result, 0, Math.min(array.length, length));
        return result;
    }

    public static byte[] resizeBytes(byte[] array, int length) {
        byte[] result = new byte[length];
        System.arraycopy(array, 0, result, 0, Math.min(array.length, length));
        return result;
    }

    // Writes x, y, width and height of the overlap into out; an empty overlap has width or height 0.
    public static void intersectClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight, int[] out) {
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        out[0] = left;
        out[1] = top;
        out[2] = Math.max(0, Math.min(x + width, clipX + clipWidth) - left);
        out[3] = Math.max(0, Math.min(y + height, clipY + clipHeight) - top);
    }

    // Cuts every link of a node tree (siblings, left/right, children and Node values, nested in
    // Object arrays too) so it can be collected. Links are cleared before they are followed, so a
    // cycle ends.
    public static void release(Node node) {
        while (node != null) {
            Node left = node.left;
            Node right = node.right;
            Node next = node.next;
            Object value = node.value;
            Object[] children = node.children;
            node.parent = node.left = node.right = node.next = null;
            node.value = null;
            node.children = null;
            release(left);
            release(right);
            releaseItems(value);
            releaseItems(children);
            node = next;
        }
    }

    // Only Nodes and Object arrays are followed; other array contents are left untouched.
    private static void releaseItems(Object items) {
        if (items instanceof Node) {
            release((Node)items);
        } else if (items instanceof Object[]) {
            Object[] array = (Object[])items;
            for (int i = 0; i < array.length; ++i) {
                Object item = array[i];
                if (item instanceof Node || item instanceof Object[]) {
                    array[i] = null;
                    releaseItems(item);
                }
            }
        }
    }

    public static void releaseNode(Node node) {
        release(node);
    }

    // Drops the Images held in the node's value and children, nested arrays and Nodes included.
    public static void clearImages(Node node) {
        if (node == null) {
            return;
        }
        if (node.value instanceof Image) {
            node.value = null;
        }
        clearImages(node.value);
        clearImages(node.children);
    }

    private static void clearImages(Object items) {
        if (items instanceof Node) {
            clearImages((Node)items);
        } else if (items instanceof Object[]) {
            Object[] array = (Object[])items;
            for (int i = 0; i < array.length; ++i) {
                if (array[i] instanceof Image) {
                    array[i] = null;
                } else {
                    clearImages(array[i]);
                }
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // Null when the property is not defined or may not be read.
    public static String getProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    // Shows text in an alert, then next, or the current screen again when next is null.
    public static void showMessage(Display display, String text, Displayable next) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        if (next == null) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, next);
        }
    }

    /**
     * Reads the settings record; on a first start, when there is none, the defaults are saved.
     */
    public static void loadStartupSettings() {
        if (!ThemeStore.loadBackup()) {
            ThemeStore.saveDefault();
        }
    }

    /**
     * Activates the saved theme slot; a slot that fails falls back to the built-in one.
     */
    public static void loadTheme() {
        int slot = ThemeStore.activateSlot(ThemeStore.activeSlot);
        if (slot >= 0) {
            ThemeStore.activeSlot = (byte) slot;
        }
    }

    /**
     * Drops record stores the browser no longer knows.
     */
    public static void initializeResources() {
        ThemeStore.cleanUnknownStores();
    }

    /**
     * While starting, the fonts are measured again on the next use.
     */
    public static void setStartupMode(boolean starting) {
        if (starting) {
            fonts = new Font[32];
        }
    }

    /** Clears the progress text a file copy left in the title bar. */
    public static void clearStatus() {
        clearBuffer(BrowserContext.statusBuffer);
    }

    public static void beginLoading() {
        setStartupMode(true);
    }

    /**
     * A new screen starts with no per-font correction of the text's top.
     */
    public static void prepareScreen() {
        baselineOffsets = new int[32];
    }

    /**
     * Renderers that misplace drawChars get text drawn with drawString (renderMode 4).
     */
    public static void setWorkaround(boolean on) {
        renderMode = on ? 4 : 0;
    }

    public static void applyWorkaround() {
        fonts = new Font[32];
        baselineOffsets = new int[32];
    }

    /**
     * The start-up setting kept in the settings record, empty when there is none.
     */
    public static String readSettings(BrowserContext engine) {
        return BrowserContext.savedValue;
    }

    /**
     * Applies a start-up setting; false when there is none to apply.
     */
    public static boolean applySetting(String setting) {
        if (isEmpty(setting)) {
            return false;
        }
        BrowserContext.secureSetting = setting;
        return true;
    }

    /**
     * Resets the text settings to their defaults.
     */
    public static void reset() {
        renderMode = 0;
        applyWorkaround();
    }

    /**
     * Key names that say nothing of the key are ignored, and the key code decides.
     */
    public static boolean isIgnoredKeyName(String name) {
        return isEmpty(name.trim());
    }

    /**
     * Sync bodies and themes travel stored, without compression.
     */
    public static byte[] pack(byte[] data) {
        return data;
    }

    public static byte[] unpack(byte[] data) {
        return data;
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void cinitclone() {
        String device = getProperty("microedition.platform");
        device = device == null ? "" : device.toLowerCase();
        deviceType = (byte)(device.indexOf("sonyericsson") != -1 ? 3 : device.indexOf("nokia") != -1 ? 0 : -1);
        renderMode = 0;
        platform = deviceType;
        deviceName = null;
        String fileApi = getProperty("microedition.io.file.FileConnection.version");
        // A host may keep the JSR-75 version out of the system properties; the API's class tells too.
        fileApiMode = fileApi == null && !hasClass("javax.microedition.io.file.FileConnection") ? -1 : 0;
        fileApiVersion = fileApi == null ? 0 : parseLeadingInt(fileApi);
        netId = null;
        netName = null;
        netIp = null;
        netGateway = null;
        fonts = new Font[32];
        baselineOffsets = new int[32];
    }
}
