package app.browser;

/**
 * Runs one job chosen by kind. task must have the type its case casts to, or run throws
 * ClassCastException. Kinds 16–18 and unknown kinds do nothing.
 */
public final class TaskThread extends Thread {
    private Object task = null;
    private int kind = 0;

    public TaskThread(int kind, Object task) {
        this.kind = kind;
        this.task = task;
    }

    public final void run() {
        switch (kind) {
            case 0:
                HttpCacheFetcher.reportStats();
                return;
            case 1:
                HttpCacheFetcher.submitPending();
                return;
            case 2:
                HttpCacheFetcher.uploadItem((PageBuilder) task);
                return;
            case 3:
                ((Worker) task).perform();
                return;
            case 4:
                ((Worker) task).performFollowUp();
                return;
            case 5:
                ((PageJob) task).start();
                return;
            case 6:
                ((PageJob) task).resume();
                return;
            case 7:
                ((PageJob) task).finish();
                return;
            case 8:
                HttpCacheFetcher.processQueue();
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
                // Priority is set on this thread before the selection is applied.
                setPriority(3);
                ((BrowserContext) task).apply(((BrowserContext) task).getContent().getSelection());
                return;
            case 13:
                ((BrowserContext) task).getContent().refresh();
                return;
            case 14:
                ((Transfer) task).send();
                return;
            case 15:
                ((Transfer) task).receive();
                return;
            case 19:
                Registry.getInstance().sync();
                return;
            case 20: {
                // For kind 20, task is Object[]{PageJob, PageBuilder, String}.
                Object[] args = (Object[]) task;
                ((PageJob) args[0]).submit((PageBuilder) args[1], (String) args[2]);
                break;
            }
            default:
                break;
        }
    }
}
