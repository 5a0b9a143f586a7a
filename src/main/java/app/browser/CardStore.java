package app.browser;

import java.util.Hashtable;

/**
 * The WML variables (set by setvar, select names and inputs) and their substitution into card
 * text and values, plus the name lookup in a submitted {names, values} field table.
 */
public final class CardStore {
    public static Hashtable registry;

    static {
        Static.regClass(25);
        cinitclone();
    }

    /** The value of the first field called name, or null. */
    public static String findField(String[] names, String[] values, String name) {
        for (int i = 0; names != null && i < names.length; i++) {
            if (name.equals(names[i])) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * Replaces the variable references from index from on: $name, $(name) and $(name:conv), where
     * conv escape (e), unesc (u) or noesc (n) picks the conversion, and $$ gives a dollar sign. An
     * unset variable gives "". Without conv, mode 2 escapes the value and mode 1 keeps it as it is.
     */
    public static String decode(String text, int mode, int from) {
        if (text == null || text.indexOf('$', from) == -1) {
            return text;
        }
        int length = text.length();
        StringBuffer out = new StringBuffer(length);
        out.append(text.substring(0, from));
        for (int i = from; i < length; i++) {
            char c = text.charAt(i);
            if (c != '$' || i + 1 == length) {
                out.append(c);
                continue;
            }
            char next = text.charAt(i + 1);
            if (next == '$') {
                out.append('$');
                i++;
                continue;
            }
            String name;
            String conv = null;
            int end;
            if (next == '(') {
                if ((end = text.indexOf(')', i + 2)) == -1) {
                    out.append(c);
                    continue;
                }
                name = text.substring(i + 2, end);
                int colon = name.indexOf(':');
                if (colon != -1) {
                    conv = name.substring(colon + 1).trim();
                    name = name.substring(0, colon);
                }
                i = end;
            } else {
                for (end = i + 1; end < length && isNameChar(text.charAt(end)); end++) {
                }
                if (end == i + 1) {
                    out.append(c);
                    continue;
                }
                name = text.substring(i + 1, end);
                i = end - 1;
            }
            String value = (String) registry.get(name.trim());
            if (value != null) {
                if (conv != null && conv.startsWith("u")) {
                    value = StringUtil.unescape(value);
                }
                out.append(conv == null && mode == 2 || conv != null && conv.startsWith("e") ? escape(value) : value);
            }
        }
        return out.toString();
    }

    private static boolean isNameChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
    }

    // URL escaping of the UTF-8 bytes; unreserved characters stay.
    private static String escape(String value) {
        byte[] bytes = StringUtil.toBytes(value);
        StringBuffer out = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b < 0x80 && (isNameChar((char) b) || "-.!~*'()".indexOf(b) != -1)) {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    public static void cinitclone() {
        registry = new Hashtable();
    }
}
