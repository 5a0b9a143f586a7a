package app.browser;

import java.util.Hashtable;

/**
 * Usage counters that SyncManager.buildStatsRequest reports. counters: [0]-[2] WML pages (sum of
 * milliseconds to the response, sum of milliseconds to the end of the page, count), [3]-[5] the
 * same for other pages, [6] failed connections, [7]-[8] WML page bytes (sum, count), [9]-[10] the
 * same for other pages. tables holds five Hashtables of key to int[2] {count since the last report,
 * count at the last report}: [0] hosts loaded, [1] hosts that failed, [2] and [3] shortcut visits
 * of normal and fixed entries ("url@position"), [4] free for timed entries.
 *
 * It also sends the browser's background requests to the sync server (TaskThread kinds 0, 1, 2
 * and 8), started by tick, TimerJob kind 0, once a minute.
 */
public final class TrafficStats {
    public static int[] counters;
    public static Object[] tables;

    // Minutes between two usage reports.
    private static final int REPORT_MINUTES = 10;
    private int ticks = 0;

    static {
        Static.regClass(8);
        cinitclone();
    }

    public static void cinitclone() {
        counters = new int[11];
        tables = new Object[5];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = new Hashtable();
        }
    }

    static void count(int table, String key) {
        if (key == null) {
            return;
        }
        Hashtable t = (Hashtable) tables[table];
        synchronized (t) {
            int[] n = (int[]) t.get(key);
            if (n == null) {
                t.put(key, n = new int[2]);
            }
            n[0]++;
        }
    }

    static synchronized void addPage(boolean wml, int waitMillis, int totalMillis, int bytes) {
        int at = wml ? 0 : 3;
        counters[at] += waitMillis;
        counters[at + 1] += totalMillis;
        counters[at + 2]++;
        at = wml ? 7 : 9;
        counters[at] += bytes;
        counters[at + 1]++;
    }

    /** TimerJob kind 0, once a minute: the icon queue, and every ten minutes the usage report. */
    public final void tick() {
        new TaskThread(8, null).start();
        if (++ticks % REPORT_MINUTES == 0) {
            new TaskThread(0, null).start();
        }
    }

    /** Kind 0: the counters go to the sync server and start again (the tables restart as they are written). */
    public static void reportStats() {
        if (!StringUtil.hasText(SyncManager.defaultUrl)) {
            return;
        }
        byte[] report = BrowserContext.current().getSyncManager().buildStatsRequest();
        counters = new int[11];
        send(65, report);
    }

    /** Kind 1: tells the sync server the client's state, ThemeStore.launchMode (1 once started). */
    public static void submitPending() {
        send(66, SyncManager.buildStateRequest(ThemeStore.launchMode));
    }

    /** Kind 2: reports the page to the URL-safety report server (Menu > Complaints). */
    public static void uploadItem(PageBuilder page) {
        SyncManager.reportPage(page);
    }

    /** Kind 8: the shortcuts queued for an icon are asked of the icon server. */
    public static void processQueue() {
        BrowserContext.current().getSyncManager().sendIcons();
    }

    /** A request of command cmd to the sync server, in the background, while one is set. */
    static void send(int cmd, byte[] body) {
        BrowserContext b = BrowserContext.current();
        if (StringUtil.hasText(SyncManager.defaultUrl)) {
            b.sendRequest(CacheFetcher.post(SyncManager.defaultUrl, 0, 0, null, body, cmd, 1, null, null, null, null, null),
                    CacheFetcher.request(b.currentScreen(), null, 2, CacheFetcher.createPage(cmd)));
        }
    }
}
