package app.browser;

/**
 * URL arithmetic for pages. A page stores links and image keys relative to its base when the base
 * is a directory prefix of them, and absolute otherwise.
 */
public final class UrlUtil {

    /**
     * rel resolved against base: an absolute rel (it has a scheme) is returned as it is, "//host"
     * takes base's scheme, "/path" base's origin, "?q" and "#f" base's path, and anything else
     * base's directory. "." and ".." segments are folded.
     */
    public static String resolve(String base, String rel) {
        if (rel == null) {
            return base;
        }
        rel = rel.trim();
        if (StringUtil.isEmpty(base) || hasScheme(rel)) {
            return rel;
        }
        if (rel.length() == 0) {
            return base;
        }
        int s = base.indexOf("://");
        if (rel.startsWith("//")) {
            return s < 0 ? rel : StringUtil.concat(base.substring(0, s + 1), rel);
        }
        int p = s < 0 ? 0 : base.indexOf('/', s + 3);
        String origin = s < 0 ? "" : p < 0 ? base : base.substring(0, p);
        String path = s < 0 ? base : p < 0 ? "/" : base.substring(p);
        char c = rel.charAt(0);
        path = cut(path, '#');
        if (c == '#') {
            return StringUtil.concat3(origin, path, rel);
        }
        path = cut(path, '?');
        if (c == '?') {
            return StringUtil.concat3(origin, path, rel);
        }
        if (c != '/') {
            rel = StringUtil.concat(path.substring(0, path.lastIndexOf('/') + 1), rel);
        }
        return StringUtil.concat(origin, fold(rel));
    }

    /**
     * href resolved against the document url, then made relative to the page base.
     */
    public static String resolve(String documentUrl, String base, String href) {
        return relativeTo(base, resolve(documentUrl, href));
    }

    /**
     * url without the base prefix when base is a directory that contains it and the rest resolves
     * back to url; otherwise url itself.
     */
    public static String relativeTo(String base, String url) {
        if (url == null || StringUtil.isEmpty(base) || !base.endsWith("/") || !url.startsWith(base)) {
            return url;
        }
        String rest = url.substring(base.length());
        return rest.length() == 0 || rest.charAt(0) == '/' || rest.charAt(0) == '.' || hasScheme(rest) ? url : rest;
    }

    /**
     * True for an address with a scheme other than http and https (ext:, file:, wtai:, tel: ...).
     */
    public static boolean isSpecialUrl(String url) {
        if (url == null || !hasScheme(url = url.trim())) {
            return false;
        }
        String lower = url.toLowerCase();
        return !lower.startsWith("http:") && !lower.startsWith("https:");
    }

    /**
     * The canonical form of a web address: "http://" added when there is no scheme, scheme and host
     * lower-cased, the default port and the fragment dropped, "/" as the empty path.
     */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        url = cut(url.trim(), '#');
        int s = url.indexOf("://");
        if (s < 0) {
            url = StringUtil.concat("http://", url);
            s = 4;
        }
        int p = url.indexOf('/', s + 3);
        int q = url.indexOf('?', s + 3);
        if (p < 0 || q >= 0 && q < p) {
            p = q;
        }
        String origin = (p < 0 ? url : url.substring(0, p)).toLowerCase();
        String path = p < 0 ? "/" : url.substring(p);
        if (origin.startsWith("http://") && origin.endsWith(":80")) {
            origin = origin.substring(0, origin.length() - 3);
        }
        return StringUtil.concat(origin, path.charAt(0) == '?' ? StringUtil.concat("/", path) : path);
    }

    // A scheme is a letter followed by letters, digits, '+', '-' or '.' up to a ':'.
    private static boolean hasScheme(String url) {
        int len = url.length();
        for (int i = 0; i < len; i++) {
            char c = url.charAt(i);
            if (c == ':') {
                return i > 0;
            }
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
                return false;
            }
        }
        return false;
    }

    private static String cut(String s, char c) {
        int i = s.indexOf(c);
        return i < 0 ? s : s.substring(0, i);
    }

    // Folds "." and ".." segments of an absolute path; the query is kept as it is.
    private static String fold(String path) {
        int q = path.indexOf('?');
        String query = q < 0 ? "" : path.substring(q);
        if (q >= 0) {
            path = path.substring(0, q);
        }
        StringBuffer out = new StringBuffer(path.length());
        int start = 1;
        while (start <= path.length()) {
            int end = path.indexOf('/', start);
            boolean last = end < 0;
            if (last) {
                end = path.length();
            }
            String seg = path.substring(start, end);
            if ("..".equals(seg)) {
                int cutAt = out.toString().lastIndexOf('/');
                out.setLength(cutAt < 0 ? 0 : cutAt);
                if (last) {
                    out.append('/');
                }
            } else if (".".equals(seg)) {
                if (last) {
                    out.append('/');
                }
            } else {
                out.append('/').append(seg);
            }
            start = end + 1;
        }
        if (out.length() == 0) {
            out.append('/');
        }
        return out.append(query).toString();
    }
}
