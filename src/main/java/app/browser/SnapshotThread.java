package app.browser;

import javax.microedition.lcdui.Image;

/**
 * Saves a screenshot off the paint thread; the work is SnapshotTask's.
 */
public final class SnapshotThread extends Thread {
    private final SnapshotTask task;

    public SnapshotThread(GameCanvas canvas, String target, Image shot, int quality, boolean report) {
        task = new SnapshotTask(canvas, target, shot, quality, report);
    }

    public void run() {
        task.execute();
    }
}
