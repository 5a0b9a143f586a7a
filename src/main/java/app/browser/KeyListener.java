package app.browser;

/**
 * A canvas whose held key is sent on by the long-press timer (TimerJob kind 2).
 */
public interface KeyListener {
    void sendCurrentKey();
}
