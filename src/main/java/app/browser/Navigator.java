package app.browser;

import java.io.DataInputStream;

/**
 * Opens local files in the browser. rootPath and recentPath are the start directories FileBrowser
 * offers: the folder last chosen as root, and the folder of the last file opened.
 */
public final class Navigator {
    public static String rootPath;
    public static String recentPath;

    private final BrowserContext browser;

    static {
        Static.regClass(16);
        cinitclone();
    }

    public static void cinitclone() {
        rootPath = "/";
        recentPath = "/";
    }

    public Navigator(BrowserContext browser) {
        this.browser = browser;
    }

    /**
     * Closes the file browser and loads path, e.g. "/e/docs/a.html", as a file: URL.
     */
    public final void navigate(String path, FileBrowser from) {
        recentPath = path.substring(0, path.lastIndexOf('/') + 1);
        from.saveLastPath();
        browser.navigateBack();
        browser.openUrl(StringUtil.concat("file://", path), 0, 0, null);
    }

    /**
     * The rest of the stream unpacked with StringUtil.unpack, the codec of the packed protocol
     * bodies; null when the data cannot be read or unpacked.
     */
    public static byte[] decompress(DataInputStream in) {
        try {
            return StringUtil.unpack(StringUtil.readAll(in, -1, 1024));
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
