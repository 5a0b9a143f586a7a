package app.browser;

/**
 * Drives WebClient.handle(): once when created (the first start) and again on every resume.
 */
public final class AppStarter {
    /**
     * Screenshot settings read by GameCanvas: [1] quality level (0 = off, 1 Micro to 4 High);
     * [2] where a shot is saved: a folder ending in '/' or a file, as a path or file: URL
     * ("file:///" = the first root); [3] "1" = save on a SnapshotThread, else in place.
     * [0] is unused.
     */
    public static String[] settings;

    private final HandlerUIIFace client;

    static {
        Static.regClass(18);
        cinitclone();
    }

    public AppStarter(HandlerUIIFace client) {
        this.client = client;
        client.handle();
    }

    public void resume() {
        client.handle();
    }

    public static void cinitclone() {
        String dir = System.getProperty("fileconn.dir.graphics");
        settings = new String[] {"", "0", dir != null ? dir : "file:///", "0"};
    }
}
