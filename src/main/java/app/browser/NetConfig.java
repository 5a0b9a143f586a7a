package app.browser;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Connection settings shared by every request.
 */
public final class NetConfig {

    /**
     * BlackBerry devices need ";deviceside=true" to open a direct connection; other platforms take
     * the address as it is. An address that already carries options is left alone.
     */
    public static String rewriteUrl(String url) {
        String platform = StringUtil.getProperty("microedition.platform");
        platform = platform == null ? "" : platform.toLowerCase();
        if (url == null || url.indexOf(';') >= 0 || platform.indexOf("blackberry") < 0 && !platform.startsWith("rim")) {
            return url;
        }
        return StringUtil.concat(url, ";deviceside=true");
    }

    /**
     * The request headers every connection sends. Keep-Alive lets HttpConnectionImpl pool its
     * socket.
     */
    public static void configure(HttpConnection c) {
        if (c == null) {
            return;
        }
        try {
            c.setRequestProperty("User-Agent", new StringBuffer()
                    .append(StringUtil.getProperty("microedition.platform"))
                    .append(" Profile/").append(StringUtil.getProperty("microedition.profiles"))
                    .append(" Configuration/").append(StringUtil.getProperty("microedition.configuration")).toString());
            c.setRequestProperty("Accept", "text/html, application/xhtml+xml, text/vnd.wap.wml, text/css, image/*, */*;q=0.1");
            c.setRequestProperty("Accept-Charset", "utf-8, *;q=0.5");
            c.setRequestProperty("Connection", "Keep-Alive");
        } catch (IOException e) {
            // Headers can only be set before the request is sent; a connection already sent keeps
            // its own.
        }
    }
}
