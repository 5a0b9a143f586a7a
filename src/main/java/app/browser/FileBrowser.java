/*
 * Implements a file manager screen and a directory or file picker that run over the device file
 * system and are shown as list pages. The constructor picks a start path and context menu from
 * mode and subMode. reload and navigateTo start a TaskThread through launchListing, and
 * listDirectory then fills a PageBuilder with one option row per entry. Each row carries an
 * {label, name, {kind, attr}} payload, which selectedData and selectedEntry recover from the
 * focused chunk. handleCommand, handleAction and onKey turn soft keys, menu ids and keys into
 * navigation, copy, paste, rename, delete, property and selection steps. currentPath, the static
 * lastPath, copySource/copyName and pendingRename carry state between these calls.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * File system browser screen with file operations.
 */
public final class FileBrowser extends BaseScreen {

    /**
     * These are the soft keys of the rename form: renameCmd submits it, and cancelCmd leaves it.
     * cancelCmd also closes the properties card.
     */
    private TaggedCommand renameCmd = null;
    private TaggedCommand cancelCmd = null;
    /* temporary data object for pending rename operation: new name and path */
    private Object pendingRename = null;
    /* source file path for file copy */
    private String copySource = null;
    /** name of the file to paste */
    private String copyName = null;

    /** last visited directory */
    public static String lastPath;
    /**
     * Picks the role. 0 manages files, 1 hands a directory back through action 100, and 2 hands a
     * file back through action 102. Any other value leaves the commands and the menu unset.
     */
    private byte mode = 0;
    /**
     * In mode 0, 1 limits listings to folders and .uhtml files and enables opening them. In mode 1
     * it chooses whether a picked directory is stored as Navigator.rootPath (0) or recentPath (1).
     */
    private byte subMode = 0;
    /* cached root entries for root directory */
    private Vector rootEntries;


    /**
     * Mode 0 is the full manager with rename, cancel and context menu 0; modes 1 and 2 get menus 1
     * and 2. subMode only selects the start path here, and any unhandled subMode keeps "/" as the
     * start.
     */
    public FileBrowser(BrowserContext c, Screen s, int mode, int subMode) {
        super(c, s);
        this.mode = (byte) mode;
        this.subMode = (byte) subMode;
        // The default that unhandled mode and subMode combinations keep.
        currentPath = "/";

        if (this.mode == 0) {
            if (this.subMode == 0) {
                // initStatics sets lastPath to "/", so mode 0 starts at the root list until
                // saveLastPath has stored a real directory.
                currentPath = FileBrowser.lastPath;
            } else if (this.subMode == 1) {
                currentPath = Navigator.recentPath;
            }
            // handleCommand opens the context menu for leftCmd. rightCmd goes up one level, or
            // leaves the browser when at the root.
            leftCmd = new TaggedCommand(WebClient.commandLabels[0], (short) -1);
            rightCmd = new TaggedCommand(WebClient.commandLabels[7], (short) -1);

            // Only mode 0 creates these two commands. In other modes they stay null and never
            // match the non-null commands that reach handleCommand.
            renameCmd = new TaggedCommand(WebClient.commandLabels[5], (short) -1);
            cancelCmd = new TaggedCommand(WebClient.commandLabels[1], (short) -1);
            // localMenu must exist before the left command can open it.
            addMenu(0, this.subMode);
            setSoftKeys(leftCmd, rightCmd);
        } else if (this.mode == 1) {
            if (this.subMode == 0) {
                currentPath = Navigator.rootPath;
            } else if (this.subMode == 1) {
                currentPath = Navigator.recentPath;
            }
            leftCmd = new TaggedCommand(WebClient.commandLabels[0], (short) -1);
            rightCmd = new TaggedCommand(WebClient.commandLabels[7], (short) -1);

            addMenu(1, this.subMode);
            setSoftKeys(leftCmd, rightCmd);
        } else if (this.mode == 2) {
            currentPath = Navigator.rootPath;
            leftCmd = new TaggedCommand(WebClient.commandLabels[0], (short) -1);
            rightCmd = new TaggedCommand(WebClient.commandLabels[7], (short) -1);
            addMenu(2, this.subMode);
            setSoftKeys(leftCmd, rightCmd);
        }

        // Computed after the start path is chosen. listDirectory reads it only when the resolved
        // path is "/".
        rootEntries = loadRoots();
    }

    /**
     * At the root list only the right command is offered, so the context menu can't be opened
     * there.
     */
    public final void setSoftKeys(TaggedCommand l, TaggedCommand r) {
        if (isAtRoot()) {
            /* no left command on top level */
            screen.setActions(null, r);
        } else {
            screen.setActions(l, r);
        }
    }

    /**
     * Relists currentPath into the given builder, or into a fresh one when c is null.
     */
    public final void reload(PageBuilder c) {
        launchListing(c, currentPath);
    }

    /**
     * "/" is the virtual list of roots and special folders, not a real directory. Real directories
     * come from navigateTo and end with '/'.
     */
    private final boolean isAtRoot() {
        return "/".equals(currentPath);
    }

