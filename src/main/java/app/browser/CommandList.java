/*
 * A List that keeps its construction type in mode and remembers the first command added as
 * defaultCommand.
 */
package app.browser;

import javax.microedition.lcdui.Command;

import javax.microedition.lcdui.List;

public final class CommandList extends List {
    public Command defaultCommand = null;
    public int mode = 0;

    public CommandList(String title, int type) {
        super(title, type);
        mode = type;
    }

    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
        // Only the first command becomes the default, and adding later commands never replaces it.
        if (defaultCommand == null) defaultCommand = cmd;
    }
}
