/*
 * TimerTask that makes one call on target chosen by kind, and swallows any Throwable from it.
 */
package app.browser;

import java.util.TimerTask;

public final class TimerJob extends TimerTask {
    private Object target = null;
    private byte kind = 0;

    public TimerJob(int kind, Object target) {
        // The kind is stored as a byte, and values other than 0, 1 and 2 do nothing when run.
        this.kind = (byte) kind;
        this.target = target;
    }

    public final void run() {
        try {
            switch (kind) {
                case 0:
                    ((TrafficStats) target).tick();
                    return;
                case 1:
                    ((BrowserContext) target).onTimer();
                    return;
                case 2:
                    ((KeyListener) target).sendCurrentKey();
                    return;
            }
        } catch (Throwable e) {
        }
    }
}
