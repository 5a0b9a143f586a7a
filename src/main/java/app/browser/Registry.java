package app.browser;

/**
 * The client's registration with the sync server (TaskThread kind 19, on a fresh start): the
 * client request, with the sync address and the platform, in an upload under the user's tag.
 */
public final class Registry {
    public static Registry instance;

    static {
        Static.regClass(26);
        cinitclone();
    }

    public static void cinitclone() {
        instance = new Registry();
    }

    public static Registry getInstance() {
        return instance;
    }

    public final void sync() {
        TrafficStats.send(67, SyncManager.buildUploadRequest(ThemeStore.userTag,
                SyncManager.buildClientRequest(SyncManager.defaultUrl, StringUtil.getProperty("microedition.platform"))));
    }
}
