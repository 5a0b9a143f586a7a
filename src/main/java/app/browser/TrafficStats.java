package app.browser;

import java.util.Hashtable;

/**
 * Usage counters that SyncManager.buildStatsRequest reports. counters: [0]-[2] WML pages (sum of
 * milliseconds to the response, sum of milliseconds to the end of the page, count), [3]-[5] the
 * same for other pages, [6] failed connections, [7]-[8] WML page bytes (sum, count), [9]-[10] the
 * same for other pages. tables holds five Hashtables of key to int[2] {count since the last report,
 * count at the last report}: [0] hosts loaded, [1] hosts that failed, [2] and [3] shortcut visits
 * of normal and fixed entries ("url@position"), [4] free for timed entries.
 */
public final class TrafficStats {
    public static int[] counters;
    public static Object[] tables;

    static {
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
}
