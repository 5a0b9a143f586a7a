/*
 * Extends the LCDUI Command with a short priority, kept apart from the Command's own ordering, and
 * an optional target string; every constructor ends in the four-argument one, which sets the
 * priority.
 */
package app.browser;

import javax.microedition.lcdui.Command;

public final class TaggedCommand extends Command {
	String target;
	short priority = -1;

	public TaggedCommand(String label, short priority, String target) {
		this(label, priority);
		this.target = target;
	}

	public TaggedCommand(String label, short priority) {
		// Defaults to command type Command.OK and ordering 1; target stays null.
		this(label, priority, Command.OK, 1);
	}

    public TaggedCommand(String label, short priority, int commandType, int ord) {
        super(label, commandType, ord);
        this.priority = priority;
    }
}
