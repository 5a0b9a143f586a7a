/*
 * Thread that makes one call chosen by an integer kind; the caller gives the kind and the matching
 * target to the constructor and then starts the thread.
 */
package app.browser;

/**
 * Runs one job chosen by kind. task must have the type its case casts to, or run throws
 * ClassCastException. Other kinds do nothing.
 */
public final class TaskThread extends Thread {
    private Object task = null;
    private int kind = 0;

    public TaskThread(int kind, Object task) {
        this.kind = kind;
        this.task = task;
    }

    public final void run() {
        // Kinds 14 to 18 have no case and fall to default, so the thread ends without doing
        // anything.
        switch (kind) {
            case 0:
                // The static calls for kinds 0, 1, 8, 9, 10 and 19 ignore task, so it may be null
                // for them.
                TrafficStats.reportStats();
                return;
            case 1:
                TrafficStats.submitPending();
                return;
            case 2:
                TrafficStats.uploadItem((PageBuilder) task);
                return;
            case 3:
                ((CacheFetcher) task).perform();
                return;
            case 4:
                ((CacheFetcher) task).performFollowUp();
                return;
            case 5:
                ((FileBrowser) task).finishCopy();
                return;
            case 6:
                ((FileBrowser) task).finishRename();
                return;
            case 7:
                ((FileBrowser) task).finishDelete();
                return;
            case 8:
                TrafficStats.processQueue();
                return;
            case 9:
                BrowserContext.prepare();
                return;
            case 10:
                BrowserContext.cleanUp();
                return;
            case 11:
                ((BrowserContext) task).runLoad();
                return;
            case 12:
                // Priority 3 is below Thread.NORM_PRIORITY (5), so applying the selection yields
                // to normal-priority threads.
                setPriority(3);
                ((BrowserContext) task).apply(((BrowserContext) task).getContent().getSelection());
                return;
            case 13:
                ((BrowserContext) task).getContent().commit(true, -1);
                return;
            case 19:
                Registry.getInstance().sync();
                return;
            case 20: {
                // For kind 20, task is Object[]{FileBrowser, PageBuilder, String}.
                Object[] args = (Object[]) task;
                ((FileBrowser) args[0]).listDirectory((PageBuilder) args[1], (String) args[2]);
                break;
            }
            default:
                break;
        }
    }
}