    /**
     * The thread gets this browser, the builder and the path. The builder is pushed on the screen
     * right after the thread starts.
     */
    private void launchListing(PageBuilder c, String path) {
        if (c == null) {
            c = PageBuilder.create();
        }
        Object[] param = {this, c, path};
        new TaskThread(20, param).start();
        screen.pushItem(c);
    }

    /**
     * list directory
     * @param path new path
     */
    public final void listDirectory(PageBuilder c, String path) {
        FileHandle dir = null;
        String[] list = null;
        try {
            // A path other than "/" is tried first. If it can't be opened or listed, the code
            // falls back to the root list instead of failing.
            if (!"/".equals(path)) {
                // open may return null, which leaves list null and causes the same fallback.
                dir = FileHandle.open(path, Connector.READ_WRITE);
                try {
                    if (dir != null) {
                        list = dir.list();
                    }
                } catch (Exception x) {
                    path = "/";
                }
                // not allowed to list directory, display roots instead
                if (list == null) {
                    path = "/";
                }
            }
            if ("/".equals(path)) {
                // This handle, opened without a path, is used only for listRoots.
                FileHandle roots = FileHandle.open(null, -1);
                list = roots != null ? roots.listRoots() : null;
            }
            // Reaching here means even the roots couldn't be listed. Without a file API a specific
            // message is shown, otherwise a general failure. saveLastPath then pops the screen
            // items.
            if (list == null) {
                if (!BrowserContext.hasFileApi()) {
                    controller.showMessage(WebClient.dialogLabels[50] + WebClient.fileManagerLabels[33]);
                } else {
                    controller.showFailure();
                }
                saveLastPath();
                return;
            }
            // currentPath changes only after a listing succeeds. After a fallback it becomes "/",
            // and the soft keys are reset below to match.
            currentPath = path;
            if (c == null) {
                c = PageBuilder.create();
            }
            c.mode = 1;
            // The "ext:fls" URL marks the listing page. The rename form uses "ext:fls-rename",
            // which handleCommand checks before acting.
            c.setUrl("ext:fls");
            c.setStateBit(10);
            c.setStateBit(9);
            c.setStateBit(15);
            c.stateFlags |= (1 << 3);

            c.printFlags |= 2;
            c.beginBody();
            c.beginBlock();

            // A row spans the screen width minus both side margins, e.g. width 240 with margin 4
            // gives 232. It is the default font height plus 4 pixels tall.
            int w = BrowserContext.screenWidth - (c.sideMargin << 1);
            int h = StringUtil.fontHeight(BrowserContext.defaultFont) + 4;
            c.mode = 0;
            if (!isAtRoot()) {
                // Each option payload is {label, name, {kind, attr}}, where kind 1 is a directory
                // and 0 a file. activateSelection and drawEntry pass attr to
                // StringUtil.hasPermission(attr, 2) to choose between going up and entering the folder;
                // ".." carries attr 3.
                Screen.addOption(c, 57, w, h, new Object[]{"..", "..", new byte[]{1, 3}});
            } else {
                // At the root, the special folders from loadRoots come first and the listRoots
                // entries follow.
                for (int i = 0; i < rootEntries.size(); ++i) {
                    Screen.addOption(c, 57, w, h, (Object[]) rootEntries.elementAt(i));
                }
            }

            if (subMode == 1) {
                /* no order, just list them */
                for (int i = 0; list != null && i < list.length; ++i) {
                    String file = list[i];
                    boolean isFile = !file.endsWith("/");
                    /* only folders and .uhtml files */
                    if (isFile && !file.endsWith(".uhtml")) {
                        continue;
                    }
                    /* filter out paths */
                    int pos = file.indexOf('/', 0);
                    // A name with a slash anywhere but its last character is skipped, e.g. "a/b"
                    // is dropped while "a/" is kept as a folder.
                    if (pos >= 0 && pos < file.length() - 1) {
                        continue;
                    }
                    if (!isFile) {
                        // The trailing slash is removed for display; navigateTo adds it back when
                        // the folder is entered.
                        file = file.substring(0, file.length() - 1);
                    }
                    // kind and attr are both 1 for folders and 0 for files. 57 is the row id that
                    // activateSelection later checks.
                    Screen.addOption(c, 57, w, h, new Object[]{file, file, new byte[]{isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1}});
                }
            } else {
                /* list directories before files */
                for (int i = 0; i < 2; ++i) {
                    for (int j = 0; list != null && j < list.length; ++j) {
                        String file = list[j];
                        boolean isFile = !file.endsWith("/");
                        /* folders in the first pass, files in the second */
                        if ((isFile && i == 0) || (!isFile && i != 0)) {
                            continue;
                        }
                        /* filter out paths */
                        int pos = file.indexOf('/', 0);
                        if (pos >= 0 && pos < file.length() - 1) {
                            continue;
                        }
                        if (!isFile) {
                            file = file.substring(0, file.length() - 1);
                        }
                        Screen.addOption(c, 57, w, h, new Object[]{file, file, new byte[]{isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1}});
                    }
                }
            }

            // The page is closed and committed only after every row is added, including when the
            // list is empty.
            c.closeNode();
            c.endDocument();
            c.commit(true, -1);
            // Reapplied because the listing may have moved onto or off the root list.
            setSoftKeys(leftCmd, rightCmd);
        } catch (Exception x) {
            saveLastPath();
            // Security errors are recognised from the exception text and get the same message as a
            // missing file API.
            if (x.toString().toLowerCase().indexOf("securityexception") != -1) {
                controller.showMessage(WebClient.dialogLabels[50] + WebClient.fileManagerLabels[33]);
            } else {
                controller.showFailure();
            }
        } finally {
            // Also runs after the early return above, so the screen is repainted and dir is closed
            // on every path.
            screen.requestRepaint();
            // cleanup
            try {
                if (dir != null && !dir.isClosed()) {
                    dir.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Commands are matched by identity against this browser's own objects. Any other non-null
     * command goes to screen.performAction.
     */
    public final void handleCommand(TaggedCommand cmd) {
        if (cmd == null) {
            return;
        }
        if (cmd == leftCmd) {
            // show context menu
            screen.overlay.attach(screen);
            screen.requestRepaint();
        } else if (cmd == rightCmd) {
            // The right key first closes an open overlay. Otherwise it goes to the parent
            // directory, and leaves the browser only from the root list.
            if (screen.overlay != null && screen.overlay.openState == 1) {
                screen.overlay.close();
                screen.requestRepaint();
            } else {
                if (!isAtRoot()) {
                    navigateTo(null);
                } else {
                    saveLastPath();
                    controller.navigateBack();
                }
            }
        } else if (cmd == cancelCmd) {
            // The browser's soft keys are restored before executeCommand(-1) runs on the screen.
            setSoftKeys(leftCmd, rightCmd);
            screen.executeCommand((byte) -1);
        } else if (cmd == renameCmd) {
            // send task to thread
            PageBuilder c = screen.currentItemResolved();
            // Fields come as name/value columns: row 0 holds the names and row 1 their values.
            String[][] fields = c.collectFields();
            /* only this particular form is handled here */
            if (c.url.equals("ext:fls-rename") && fields != null && (fields[0][0] != null && fields[0][0].equals("n")) && (fields[0][1] != null && fields[0][1].equals("h")) && (fields[1][0] != null && fields[1][1] != null)) {
                String name = fields[1][0];
                String path = fields[1][1];
                // pendingRename holds {new name, source path}, the order finishRename reads back:
                // index 1 is the source and index 0 the target.
                pendingRename = new String[]{name, path};
                new TaskThread(6, this).start();
            }
        } else if (cmd != null && screen != null) {
            screen.performAction(cmd);
        }
    }

    /** save last working directory */
    public final void saveLastPath() {
        lastPath = currentPath;
        screen.popItems();
    }

    /* returns true if some file is selected */
    private boolean hasSelection() {
        // Checks only that the top card has a focused node and index. selectedData adds the bounds
        // and validity checks.
        PageBuilder c = screen.currentItemResolved();
        return c.currentNode != null && c.currentIndex != -1;
    }

    /**
     * Joins currentPath with payload element 0, the row's label, e.g. "/e/" and "docs" give
     * "/e/docs" with no trailing slash.
     */
    private String currentItemPath() {
        return currentPath + (String) ((Object[]) selectedEntry(selectedData()))[0];
    }

    private String currentItemName() {
        return (String) ((Object[]) selectedEntry(selectedData()))[0];
    }

    /**
     * Handles the menu ids added in addMenu, plus id 1 and the direct calls made from onKey and
     * activateSelection.
     */
    public final void handleAction(byte cmdId, Object data) {
        switch (cmdId) {
            case 1: // open
                // Open behaves exactly like pressing FIRE on the focused row.
                onKey(Canvas.FIRE, new int[1]);
                break;
            case 21: // delete
                if (!hasSelection()) {
                    break;
                }
                // isWritable also rejects the ".." row, whose attr makes hasPermission(attr, 2)
                // true, as activateSelection relies on.
                if (!isWritable()) {
                    break;
                }
                // When screen.openMenu returns true, nothing more happens here. Only a false
                // return starts the delete task directly.
                if (screen.openMenu((byte) -121, cmdId, null)) {
                    break;
                }
                new TaskThread(7, this).start();
                break;
            case 3: // paste
                // copyName is never cleared after a paste, so the same file can be pasted again
                // into other folders.
                if (!hasCopyName()) {
                    controller.showMessage(WebClient.fileManagerLabels[18]);
                    break;
                }
                new TaskThread(5, this).start();
                break;
            case 23: { // copy
                if (!hasSelection()) {
                    break;
                }
                // Copy only records the source path and name; no bytes move until paste. Entries
                // whose attr passes hasPermission(attr, 1) get a failure instead.
                if (!StringUtil.hasPermission(selectedType(), 1)) {
                    copySource = currentItemPath();
                    copyName = currentItemName();
                    controller.showMessage(WebClient.fileManagerLabels[17]);
                    break;
                }
                controller.showFailure();
                break;
            }
            case 24: // rename
                if (!hasSelection()) {
                    break;
                }
                if (!isWritable()) {
                    break;
                }
                // A separate form card is pushed on top of the listing. handleCommand later reads
                // it back through currentItemResolved.
                PageBuilder c = PageBuilder.create();
                try {
                    c.setUrl("ext:fls-rename");
                    c.mode = 1;
                    c.beginBody();
                    c.beginBlock();
                    c.setTitleString(WebClient.fileManagerLabels[7]);
                    c.appendChars(currentItemPath().toCharArray());
                    c.newLine();
                    /* input field for the new name */
                    c.addField(0, "n", null, currentItemName(), BrowserContext.defaultFont, 4, 512, -1, 2, 1, false);
                    // Field "h" carries the full source path, which the rename command reads as
                    // fields[1][1].
                    c.addField(0, "h", null, currentItemPath());
                    c.commit(true, -1);
                    c.closeNode();
                    c.endDocument();
                    screen.pushItem(c);
                    // cancelCmd restores the browser's own soft keys through setSoftKeys.
                    screen.setActions(renameCmd, cancelCmd);
                } catch (Exception x) {
                } finally {
                    screen.requestRepaint();
                }
                break;
            case 25: // properties
                if (!hasSelection()) {
                    break;
                }
                if (!isWritable()) {
                    break;
                }
                // Reuses the variable c from the rename case, since both share the switch scope.
                c = PageBuilder.create();
                FileHandle dir = null;
                c.mode = 1;
                try {
                    c.setUrl("ext:fls-attribute");
                    c.beginBody();
                    c.beginBlock();
                    c.setTitleString(WebClient.fileManagerLabels[9]);
                    c.setAttribute(3, 1602765);
                    c.beginBlock();
                    c.appendChars(StringUtil.label(WebClient.fileManagerLabels[16], ":").toCharArray());
                    c.closeNode();
                    c.appendChars(currentItemName().toCharArray());
                    c.newLine();
                    c.setAttribute(3, 1602765);
                    c.beginBlock();
                    c.appendChars(StringUtil.label(WebClient.fileManagerLabels[10], ":").toCharArray());
                    c.closeNode();
                    c.appendChars(currentPath.toCharArray());
                    c.newLine();
                    // Opened only after the name and directory rows exist. If opening or any
                    // attribute call throws, the card is never pushed and a failure is shown.
                    dir = FileHandle.open(currentItemPath(), Connector.READ_WRITE);
                    c.setAttribute(3, 6535423);
                    c.beginBlock();
                    c.appendChars(StringUtil.label(WebClient.fileManagerLabels[11], ":").toCharArray());
                    c.closeNode();
                    // Directories report getLength and files getSize. The value is cast to int
                    // before formatting.
                    c.appendChars(StringUtil.formatSize((int) (dir.isDirectory() ? dir.getLength() : dir.getSize())).toCharArray());
                    c.addLineNode();
                    c.appendChars(StringUtil.label(WebClient.fileManagerLabels[12], ":").toCharArray());
                    c.appendChars(StringUtil.formatValue(-1, dir.getLastModified()).toCharArray());
                    c.addLineNode();
                    c.appendChars(StringUtil.label(WebClient.fileManagerLabels[13], ":").toCharArray());
                    // Each of the three flags picks one of two dialog labels by its boolean
                    // result.
                    c.appendChars((dir.canRead() ? WebClient.dialogLabels[120] : WebClient.dialogLabels[121]).toCharArray());
                    c.newLine();
                    c.appendChars(StringUtil.label(WebClient.fileManagerLabels[14], ":").toCharArray());
                    c.appendChars((dir.canWrite() ? WebClient.dialogLabels[120] : WebClient.dialogLabels[121]).toCharArray());
                    c.newLine();
                    c.appendChars(StringUtil.label(WebClient.fileManagerLabels[15], ":").toCharArray());
                    c.appendChars((dir.isHidden() ? WebClient.dialogLabels[120] : WebClient.dialogLabels[121]).toCharArray());
                    c.newLine();
                    c.closeNode();
                    c.endDocument();
                    screen.pushItem(c);
                    // Only cancelCmd is offered on the properties card; there is nothing to
                    // submit.
                    screen.setActions(null, cancelCmd);
                } catch (Exception x) {
                    controller.showFailure();
                } finally {
                    // cleanup
                    try {
                        if (dir != null && !dir.isClosed()) {
                            dir.close();
                        }
                    } catch (Exception ignore) {
                    }
                    screen.requestRepaint();
                }
                break;
            case 103: // clear the target field
                if (controller != null) {
                    // Empties the requesting parent's text, then leaves the browser as back does.
                    screen.parent.setText("");
                }
                saveLastPath();
                controller.navigateBack();
                break;
            case 102: // select the file to save to
                /* selected option is in the top-most fetched card, not in the dialog */
                if (!hasSelection()) {
                    break;
                }
                if (!isWritable()) {
                    break;
                }
                /* check attributes */
                int type = selectedType();
                // Type -1 is rejected here as in isWritable. Otherwise the entry must fail
                // hasPermission(type, 1), the same test copy uses.
                boolean selectable = (type == -1 ? false : !StringUtil.hasPermission(type, 1));
                if (!selectable) {
                    break;
                }
                // Only mode 2 stores anything. In every mode the browser is left through
                // navigateBack below.
                if (this.mode == 2) {
                    if (controller != null) {
                        PageBuilder target = screen.parent.currentItemResolved();
                        String value = target.getStringValue();
                        // A maxSize of -1 means no limit. Neither the size warning nor the name
                        // prompt stops the navigateBack below; they only skip storing the chosen
                        // path.
                        int maxSize = target.getIntValue();
                        String name = currentItemPath();
                        // fileSize gives -1 for a file it can't open, which never exceeds a limit.
                        // A limit of 1000 with a 2048-byte file shows the prompt.
                        if (maxSize != -1 && maxSize < fileSize(name)) {
                            screen.showStrictPrompt(new String[]{StringUtil.label(WebClient.dialogLabels[130], StringUtil.formatSize(maxSize))});
                        } else if (StringUtil.isValidName(value) && StringUtil.indexOfIn(value, FileHandle.typeSuffix(name).substring(1), 0) == -1) {
                            screen.showStrictPrompt(new String[]{WebClient.dialogLabels[131]});
                        } else {
                            // On success the full path fills the requesting card's field, and
                            // this directory becomes the next rootPath.
                            target.setFocusedValue(name.toCharArray());
                            Navigator.rootPath = currentPath;
                            saveLastPath();
                        }
                    } else {
                        saveLastPath();
                    }
                }
                controller.navigateBack();
                break;
            case 101: // back
                saveLastPath();
                controller.navigateBack();
                break;
            case 100: // select directory
                // Only mode 1 stores the directory; other modes just go back.
                if (mode == 1) {
                    // The parent gets currentPath, the folder being shown, not the focused row.
                    screen.parent.setText(currentPath);
                    saveLastPath();
                    if (subMode == 0) {
                        Navigator.rootPath = currentPath;
                    } else if (subMode == 1) {
                        Navigator.recentPath = currentPath;
                    }
                }
                controller.navigateBack();
                break;
            case 104: // open selected entry
                // Handles the same selection logic as FIRE, whatever the mode.
                activateSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Relists the current directory in both outcomes, since navigateTo("") appends nothing, then
     * reports the result.
     */
    public final void finishCopy() {
        if (copyFile()) {
            navigateTo("");
            controller.showSuccess();
        } else {
            navigateTo("");
            controller.showFailure();
        }
    }

    /**
     * A paste is possible only after a copy has stored a non-empty name.
     */
    public final boolean hasCopyName() {
        if (copyName == null || copyName.length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Copies a file, or with isCard a byte array held in card.photos, into outputStream in 10 KB
     * blocks. The copy stops early when loader becomes inactive, and outputStream is never closed
     * here.
     */
    public static final void copyWithProgress(String filePath, OutputStream outputStream, CacheFetcher loader, PageBuilder card, int index, int count, boolean isCard) {
        FileHandle fh = null;
        ByteArrayInputStream bais = null;
        InputStream is = null;
        int totalSize = 0;
        long lastTime = 0;
        byte[] fileArray = null;
        try {
            if (isCard) {
                if (card != null && card.photos != null) {
                    // The record index is the text between the fixed prefix and ".png", e.g. a
                    // path ending in "3.png" reads element 3 of card.photos.
                    String pid = filePath.substring("photo://UC_Photo_".length(), filePath.indexOf(".png"));
                    int recordId = Integer.parseInt(pid);
                    fileArray = (byte[]) card.photos.elementAt(recordId);
                }
                if (fileArray != null) {
                    bais = new ByteArrayInputStream(fileArray);
                    is = new DataInputStream(bais);
                }
            } else {
                fh = FileHandle.open(filePath, Connector.READ_WRITE);
                // Directories and missing files leave is null, so nothing is written.
                if (!fh.isDirectory() && fh.exists()) {
                    is = fh.openInputStream();
                }
            }
            if (is != null) {
                byte[] buffer = new byte[10240];
                int bytesRead = 0;
                StringBuffer progress = new StringBuffer(WebClient.downloadLabels[24]);
                // For card data the total is the byte array length; for files it is the size the
                // handle reports.
                long filesize = isCard ? fileArray.length : fh.getSize();
                // The loop ends at end of stream or as soon as the loader stops running. Bytes
                // already written stay in outputStream.
                while ((bytesRead = is.read(buffer)) != -1 && loader.isRunning()) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalSize += bytesRead;
                    // Progress is updated at most once a second. lastTime starts at 0, so the
                    // first block updates at once.
                    if ((System.currentTimeMillis() - lastTime) > 1000) {
                        // Cuts the buffer back to the label prefix, so one StringBuffer serves
                        // every update.
                        progress.setLength(WebClient.downloadLabels[24].length());
                        if (count > 1) {
                            // The counter is 1-based, e.g. index 1 with count 3 shows " [2/3]
                            // ".
                            progress.append(" [").append(index + 1).append('/').append(count).append("] ");
                        }
                        progress.append(StringUtil.formatSize(totalSize)).append('/').append(StringUtil.formatSize(filesize));
                        String message = progress.toString();
                        if (loader.isRunning()) {
                            loader.setMessage(message);
                        }
                        lastTime = System.currentTimeMillis();
                    }
                }
                // Runs after a stopped copy too, as long as an input stream was opened.
                StringUtil.clearStatus();
            }
        } catch (Throwable x) {
            // errors end the copy silently
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ex) {
                }
            }
            if (fh != null && !fh.isClosed()) {
                try {
                    fh.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Fails without touching any file when nothing was copied or the current directory is the root
     * list. The destination is currentPath + copyName and is created when absent.
     */
    private final boolean copyFile() {
        if (copyName == null || copyName.length() == 0 || isAtRoot()) {
            return false;
        }
        boolean success = true;
        FileHandle source = null;
        FileHandle dest = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // open target and source
            dest = FileHandle.open(currentPath + copyName, Connector.READ_WRITE);
            source = FileHandle.open(copySource, Connector.READ_WRITE);
            // A missing destination is created before its output stream is opened.
            if (!dest.exists()) {
                dest.create();
            }
            is = source.openInputStream();
            os = dest.openOutputStream();
            // Copies in 1 KB blocks until read returns 0 or -1.
            byte[] b = new byte[1024];
            int len = 0;
            while ((len = is.read(b, 0, b.length)) > 0) {
                os.write(b, 0, len);
            }
            // Closed inside the try so that a close error marks the copy as failed. The finally
            // block closes again and ignores errors.
            is.close();
            os.close();
        } catch (Exception x) {
            success = false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (source != null && !source.isClosed()) {
                    source.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (dest != null && !dest.isClosed()) {
                    dest.close();
                }
            } catch (Exception ignored) {
            }
        }
        return success;
    }

    /**
     * pendingRename must already have been set by the rename command. It is read as {new name,
     * source path}.
     */
    public final void finishRename() {
        if (renameFile(((String[]) pendingRename)[1], ((String[]) pendingRename)[0])) {
            navigateTo("");
            controller.showSuccess();
        } else {
            navigateTo("");
            controller.showFailure();
        }
    }

    /**
     * Both names must pass StringUtil.isValidName. dest is cut to 200 characters, e.g. a 250-character
     * name keeps its first 200. Any exception yields false.
     */
    public static boolean renameFile(String src, String dest) {
        boolean success = true;
        FileHandle dir = null;
        try {
            if (!StringUtil.isValidName(src) || !StringUtil.isValidName(dest)) {
                success = false;
            } else {
                if (dest.length() > 200) {
                    dest = dest.substring(0, 200);
                }
                dir = FileHandle.open(src, Connector.READ_WRITE);
                // dest is passed to rename as a name, not as a full path.
                dir.rename(dest);
            }
        } catch (Exception ex) {
            success = false;
        } finally {
            // cleanup
            try {
                if (dir != null && !dir.isClosed()) {
                    dir.close();
                }
            } catch (Exception ignore) {
            }
        }
        return success;
    }

    /**
     * The selection is read when this runs, through currentItemPath, so whatever row is focused
     * then is deleted.
     */
    public final void finishDelete() {
        if (deleteFile(currentItemPath())) {
            navigateTo("");
            controller.showSuccess();
        } else {
            navigateTo("");
            controller.showFailure();
        }
    }

    /**
     * Returns false on any open or delete exception. The handle is closed whenever it is still
     * open.
     */
    public static boolean deleteFile(String src) {
        boolean success = true;
        FileHandle dir = null;
        try {
            dir = FileHandle.open(src, Connector.READ_WRITE);
            dir.delete();
        } catch (Exception ex) {
            success = false;
        } finally {
            // cleanup
            try {
                if (dir != null && !dir.isClosed()) {
                    dir.close();
                }
            } catch (Exception ignore) {
            }
        }
        return success;
    }

    public final void onKey(int key, int[] keys) {
        // forward keys to an open popup
        if (screen.overlay != null && screen.overlay.openState == 1) {
            screen.overlay.onKey(key);
            return;
        }
        // forward keys to an open menu
        if (screen.menu != null && screen.menu.openState == 1) {
            screen.menu.onKey(key);
            return;
        }
        switch (key) {
            case -8:
                // This key runs the delete action and then leaves the browser through
                // navigateBack.
                handleAction((byte) 21, null);
                controller.navigateBack();
                break;
            case -7:
                // -7 and -6 pass the screen's right and left actions to handleCommand, so they
                // behave like the soft-key commands.
                handleCommand(screen.getRightAction());
                break;
            case -6:
                handleCommand(screen.getLeftAction());
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                // activateSelection returns false only for rows without the 57 id, and those fall
                // through to routeKey. A true result, including when nothing is selected, consumes
                // the key.
                if (activateSelection()) {
                    break;
                }
            default:
                screen.routeKey(key, keys);
                break;
        }
    }

    /**
     * False when the selection has type -1 or when StringUtil.hasPermission(type, 2) is true. Delete,
     * rename, properties and file selection all require true.
     */
    public final boolean isWritable() {
        int type = selectedType();
        if (type == -1) {
            return false;
        }
        if (StringUtil.hasPermission(type, 2)) {
            return false;
        }
        return true;
    }

    /**
     * Reads attr, element 1 of the payload's byte array. Callers check hasSelection first.
     */
    private final int selectedType() {
        Object file = selectedEntry(selectedData());
        byte[] attrs = (byte[]) ((Object[]) file)[2];
        return attrs[1];
    }

    /**
     * Items hold either raw byte data or a Chunk. Returns null when the index is out of range or
     * rejected by isValidSelection.
     */
    private byte[] selectedData() {
        PageBuilder c = screen.currentItemResolved();
        Chunk node = c.currentNode;
        int index = c.currentIndex;
        byte[] chunkData = null;
        if (node != null && index >= 0 && index < node.count && c.isValidSelection(node, index)) {
            if (node != null && index != -1) {
                chunkData = node.items[index] instanceof byte[] ? (byte[]) node.items[index] : ((Chunk) node.items[index]).data;
            }
        } else {
            chunkData = null;
        }
        return chunkData;
    }

    /**
     * The index into c.forms is stored in the chunk at Screen.marker. Callers cast the result
     * to the Object[] payload given to addOption.
     */
    private Object selectedEntry(byte[] chunkData) {
        PageBuilder c = screen.currentItemResolved();
        int index = Chunk.findValue(chunkData, Screen.marker, 0);
        return c.forms.elementAt(index);
    }

    /**
     * Returns whether the key was consumed: true for no selection and for handled rows, false for
     * rows not made by addOption with id 57.
     */
    private boolean activateSelection() {
        byte[] chunkData = selectedData();
        if (chunkData == null) {
            return true;
        }
        if (chunkData[0] != 57) {
            return false;
        }

        Object option = selectedEntry(chunkData);
        byte[] info = (byte[]) ((Object[]) option)[2];
        if (info[0] == 1) { // directory
            if (StringUtil.hasPermission(info[1], 2)) {
                // The ".." row, whose attr passes hasPermission(attr, 2), goes up; other folders
                // are entered by name.
                navigateTo(null); // parent
            } else {
                navigateTo((String) ((Object[]) option)[1]); // folder
            }
        } else if (info[0] == 0) {// file
            // select
            if (mode == 1) {
                handleAction((byte) 100, null);
            } else if (mode == 2) {
                handleAction((byte) 102, null);
            } else if (mode == 0) {
                // Without browser access and with subMode 0, selecting a file does nothing but
                // still consumes the key.
                if ((BrowserContext.hasBrowserAccess() || subMode == 1)) {
                    // open file in navigator
                    (new Navigator(controller)).navigate(currentItemPath(), this);
                }
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * get listing for a new path
     * @param subdir sub directory to enter, null for the parent directory
     */
    private void navigateTo(String subdir) {
        StringBuffer sb = new StringBuffer(30);
        if (subdir == null) {
            if (isAtRoot()) {
                return;
            }
            // Going up from "/e/docs/" gives "/e/"; going up from "/e/" gives "/", the root list.
            sb.append(FileBrowser.parentPath(currentPath));
        } else {
            /* just go to new path */
            sb.append(currentPath).append(subdir);
            // "" relists the current directory. Names get a trailing slash, e.g. "/e/" plus "docs"
            // gives "/e/docs/".
            if (!"".equals(subdir) && !subdir.endsWith("/")) {
                sb.append('/');
            }
        }
        launchListing(null, sb.toString());
        screen.requestRepaint();
    }

    /**
     * Scans "/e/docs/" from the end. The slash at 7 makes mark 1, the slash at 2 sets mark to 2,
     * and substring(0, 3) gives "/e/". For "/e/", mark becomes 0 and the result is "/".
     */
    private static String parentPath(String path) {
        String result = path;
        // counts slashes from the end; at the second one it holds that slash's index
        int mark = 0;
        for (int i = path.length() - 1; i >= 0; --i) {
            if (path.charAt(i) == '/') {
                if (mark == 1) {
                    mark = i;
                    break;
                }
                mark++;
            }
        }
        // trim off the last directory part
        if (mark >= 0) {
            result = result.substring(0, mark + 1);
        }
        return result;
    }

    /** callback called by the page renderer to draw the list item */
    public static boolean drawEntry(ClipPainter g, PageBuilder c, byte[] attrs, Object entry) {
        int ix = Chunk.getFirst(attrs, 1);
        int iy = Chunk.getSecond(attrs, 1) + 2;
        int iw = Chunk.getFirst(attrs, 5);
        int ih = Chunk.getSecond(attrs, 5);
        // (ih - 15) >> 1 centres a 15-pixel icon, e.g. row height 21 gives an offset of 3.
        int icony = iy + ((ih - 15) >> 1);
        String title = (String) ((Object[]) entry)[0];
        byte[] type = (byte[]) ((Object[]) entry)[2];
        Image icon = null;
        // Folders get icon 27 for the ".." row and 26 otherwise; files get 28. Any other kind is
        // drawn without an icon.
        if (type[0] == 1) {
            if (StringUtil.hasPermission(type[1], 2)) {
                icon = ThemeStore.getIcon(27);
            } else {
                icon = ThemeStore.getIcon(26);
            }
        } else if (type[0] == 0) {
            icon = ThemeStore.getIcon(28);
        }
        if (icon != null) {
            g.drawImage(icon, ix, icony, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(ThemeStore.palette[250]);
        // trim the string to fit the free width
        String fitted = StringUtil.truncate(title, iw - 13 - 2, c.font, null);
        g.setFont(StringUtil.getFont(c.font));
        g.drawAligned(fitted, ix + 13 + 2, iy, iw - 13 - 2, ih, 1, 2, true);
        return true;
    }

    /**
     * add a context menu
     * @param m type of menu
     */
    private final void addMenu(int m, int sm) {
        String[] labels = WebClient.fileManagerLabels;
        // localMenu is replaced on each call. Its item ids are the cases handled in handleAction.
        localMenu = new Menu(10, -121, controller);
        if (m == 0) {
            // The open item appears under the same condition activateSelection uses before opening
            // a file.
            if (BrowserContext.hasBrowserAccess() || sm == 1) {
                localMenu.addItem(labels[3], (byte) 104, null);
            }
            localMenu.addItem(labels[4], (byte) 21, null);
            localMenu.addItem(labels[5], (byte) 23, null);
            localMenu.addItem(labels[7], (byte) 24, null);
            localMenu.addItem(labels[9], (byte) 25, null);
            localMenu.addItem(labels[6], (byte) 3, null);
            localMenu.addItem(labels[20], (byte) 101, null);
        } else if (m == 1) {
            localMenu.addItem(labels[19], (byte) 100, null);
            localMenu.addItem(labels[20], (byte) 101, null);
        } else if (m == 2) {
            localMenu.addItem(labels[21], (byte) 102, null);
            localMenu.addItem(labels[46], (byte) 103, null);
            localMenu.addItem(labels[20], (byte) 101, null);
        }
    }


    /**
     * Builds the special directories shown at the root level.
     */
    private static Vector loadRoots() {
        // Holds up to five special folders. Slots left without a path are dropped at the end.
        int max = 5;
        Vector result = new Vector(max);
        String[] labels = new String[max];
        String[] paths = new String[max];
        // A nonzero fileApiMode gives three fixed folders only for mode 3 with version 1, and none
        // otherwise. Mode 0 reads the fileconn.dir system properties.
        if (StringUtil.fileApiMode != 0) {
            if (StringUtil.fileApiMode == 3 && StringUtil.fileApiVersion == 1) {
                labels[0] = WebClient.fileManagerLabels[41];
                paths[0] = "Nand/picture/";
                labels[1] = WebClient.fileManagerLabels[42];
                paths[1] = "Nand/music/";
                // videos
                labels[2] = WebClient.fileManagerLabels[45];
                paths[2] = "Nand/video/";
            }
        } else {
            labels[0] = StringUtil.getProperty("fileconn.dir.graphics.name");
            paths[0] = StringUtil.getProperty("fileconn.dir.graphics");
            labels[1] = StringUtil.getProperty("fileconn.dir.music.name");
            paths[1] = StringUtil.getProperty("fileconn.dir.music");
            labels[2] = StringUtil.getProperty("fileconn.dir.tones.name");
            paths[2] = StringUtil.getProperty("fileconn.dir.tones");
            labels[3] = StringUtil.getProperty("fileconn.dir.photos.name");
            paths[3] = StringUtil.getProperty("fileconn.dir.photos");
            labels[4] = StringUtil.getProperty("fileconn.dir.videos.name");
            paths[4] = StringUtil.getProperty("fileconn.dir.videos");
            String filePrefix = "file://";
            try {
                for (int i = 0; i < labels.length; ++i) {
                    // Each label is cut to its last path part. When that is null or its first
                    // character code is at most 256, built-in label 41 + i is used instead, e.g.
                    // slot 2 falls back to label 43.
                    labels[i] = baseName(labels[i]);
                    if (labels[i] == null || labels[i].charAt(0) <= 256) {
                        labels[i] = WebClient.fileManagerLabels[41 + i];
                    }
                }
                int len = filePrefix.length();
                for (int i = 0; i < paths.length; ++i) {
                    if (paths[i] != null && paths[i].startsWith(filePrefix)) {
                        paths[i] = paths[i].substring(len + 1);
                    }
                }
            } catch (Exception x) {
            }
        }
        /* find valid entries */
        for (int i = 0; i < labels.length; ++i) {
            if (paths[i] == null) {
                continue;
            }
            // Each kept entry is a folder payload with kind and attr both 1, drawn and entered
            // like a listed folder.
            result.addElement(new Object[]{labels[i], paths[i], new byte[]{1, 1}});
        }
        return result;
    }

    /**
     * Returns the part after the last slash, ignoring one trailing slash, e.g. "a/b/" gives "b".
     * Null and one-character names come back unchanged.
     */
    private static String baseName(String name) {
        if (name == null || name.length() <= 1) {
            return name;
        }
        try {
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            int slash = name.lastIndexOf('/');
            if (slash >= 0 && slash < name.length()) {
                name = name.substring(slash + 1);
            }
        } catch (Exception x) {
        }
        return name;
    }

    /**
     * Returns -1 when the file can't be opened or sized, and always closes the handle it opened.
     */
    private static long fileSize(String path) {
        long sz = -1;
        FileHandle file = null;
        try {
            file = FileHandle.open(path, Connector.READ_WRITE);
            sz = file.getSize();
        } catch (Exception x) {
            sz = -1;
        } finally {
            try {
                if (file != null && !file.isClosed()) {
                    file.close();
                }
            } catch (Exception ignore) {
            }
        }

        return sz;
    }

    /**
     * Resets lastPath to the root list. The static block below also runs it when the class loads.
     */
    public static void initStatics() {
        // the last used path
        lastPath = "/";
    }

    static {
        Static.regClass(3);
        initStatics();
    }
}
