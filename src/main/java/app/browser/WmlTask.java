package app.browser;

/**
 * A task WmlDeckHandler collects from a deck: a card event (ontimer, onenterforward,
 * onenterbackward), an onevent of a given type, or an option's pick task. linkId is the page link
 * (PageBuilder.addLink) that holds the task's address and variables, 0 until one is assigned. Kind 1
 * marks a refresh task, whose variables go straight into CardStore.registry.
 */
public final class WmlTask {
    /** The event type, e.g. "ontimer" or "onpick". */
    public final String type;
    public int kind;
    public int linkId;

    public WmlTask(String type) {
        this.type = type;
    }
}
