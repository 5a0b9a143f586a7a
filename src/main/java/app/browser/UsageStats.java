package app.browser;

/**
 * Records a visit to a start-page shortcut in TrafficStats: type 0 (normal) in table 2, type 1
 * (fixed) in table 3, keyed "url@position".
 */
public final class UsageStats {
    public static void recordVisit(String url, byte position, byte type) {
        if (url != null) {
            TrafficStats.count(type == 1 ? 3 : 2, new StringBuffer(url).append('@').append(position).toString());
        }
    }
}
