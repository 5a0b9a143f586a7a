/*
 * Keeps a tree of bookmark links and catalogs in a static Vector and shows it as a selectable
 * list, with forms to add, edit, move, reorder and delete entries. Each Node's minX is its id and
 * minY its parent id (-1 for the root), and index 0 of entries is a placeholder row, so every scan
 * starts at index 1. Mode 4 renders into one local card with its own menu, while other modes push
 * fresh PageBuilders onto a screen and pop them on close; the current*, newBox and showBox helpers
 * choose between the two. Menu, soft-key and key events arrive through handleKey, handleAction,
 * handleCommand and onKey, and entry changes are persisted by save(), which serializes the whole
 * list through ThemeStore. Static helpers also import a '|' and '`' delimited text form, export it
 * in pages, and seed default sites when nothing is stored.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances hold per-screen state (mode, soft keys, menus, pending focus), while the bookmark
 * list, id counter and import buffer are static and shared by every instance.
 */
public final class BookmarkScreen extends BaseScreen
{
    /**
     * Highest id handed out so far; new entries take ++maxId, so ids stay unique as long as this
     * is at least every stored id.
     */
    public static short maxId;
    /**
     * Index 0 is always a placeholder row (see upRow and readEntries); real entries live at
     * 1..size-1 in display order.
     */
    public static Vector entries;
    /**
     * Accumulates text handed to loadBookmarksFrom until loadFromBuffer parses it and sets this
     * back to null.
     */
    public static StringBuffer pageBuffer;

    /**
     * 4 selects the edit mode with the local card; 2 uses a select soft key and closes the screen
     * after a submit or cancel; other values behave like 4 for soft keys but render through the
     * screen.
     */
    private int mode;
    private TaggedCommand submitCommand, cancelCommand, selectCommand;
    private Menu menu;
    /**
     * Set by save(); finishAndClose uses it to ask the controller to refresh the page it returns
     * to.
     */
    private boolean dirty = false;
    /**
     * Controls whether the next renderList restores the remembered focus and scroll: only -1 and 0
     * allow it, while 1 keeps them for a later render.
     */
    private byte pendingAction = 0;

    static {
        Static.regClass(1);
        // The static fields must exist before any loader or instance touches them; cinitclone
        // creates the empty list and starts maxId at 1.
        cinitclone();
    }

    public BookmarkScreen(BrowserContext controller, Screen s) {
        // Defaults to mode 2, the selection-style layout with a select soft key.
        this(controller, s, 2);
    }

    public BookmarkScreen(BrowserContext controller, Screen s, int mode) {
        super(controller, s);
        menu = null;
        submitCommand = cancelCommand = selectCommand = null;
        this.mode = mode;
        leftCmd = new TaggedCommand(WebClient.bookmarkLabels[1], (short) -1);
        rightCmd = new TaggedCommand(WebClient.bookmarkLabels[2], (short) -1);
        submitCommand = new TaggedCommand(WebClient.bookmarkLabels[21], (short) -1);
        cancelCommand = new TaggedCommand(WebClient.bookmarkLabels[2], (short) -1);
        // Only modes other than 2 build localMenu, so currentMenu in mode 4 depends on this branch
        // having run.
        if (mode == 4) {
            initMenu();
            setSoftKeys(leftCmd, null);
        } else if (mode != 2) {
            initMenu();
            setSoftKeys(leftCmd, rightCmd);
        } else {
            selectCommand = new TaggedCommand(WebClient.bookmarkLabels[24], (short) -1);
            setSoftKeys(selectCommand, rightCmd);
        }

        // 设置快捷菜单
        String[] strings = WebClient.bookmarkLabels;
        // The quick menu is built in every mode and is opened on a selected row by openEntry; each
        // item's byte is the action code later passed to handleAction, and items given a parent
        // Node form a submenu.
        menu = new Menu(10, -120, controller);
        menu.addItem(strings[31], (byte) 6, null);
        menu.addItem(strings[8], (byte) 11, null);
        menu.addItem(strings[13], (byte) 12, null);
        menu.addItem(strings[9], (byte) 13, null);
        menu.addItem(strings[10], (byte) 14, null);
        Node more = menu.addItem(strings[35], (byte) 0, null);
        menu.addItem(WebClient.menuText[73], (byte) 9, more);
        menu.addItem(strings[36], (byte) 35, null);
    }
    private final boolean isEditMode() {
        return mode == 4;
    }
    /**
     * In edit mode the menu action is set straight on the active screen, and a leftCmd with no
     * right key gets controller.emptyAction so the right key is never left null; outside edit mode
     * the pair goes to the owning screen only when one exists.
     */
    public final void setSoftKeys(TaggedCommand actionStart, TaggedCommand actionEnd) {
        if (isEditMode()) {
            if (actionStart == controller.menuAction) {
                currentScreen().setActions(actionStart, actionEnd);
                return;
            }
            if (actionStart == leftCmd && (actionEnd == null || actionEnd == controller.emptyAction)) {
                actionEnd = controller.emptyAction;
            }
            super.setSoftKeys(actionStart, actionEnd);
        } else if (screen != null) {
            screen.setActions(actionStart, actionEnd);
        }
    }
    /**
     * This and the next three helpers route all work either to the local card and localMenu (edit
     * mode) or to the owning screen and a freshly created PageBuilder (other modes).
     */
    private final Menu currentMenu() {
        return isEditMode() ? localMenu : screen.overlay;
    }
    private final Screen currentScreen() {
        return isEditMode() ? controller.currentScreen() : screen;
    }
    private PageBuilder currentBox() {
        return isEditMode() ? localCard : currentScreen().currentItemResolved();
    }
    private final PageBuilder newBox() {
        return isEditMode() ? localCard : PageBuilder.create();
    }
    /**
     * In edit mode the local card is already shown, so only screen-based modes need the new box
     * pushed; releaseBox pops it again.
     */
    private final void showBox(PageBuilder box) {
        if (!isEditMode()) {
            screen.pushItem(box);
        }
    }

    private final void initBox() {
        // Only in edit mode with a local card; it fills the view below the sidebar.
        if (isEditMode() && localCard != null) {
            localCard.setVisible(true);
            localCard.reset();
            localCard.stateFlags |= 6;
            localCard.setStateBit(9);
            localCard.setBounds(0, BrowserContext.sidebarHeight, BrowserContext.screenWidth, BrowserContext.viewHeight - BrowserContext.sidebarHeight);
            localCard.setSize(BrowserContext.viewWidth, BrowserContext.viewHeight - localCard.top);
            localCard.setStateBit(15);
        }
    }

    // 记录当前动作和焦点，供重新生成列表时恢复选中项和滚动位置
    private void updateState(int action) {
        Node node = null;
        // For delete the selected row is read straight from the box, falling back to a fetch of
        // the current chunk when it holds no bytes yet, so the focus can be recorded even after
        // the row was removed from the list.
        if (action == 12) {
            PageBuilder box;
            byte[] data;
            if ((data = PageBuilder.nodeBytes((box = currentBox()).currentNode, box.currentIndex)) == null) {
                Chunk[] chunks = {box.currentNode};
                int[] indexes = {-1};
                data = box.fetch(-292733974956842256L, chunks, indexes, -1);
            }
            if (data != null) {
                node = resolveSelected(box, data);
            }
        } else {
            node = getSelected();
        }
        // Actions outside this set leave focus untouched; only the soft-key and cancel codes -7,
        // -6 and -1 mark the next render as allowed to restore it.
        if (action != 11 && action != 21 && action != 22 && action != 1 && action != 13 && action != 14
                && action != 12 && action != 15 && action != 2 && action != 3) {
            if (action == -7 || action == -6 || action == -1) {
                pendingAction = -1;
            }
            return;
        }
        // Example: action 13 (swap up) lands here with pendingAction 0, so after reload renderList
        // reselects the moved row; action 11 (edit) sets 1, so the edit form's render does not
        // consume the remembered focus.
        if (action != 11 && action != 21 && action != 22 && action != 1 && action != 53 && action != 15) {
            pendingAction = 0;
        } else {
            pendingAction = 1;
        }
        if (node != null) {
            focusHash = node.hashCode();
        }
        // The scroll offset is saved together with the focused row and restored only once that row
        // is found again.
        pendingFocus = currentBox().scrollY;
    }

    private final void releaseBox() {
        if (!isEditMode()) {
            screen.popItems();
        }
    }

    /*===========================================================
    打开(出现)已保存直连和加入的结构
    ============================================================*/
    public final void reload(PageBuilder box) {
        // Clears the catalog id and rereads the stored list before showing the root in the given
        // box.
        resetSelection();
        openList(box, "/", (short) -1);
    }

    public final void resetSelection() {
        currentId = -1;
        loadEntries();
    }

    // 把当前目录下的条目写入列表
    public final void renderList(PageBuilder box) {
        // Rebuilds the rows of the current catalog: an optional " .." row, then each entry whose
        // parent is currentId, in entries order.
        int hashCode;
        short index;
        int count = 0;

        box.printFlags |= 5;
        // A box without state bit 32 is being drawn for the first time, so it is turned into a
        // form and, at the end, committed and given an initial selection; later calls only add
        // rows.
        boolean first = !StringUtil.hasBit(box.state, 32);
        BrowserContext.current().flushCache();

        if (first) {
            box.setForm(true);
        }

        int size = entries.size();

        // Inside a catalog the placeholder becomes the up row: for catalog 7 whose parent is -1 it
        // gets minX -1, minY 7 and flags 3, so opening it calls openCatalog(-1) and returns to the
        // root.
        if (currentId != -1) {
            // 因为二级目录的时候比一级目录多一个 " .."
            Node upNode = (Node) entries.elementAt(0);
            upNode.minX = findById(currentId).minY;
            upNode.minY = currentId;
            upNode.flags = 3;
            count++;
            ListRow.add(box, 0, 0);
        }
        // 打印
        box.currentNode = box.treeCursor;
        // Row numbers count only the rows actually shown, so paintItem can alternate colours by
        // row while ListRow keeps the entries index.
        for (index = 1; index < size; index++) {
            Node localNode = (Node)entries.elementAt(index);
            hashCode = localNode.hashCode();
            if (localNode.minY == currentId) {
                ListRow.add(box, index, count++);
                // 当前选中的
                if (focusHash == hashCode && (pendingAction == -1 || pendingAction == 0)) {
                    box.currentNode = box.treeCursor;
                    box.currentIndex = box.treeCursor.count - 1;
                    focusHash = 0;
                }
            }
        }
        // 恢复滚动位置
        if (pendingFocus != -1 && box.currentNode != null && box.currentIndex != -1
                && (pendingAction == -1 || pendingAction == 0)) {
            box.scrollDy = box.scrollY = pendingFocus;
            pendingFocus = -1;
        }

        // With no remembered row, a subcatalog with more than one row selects row 1 to skip the "
        // .." row; otherwise row 0 is chosen.
        if (box.currentNode != null && box.currentIndex == -1) {
            if (box.currentNode.count > 1 && currentId != -1) {
                box.lastIndex = 1;
                box.currentIndex = 1;
            } else {
                box.lastIndex = 0;
                box.currentIndex = 0;
            }
        }

        if (first) {
            box.commit(true, -1);
            box.select(box.currentNode, box.currentIndex, 0);
        }
    }

    // 打开
    private void openList(PageBuilder box, String path, short parentId) {
        initBox();
        // Path and id are stored before rendering because renderList filters entries by currentId.
        currentPath = path;
        currentId = parentId;

        String[] strings = WebClient.bookmarkLabels;
        // Any failure while building the list is swallowed, which can leave the box partly filled.
        try {
            box.setUrl("ext:bmk");
            // At the root the title gets only a space, so the path appears only inside a catalog.
            box.setTitleString(StringUtil.format(strings[0],
                                                 " " + (currentId == -1 ? "" : currentPath)));
            renderList(box);
        } catch (Exception localError) {
            // ignore error
        }
    }

    /**
     * Linear scan from index 1 returning the first entry with this id, or null when none matches
     * (the placeholder is never returned).
     */
    private static Node findById(int nodeId) {
        int size = entries.size();
        for (int index = 1; index < size; index++) {
            Node node = (Node) entries.elementAt(index);
            if (node.minX == nodeId) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns the direct children in entries order; an empty array when there are none.
     */
    private static Node[] childrenOf(int parentId) {
        int index;
        int len = entries.size();
        Vector children = new Vector();
        Node curNode;

        for (index = 1; index < len; index++) {
            curNode = (Node) entries.elementAt(index);
            if (curNode.minY == parentId) {
                children.addElement(curNode);
            }
        }

        Node[] arrNodes = new Node[children.size()];
        children.copyInto(arrNodes);

        return arrNodes;
    }

    /**
     * Builds the "cl" select of the add-bookmark form; its first option is the root with value
     * "-1", followed by every catalog with its id as value, and the catalog currently shown is
     * preselected.
     */
    private void writeCatalogs(PageBuilder box) {
        box.beginSelect(0, "cl", box.font, false);

        Node node;
        boolean selected;
        box.addOption(0, StringUtil.toBytes(WebClient.bookmarkLabels[27]), StringUtil.toBytes("-1"), null, false);

        int len = entries.size();
        for (int i = 1; i < len; i++) {
            selected = false;
            node = (Node) entries.elementAt(i);
            if ((node.flags & 1) == 1) {
                if (node.minX == currentId) {
                    selected = true;
                }
                // 目录
                box.addOption(0, StringUtil.toBytes(node.label), StringUtil.toBytes(String.valueOf(node.minX)), null, selected);
            }
        }
        box.endSelect(0);
    }

    /**
     * Field names used by the submit handler: n holds the label, v the URL, cl the target catalog,
     * i the id of the edited entry and w the direct flag; the URL suffix tells handleCommand which
     * form was submitted.
     */
    private void writeEditForm(PageBuilder box, int action, String label, String url, int id) {
        initBox();

        String[] strings = WebClient.bookmarkLabels;
        try {
            String suffix = null;
            String refUrl = "ext:bmk";
            box.setForm(true);
            boolean add = false;

            // 设置body 标题
            switch (action) {
                // Action 4 is an add-bookmark form that also carries the w field; it falls through
                // to case 0 after being rewritten to 0.
                case 4:
                    add = true;
                    action = 0;
                case 0:
                    box.setTitleString(strings[17]);
                    box.appendChars(strings[19].toCharArray());
                    suffix = "-add-bookmark";
                    break;
                case 1:
                    box.setTitleString(strings[6]);
                    box.appendChars(strings[6].toCharArray());
                    suffix = "-add-catalog";
                    break;
                case 2:
                    box.setTitleString(strings[22]);
                    box.appendChars(strings[19].toCharArray());
                    suffix = "-mod-bookmark";
                    break;
                case 3:
                    box.setTitleString(strings[23]);
                    box.appendChars(strings[26].toCharArray());
                    suffix = "-mod-catalog";
                    break;
                default:
                    break;
            }

            // 头
            box.setUrl(refUrl + suffix);
            box.printFlags |= 7;
            box.newLine();
            box.addField(0, "n", null, label, box.font, 1,
                         1024, -1, 1, 0, false);

            // 加入 和 修改
            if ( action == 0 || action == 2 ) {
                box.appendChars(strings[20].toCharArray());
                box.newLine();
                box.addField(0, "v", null, url, box.font,
                             1, 1024, -1, 1, 0, false);
                // 加入新的书签
                if ( action == 0 ) {
                    box.newLine();
                    box.appendChars(strings[18].toCharArray() );
                    box.newLine();
                    writeCatalogs(box);
                }
            }

            // 修改
            if (action == 2 || action == 3) {
                // Edit forms carry the entry id as a field, since the form's URL names only the
                // kind of edit.
                box.addField(0, "i", null, String.valueOf(id));
            }

            // 直连标示
            if (add) {
                box.addField(0, "w", null, "1");
            }
            // 刷新
            box.commit(true, -1);

        } catch (Exception localError) {
        }
    }

    // 写入"移动到目录"的表单
    private void writeMoveForm(PageBuilder box, short nodeId) {
        // Builds a radio list of target catalogs under field "catalog" plus a field "id" naming
        // the entry being moved; the root option with value "-1" is checked by default.
        initBox();

        String[] strings = WebClient.bookmarkLabels;
        try {
            box.setForm(true);
            box.setTitleString(strings[26]);
            box.setUrl("ext:bmk" + "-list-catalog");
            // printFlags is assigned here rather than OR'd, so earlier print flags on this box are
            // dropped.
            box.printFlags = 5;
            int size = entries.size();
            byte[] icon = StringUtil.readResource("ext:li:26");
            String field = "catalog";
            box.addRadio(0, StringUtil.toBytes(field), null, StringUtil.toBytes("-1"), 18, 18, true, false, false, false);
            box.addImage(icon, null, null, 13, 15, PageBuilder.IMAGE_INLINE | PageBuilder.IMAGE_CENTER);
            box.appendChars(strings[27].toCharArray());
            box.newLine();
            // isAncestor is consulted only when the moving entry is itself a catalog.
            Node moving = findById(nodeId);
            for (int i = 1; i < size; i++) {
                // A catalog is offered unless it is the moving entry, or the moving entry is a
                // catalog and one of the target's ancestors; e.g. moving catalog 3 hides its child
                // catalog 5 because isAncestor(3, 5) is true.
                Node target = (Node) entries.elementAt(i);
                // 只列出目录，排除自身，目录不能移到自己的子目录中
                if (target.minX != nodeId && (target.flags & 1) == 1
                        && ((moving.flags & 1) != 1 || !isAncestor(nodeId, target.minX))) {
                    box.addRadio(0, StringUtil.toBytes(field), null, StringUtil.toBytes(String.valueOf(target.minX)), 18, 18, false, false, false, false);
                    box.addImage(icon, null, null, 13, 15, PageBuilder.IMAGE_INLINE | PageBuilder.IMAGE_CENTER);
                    box.appendChars(target.label.toCharArray());
                    box.newLine();
                }
            }
            box.addField(0, "id", null, String.valueOf(nodeId));
            box.commit(true, -1);
        } catch (Exception localError) {
        }
    }

    public final void openHome() {
        // The root catalog has id -1.
        openCatalog((short) -1);
    }

    // 重新载入一遍原来的内容
    private void reload() {
        // Re-renders the current catalog; entries are not reread from storage.
        openCatalog(currentId);
    }

    // 用来打开指定的目录
    private void openCatalog(short catalogId) {
        // Walks from the catalog up through minY, pushing labels, then pops them root first:
        // catalog 5 "B" under 3 "A" gives the stack [B, A] and the path "/A/B/". A missing id ends
        // the walk early and yields a shorter path.
        currentId = catalogId;
        short catalog = currentId;
        String path = "/";
        Stack stack = new Stack();
        while (catalog != -1) {
            Node node = findById(catalog);
            if (node == null) {
                break;
            }
            stack.push(node.label);
            catalog = node.minY;
        }
        while (stack.size() != 0) {
            String folder = (String) stack.pop();
            path = path + folder + "/";
        }

        currentPath = path;

        // Edit mode reuses the local card, other modes get a new box that showBox pushes onto the
        // screen.
        PageBuilder box = newBox();
        openList(box, currentPath, currentId);
        showBox(box);

        // Soft keys are reset because a form shown before may have replaced them with submit and
        // cancel.
        if (isEditMode()) {
            setSoftKeys(leftCmd, null);
        } else {
            if (mode != 2) {
                setSoftKeys(leftCmd, rightCmd);
            } else {
                setSoftKeys(selectCommand, rightCmd);
            }
        }

        // 重绘
        currentScreen().requestRepaint();
    }
    /**
     * Shows an empty add form (0 bookmark, 1 catalog) with submit and cancel keys; the id -1 is
     * not written because only edit actions write an id field.
     */
    public final void submitForm(int action, String label, String url) {
        PageBuilder inputbox = newBox();
        writeEditForm(inputbox, action, label, url, -1);
        showBox(inputbox);
        setSoftKeys(submitCommand, cancelCommand);

        // 中转
        inputbox.commit(true, -1);
    }

    /**
     * Returns true when parentId appears on childId's chain of parents, walking minY upward until
     * it hits parentId or the root -1; every id on the chain must exist in entries. Example: with
     * B (5) under A (3) under the root, isAncestor(3, 5) is true and isAncestor(5, 3) is false.
     */
    private static boolean isAncestor(int parentId, int childId) {
        Node node;
        boolean found = false;
        while (true) {
            node = findById(childId);
            if (node.minY == -1) {
                found = false;
                break;
            }
            if (node.minY == parentId) {
                found = true;
                break;
            }
            childId = node.minY;
        }

        return found;
    }

    /**
     * Maps the current row of the active box back to its Node through resolveSelected.
     */
    public final Node getSelected() {
        PageBuilder card = currentBox();
        byte[] data = PageBuilder.nodeBytes(card.currentNode, card.currentIndex);
        return resolveSelected(card, data);
    }

    private static Node resolveSelected(PageBuilder box, byte[] data) {
        // Only records whose first byte is 59 are treated as list rows; anything else yields null.
        if (data == null || data[0] != 59) {
            return null;
        }

        // The row's form entry holds the entries index in its first slot, as stored by ListRow; an
        // index outside the list gives null.
        int fieldIndex = Chunk.findValue(data, Screen.marker, 0);
        Object[] forms = (Object[]) box.forms.elementAt(fieldIndex);
        int nodeIndex = ((Integer) forms[0]).intValue();
        if (nodeIndex < 0 || nodeIndex >= entries.size()) {
            return null;
        }

        return (Node) entries.elementAt(nodeIndex);
    }
    /**
     * Custom painter for a list row: item holds the entries index and the visible row number,
     * record holds the row geometry; returns false when there is nothing to draw.
     */
    public static final boolean paintItem(ClipPainter g, PageBuilder box, byte[] record, Object item) {
        if (item == null) {
            return false;
        }

        Object[] markers = (Object[]) item;
        int index = ((Integer) markers[0]).intValue();
        int listIndex = ((Integer) markers[1]).intValue();
        Node node = (Node) entries.elementAt(index);

        if (record == null || node == null) {
            return false;
        }

        // Position is read from the record's first coordinate pair and size from its fifth.
        int x = Chunk.getFirst(record, 1);
        int y = Chunk.getSecond(record, 1);
        int height = Chunk.getSecond(record, 5);
        int width = Chunk.getFirst(record, 5);

        // Even and odd visible rows use palette entries 308 and 309, so the stripes follow display
        // order, not entries order.
        g.setColor(ThemeStore.palette[(listIndex % 2) == 0 ? 308 : 309]);
        g.fillRect(x, y, width, height);

        // Centres a 15-pixel-high icon: a 25-pixel row gives iconY = y + 5; the shift binds looser
        // than the subtraction.
        int iconY = y + (height - 15 >> 1);
        Image icon = null;

        // Icon 27 marks the up row (flag 2), 26 any other catalog, 28 a bookmark.
        if ( (node.flags & 1) == 1) {
            if (StringUtil.hasBit(node.flags, 2)) {
                icon = ThemeStore.getIcon(27);
            } else {
                icon = ThemeStore.getIcon(26);
            }
        } else if ( (node.flags & 1) == 0) {
            icon = ThemeStore.getIcon(28);
        }

        if (icon != null) {
            g.drawImage(icon, x, iconY, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(ThemeStore.palette[245]);
        // An empty label is replaced in the node itself with a single space so the text drawing
        // has something to measure.
        if (StringUtil.isEmpty(node.label)) {
            node.label = " ";
        }

        // Text starts 15 pixels in (13 for the icon plus a 2-pixel gap) and is cut to fit the
        // remaining width.
        String label = StringUtil.fitText(node.label, width - 13 - 2, box.font, null);
        g.setFont(StringUtil.resolveFont(box.font));
        g.drawAligned(label, x + 13 + 2, y, width - 13 - 2, height, 1,
                      2, true);

        return true;
    } // end paintItem

    /*===========================================================
    触屏/点按钮/快捷键事件分发响应
    ============================================================*/
    public final void handleCommand(TaggedCommand cmd) {
        if ( cmd == null) {
            return;
        }
        // The left soft key opens the catalog menu of whichever screen is active.
        if (cmd == leftCmd) {
            currentMenu().attach(currentScreen());
            currentScreen().requestRepaint();
        } else if (cmd == rightCmd) {
            // The right soft key first closes an open menu; only with no menu open does it go up a
            // level or leave.
            if (currentMenu() != null && currentMenu().openState == 1) {
                currentMenu().close();
                currentScreen().requestRepaint();
                return;
            }
            // Inside a catalog it opens the parent; at the root it closes this screen and
            // navigates back.
            if (currentId != -1) {
                Node node = findById(currentId);
                openCatalog(node.minY);
            } else {
                finishAndClose();
                controller.navigateBack();
            }
        } else if (cmd == submitCommand) {
            // The submitted box's URL identifies which form is on screen; its fields are read by
            // name from the two arrays collectFields returns.
            PageBuilder box = currentBox();
            String[][] infos = box.collectFields();

            String name = null;
            String url = null;
            String movedId = null;
            Node newNode = new Node();

            if (box.url.equals("ext:bmk-add-bookmark")) {
                name = CardStore.findField(infos[0], infos[1], "n");
                url = CardStore.findField(infos[0], infos[1], "v");
                String flag = CardStore.findField(infos[0], infos[1], "w");

                // A missing or non-numeric "cl" value leaves the new bookmark at the root (-1).
                int pidInt = -1;
                try {
                    pidInt = Integer.parseInt(CardStore.findField(infos[0], infos[1], "cl"));
                } catch (Exception ex) {
                }

                // 名字或者路径为空
                if (name == null || name.length() == 0 || url == null || url.length() == 0) {
                    controller.showMessage(WebClient.bookmarkLabels[29]);
                    return;
                }

                // 添加新的节点
                newNode.label = name;
                newNode.text = url;
                // Flag 4 marks a stored bookmark (bit 1 clear, so it is a link); 0x10 adds the
                // direct flag that openSelected turns into priority 1.
                newNode.flags = 4;
                if (flag != null) {
                    newNode.flags |= 0x10;
                }
                // The id is taken before the duplicate check, so a bookmark that ends up replacing
                // another still consumes a new id.
                newNode.minX = ++maxId;
                newNode.minY = (short) pidInt;

                // 有重复的
                Node existed = findDuplicate(newNode, newNode.minY);
                // A same-named bookmark in the target catalog leads to action 33 with [existing,
                // new]; when openMenu does not take it, the new node replaces the old one in
                // place.
                if (existed != null) {
                    Node duplicateNode[] = new Node[2];
                    duplicateNode[0] = existed;
                    duplicateNode[1] = newNode;

                    handleAction((byte) 33, duplicateNode);
                    controller.navigateBack();
                    return;
                }

                addEntry(newNode);

            } else if (box.url.equals("ext:bmk-add-catalog")) {
                name = CardStore.findField(infos[0], infos[1], "n");

                if (name == null || name.length() == 0) {
                    controller.showMessage(WebClient.bookmarkLabels[29]);
                    return;
                }

                // Flag 5 is flag 4 plus bit 1, making the new entry a catalog; new catalogs always
                // go into the catalog on screen.
                newNode.label = StringUtil.unescape(name);
                newNode.text = "";
                newNode.flags = 5;

                // maxId is raised before the duplicate check, so a rejected catalog still uses up
                // an id.
                newNode.minX = ++maxId;
                newNode.minY = currentId;
                // 检查当前目录中有没有重名
                if (findDuplicate(newNode, newNode.minY) != null) {
                    controller.showMessage(WebClient.bookmarkLabels[37]);
                    return;
                }
                addEntry(newNode);

            } else if (box.url.equals("ext:bmk-mod-bookmark")) {
                name = CardStore.findField(infos[0], infos[1], "n");
                url = CardStore.findField(infos[0], infos[1], "v");
                if (name == null || name.length() == 0 || url == null || url.length() == 0) {
                    controller.showMessage(WebClient.bookmarkLabels[29]);
                    return;
                }

                // The id comes from the hidden "i" field written by writeEditForm.
                Node modify = findById(Integer.parseInt(CardStore.findField(infos[0],
                                                        infos[1], "i")));
                modify.label = name;
                modify.text = url;
                save();

            } else if (box.url.equals("ext:bmk-mod-catalog")) {
                name = CardStore.findField(infos[0], infos[1], "n");
                if (name == null || name.length() == 0) {
                    controller.showMessage(WebClient.bookmarkLabels[29]);
                    return;
                }

                Node modify = findById(Integer.parseInt(CardStore.findField(infos[0],
                                                        infos[1], "i")));
                modify.label = name;
                save();

            } else if (box.url.equals("ext:bmk-list-catalog")) {
                // Moves read the moved id from "id" and the target from the checked "catalog"
                // radio; no checked radio is handled as a cancel.
                movedId = CardStore.findField(infos[0], infos[1], "id");
                String parentId = CardStore.findField(infos[0], infos[1],
                                                      "catalog");
                if (parentId != null) {
                    int nodeId = StringUtil.toInt(movedId);
                    int catalog = StringUtil.toInt(parentId);
                    Node moved = findById(nodeId);
                    Node duplicate = findDuplicate(moved, catalog);

                    // 目标目录中有同名条目
                    if (duplicate != null && moved != duplicate) {
                        // A same-named entry of the same kind in the target goes to action 34,
                        // which moves this entry and deletes the other one.
                        Node extra[] = new Node[2];
                        extra[0] = duplicate;
                        extra[1] = moved;

                        handleAction((byte) 34, extra);
                        controller.navigateBack();
                        return;
                    }
                    // 目标目录中没有重名
                    if ( duplicate == null) {
                        // With no clash the entry is re-parented and the target catalog is shown;
                        // when the only match is the entry itself, it falls through to the reload
                        // below.
                        setParent(nodeId, catalog);
                        openCatalog((short)catalog);
                        return;
                    }
                } else {
                    handleCommand(cancelCommand);
                    return;
                }
            }
            // 重绘
            if (mode != 2) {
                reload();
            } else {
                finishAndClose();
                controller.navigateBack();
            }

        } else if (cmd == cancelCommand) {
            if (mode != 2) {
                reload();
            } else {
                finishAndClose();
                controller.navigateBack();
            }

        } else if (cmd == selectCommand) {
            openSelected(false);
        } else {
            currentScreen().performAction(cmd);
        }
    } /* handleCommand(TaggedCommand cmd) */

    /**
     * Pops the screen's boxes outside edit mode and, if anything was saved, asks for the previous
     * page to be refreshed on return.
     */
    private final void finishAndClose() {
        releaseBox();
        if (dirty) {
            controller.setRefreshOnBack(true);
        }
    }

    /*===========================================================
    菜单动作分发
    ============================================================*/
    public final void handleKey(byte action) {
        // Key shortcuts reuse the menu action codes with no extra data.
        handleAction(action, null);
    }

    public final void handleAction(byte action, Object data) {
        // Delete (12) records focus itself after the deletion and the duplicate-move (34) uses -1,
        // so both skip the generic record here.
        if (action != 12 && action != 34) {
            updateState(action);
        }
        PageBuilder box = currentBox();
        switch (action) {
            // Action 1 behaves like pressing fire on the current row.
            case 1:
                onKey(Canvas.FIRE, new int[1]);
                break;
            case 2:
                // Actions 2 and 3 move the selected entry to the very front or end of entries,
                // which places it first or last among its siblings.
                if (box.currentIndex >= 0) {
                    reorderEntry(-1);
                    reload();
                }
                break;

            case 3:
                if (box.currentIndex >= 0) {
                    reorderEntry(1);
                    reload();
                }
                break;

            // Clears all: when openMenu does not take the action, every unlocked entry is removed,
            // walking down from the end so removals never shift an index still to be visited;
            // index 0 is kept.
            case 4:
                if (!currentScreen().openMenu((byte) -120, action, null)) {
                    int num = entries.size();
                    for (int index = num - 1; index > 0; index--) {
                        if (isLocked((Node) entries.elementAt(index)) == false) {
                            entries.removeElementAt(index);
                        }
                    }
                    save();
                    openCatalog((short) -1);
                }
                break;

            case 5:
                finishAndClose();
                controller.openUrl("u:bsc", 0, 0, null);
                break;

            // Action 6 opens the selected link in a new window (edit mode only).
            case 6:
                if (box.currentIndex >= 0) {
                    openSelected(true);
                }
                break;

            case 7:
                controller.dispatch((byte) 12);
                break;

            case 8:
                controller.addPage(box, (byte) 0);
                break;

            // Hands the selected entry's stored text to controller.launch.
            case 9: {
                Node node = getSelected();
                if (node == null) {
                    break;
                }
                controller.launch( node.text);
                break;
            }

            // Edit is refused for the up row and for locked entries; (flags & 1) + 2 picks form 2
            // for a bookmark (flags 4) and 3 for a catalog (flags 5).
            case 11:
                if (box.currentIndex >= 0) {
                    try {
                        Node node = getSelected();
                        if (node == null ||
                            StringUtil.hasBit(node.flags, 2)) {
                            break;
                        }
                        PageBuilder form = newBox();
                        Node target = findById(node.minX);
                        if (target == null || isLocked(target) || StringUtil.hasBit(target.flags, 2)) {
                            break;
                        }
                        writeEditForm(form, (node.flags & 1) + 2,
                                      node.label, node.text, node.minX);
                        showBox(form);
                        setSoftKeys(submitCommand, cancelCommand);
                        form.commit(true, -1);
                    } catch (Exception ex) {
                        break;
                    }
                }
                break;

            case 12:
            case 16:
                if (box.currentIndex >= 0 && getSelected() != null) {
                    // Catalogs pass menu key 16 and bookmarks the action itself; when openMenu
                    // does not take it, the entry and, for a catalog, all of its descendants are
                    // deleted and saved.
                    byte menuKey = StringUtil.hasBit(getSelected().flags, 1) ? (byte) 16 : action;
                    if (!currentScreen().openMenu((byte) -120, menuKey, null)) {
                        Node localNode;
                        if (((localNode = getSelected()) != null) && (!StringUtil.hasBit(localNode.flags, 2))) {
                            deleteEntry(localNode.minX);
                            save();
                        }
                        // Focus is recorded only after the deletion, through the delete path of
                        // updateState.
                        updateState(12);
                        reload();
                    }
                }
                break;

            // Actions 13 and 14 swap the entry with its previous or next sibling in the same
            // catalog.
            case 13:
                if (box.currentIndex >= 0) {
                    swapWithSibling(-1);
                    reload();
                }
                break;
            case 14:
                if (box.currentIndex >= 0) {
                    swapWithSibling(1);
                    reload();
                }
                break;

            // The move form is refused for the up row and for locked entries.
            case 15:
                if (box.currentIndex >= 0) {
                    try {
                        Node node = getSelected();
                        if (node == null || isLocked(node) || StringUtil.hasBit(node.flags, 2)) {
                            break;
                        }
                        PageBuilder form = newBox();
                        writeMoveForm(form, node.minX);
                        showBox(form);
                        setSoftKeys(submitCommand, cancelCommand);
                        form.commit(true, -1);
                    } catch (Exception ex) {
                        break;
                    }
                }
                break;

            // Actions 21 and 22 open the empty add-bookmark and add-catalog forms.
            case 21:
                submitForm(0, null, null);
                break;
            case 22:
                submitForm(1, null, null);
                break;
            case 31:
                controller.dispatch((byte) 11);
                break;
            case 32:
                controller.dispatch((byte) 12);
                break;
            case 33: {
                // 用新条目替换重名条目
                if (!currentScreen().openMenu((byte) -120, action, data)) {
                    // data is the [existing, new] pair built by the add-bookmark submit; the new
                    // node takes the existing one's position, so its place in the list is kept.
                    Node[] nodes = (Node[]) data;
                    Node existing = nodes[0];
                    Node newNode = nodes[1];
                    int existingIndex = entries.indexOf(existing);
                    entries.setElementAt(newNode, existingIndex);
                    // 保存
                    save();
                    if (mode != 2) {
                        reload();
                    } else {
                        finishAndClose();
                        controller.navigateBack();
                    }
                }
                break;
            }
            // data is [existing, moved]: the moved entry takes the existing entry's parent, the
            // existing entry and its descendants are deleted, and the target catalog is then
            // shown.
            case 34: {
                // 移动条目并删除目标目录中的重名条目
                if (!currentScreen().openMenu((byte) -120, action, data)) {
                    updateState(-1);
                    Node nodes[] = (Node[]) data;
                    Node existing = nodes[0];
                    Node moved = nodes[1];
                    setParent(moved.minX, existing.minY);
                    deleteEntry(existing.minX);
                    save();
                    if (mode != 2) {
                        openCatalog(moved.minY);
                    } else {
                        finishAndClose();
                        controller.navigateBack();
                    }
                }
                break;
            }
            case 35: {
                if (box.currentIndex >= 0) {
                    // Only with a row selected is the shortcut menu built.
                    ShortcutManager.getInstance().buildMenu();
                }
                break;
            }
            default:
                break;
        }
    } // handleAction(byte action, Object data)


    /**
     * New entries are appended, so they show last in their catalog, and the list is saved at once.
     */
    private void addEntry(Node node) {
        entries.addElement(node);
        save();
    }

    /**
     * Expects the id to exist; the list is saved straight away.
     */
    private void setParent(int nodeId, int parentId) {
        Node current = findById(nodeId);
        current.minY = (short) parentId;
        save();
    }
    //递归删除，不用作移动或修改
    private final void deleteEntry(int nodeId) {
        Node curNode = findById(nodeId);
        if (curNode == null || isLocked(curNode) || StringUtil.hasBit(curNode.flags, 2)) {
            return;
        }
        // Children are deleted depth first before the node itself; locked entries and the up row
        // are never removed.
        Node nodes[] = childrenOf(nodeId);
        if (nodes.length > 0) {
            for (int i = 0; i < nodes.length; i++) {
                deleteEntry(nodes[i].minX);
            }
        }
        entries.removeElement(curNode);
    }

    /**
     * Flag 8 marks entries that cannot be edited, moved, swapped, reordered, cleared, deleted or
     * exported; null counts as unlocked.
     */
    private static final boolean isLocked(Node node) {
        if (node == null) {
            return false;
        }
        return StringUtil.hasBit(node.flags, 8);
    }

    /**
     * Swaps the entry with the nearest one in direction dir that has the same parent and is
     * unlocked. Example: in [up, A(root), X(3), B(root)], swapping B with dir -1 skips X and
     * exchanges slots 1 and 3. Nothing happens when no such sibling exists before index 0 or the
     * end.
     */
    private void swapWithSibling(int dir) {
        Node current = getSelected();
        if (current == null) {
            return;
        }
        if (isLocked(current)) {
            return;
        }
        int curIndex = entries.indexOf(current);
        int index = curIndex + dir;
        int listSize = entries.size();
        Node node;
        while (index > 0 && index < listSize) {
            node = (Node) entries.elementAt(index);
            if (node.minY == current.minY && node != current && !isLocked(node)) {
                entries.setElementAt(node, curIndex);
                entries.setElementAt(current, index);
                save();
                return;
            }
            index += dir;
        }
    }

    /**
     * Removes the entry and re-inserts it at index 1 (just after the placeholder) for -1 or at the
     * end for 1; any other value leaves it out of the list.
     */
    private void reorderEntry(int direction) {
        Node current = getSelected();
        if (current == null) {
            return;
        }
        if (isLocked(current)) {
            return;
        }
        entries.removeElement(current);
        if (direction == -1) {
            entries.insertElementAt(current, 1);
        } else if (direction == 1) {
            entries.insertElementAt(current, entries.size());
        }
        save();
    }
    // 按键事件分发响应
    public final void onKey(int actionId, int[] param) {
        // 目录菜单 正在打开
        Menu menuView = currentMenu();
        // Open menus take keys first, in this order: catalog menu, quick menu, then the screen's
        // own menu.
        if (menuView != null && menuView.openState == 1) {
            menuView.onKey(actionId);
            return;
        }
        // 快捷菜单
        if (menu != null && menu.openState == 1) {
            menu.onKey(actionId);
            return;
        }
        if (currentScreen().menu != null && currentScreen().menu.openState == 1) {
            currentScreen().menu.onKey(actionId);
            return;
        }
        // Keys not consumed here are passed on to the screen for normal handling.
        boolean toScreen = false;
        switch (actionId) {
            // Key -8 deletes the selected row in edit mode and is forwarded to the screen only
            // when no list row is selected; outside edit mode it is consumed.
            case -8: {
                boolean handled;
                if (!isEditMode()) {
                    handled = true;
                } else {
                    PageBuilder box = currentBox();
                    byte[] data = PageBuilder.nodeBytes(box.currentNode, box.currentIndex);
                    // 选中的是条目时执行删除
                    if (data != null && data[0] == 59) {
                        handleAction((byte) 12, null);
                        handled = true;
                    } else {
                        handled = false;
                    }
                }
                toScreen = !handled;
                currentScreen().requestRepaint();
                break;
            }
            // Pressing a soft key that is cancel or submit lets the next render restore the
            // remembered focus and scroll.
            case -7: {
                TaggedCommand rightCommand = currentScreen().getRightAction();
                if (rightCommand == cancelCommand) {
                    updateState(-1);
                }
                handleCommand(rightCommand);
                break;
            }
            case -6: {
                TaggedCommand leftCommand = currentScreen().getLeftAction();
                if (leftCommand == submitCommand) {
                    updateState(-1);
                }
                handleCommand(leftCommand);
                break;
            }
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                // Fire and key 5 go on to the screen only when nothing was opened.
                toScreen = !openSelected(false);
                break;
            // Key 0 opens the screen menu only in edit mode and when the screen is not busy.
            case Canvas.KEY_NUM0: // 目录菜单
            {
                Screen myScreen = currentScreen();
                if (isEditMode() && !myScreen.isBusy()) {
                    myScreen.showMenu();
                }
                break;
            }
            case Canvas.KEY_NUM1: {
                // Key 1 opens the quick menu on the selected row.
                openEntry();
                break;
            }
            default:
                toScreen = true;
        } // switch

        if (toScreen) {
            currentScreen().routeKey(actionId, param);
        }
    }

    /*===========================================================
        打开选中的元素
    ============================================================*/
    private boolean openSelected(boolean otherBrowser) {
        // Returns true when a catalog or link was opened, false when the selection is invalid or
        // not a list row.
        PageBuilder box = currentBox();
        if (!box.isValidSelection(box.currentNode, box.currentIndex)) {
            return false;
        }

        Node node = getSelected();
        if (node == null) {
            return false;
        }

        // 目录
        if ( (node.flags & 1) == 1) {
            // 上级目录项
            if (StringUtil.hasBit(node.flags, 2)) {
                // Going up allows the parent to restore the focus recorded on entering this
                // catalog; entering records the catalog row and scroll with pendingAction 1, so
                // the child view does not use them.
                updateState(-1);
            }
            // 进入到下级目录
            else {
                updateState(1);
            }
            // For the up row minX holds the parent's id, so this one call handles both directions.
            openCatalog(node.minX);
        }
        // 链接
        else if ((node.flags & 1) == 0) {
            updateState(53);
            // The node is looked up again by id; flag 0x10 gives load priority 1.
            node = findById(node.minX);
            int priority = StringUtil.hasBit(node.flags, 16) ? 1 : 0;
            // Edit mode opens the URL in a new screen or the current one; other modes load it only
            // when the URL is non-empty and ThemeStore.autoSave is set.
            if (mode == 4) {
                if (otherBrowser) {
                    // 在新窗口打开
                    Screen newscreen = controller.createScreen((byte) 0,
                                       (byte) 1);
                    controller.openUrl( node.text, priority, 5, newscreen);
                } else {
                    controller.openUrl( node.text, priority, 5, controller.currentScreen());
                }
            } else {
                // 如果打开地址为空就不载入
                if (node.text != null && node.text.length() > 0 && ThemeStore.autoSave) {
                    controller.openUrl( node.text, 1, 0, null);
                }
            }
            // After a link is handled this screen always closes and navigates back.
            releaseBox();
            controller.navigateBack();
        }
        return true;
    } // openSelected(boolean )

    /**
     * Marks the list as changed and writes the whole list, not just the changed entry.
     */
    private void save() {
        dirty = true;
        saveEntries(entries, maxId);
    }

    // 一个用来存储的通用方法
    public static void saveEntries(Vector entries, int max) {
        // 尝试存盘
        if (!writeEntries(entries, max)) {
            // 写入失败时提示，再次尝试写
            WebClient.engine.showMessage(WebClient.menuText[29]);
            // One retry after the message; the outcome of this second write is not checked.
            writeEntries(entries, max);
        }
    }

    /**
     * Layout: int count (placeholder excluded), short max id, then per entry short id, short
     * parent, byte flags, UTF label, UTF text, in list order. Any failure, such as a null label or
     * text, returns false and nothing is stored.
     */
    private static boolean writeEntries(Vector entries, int max) {
        boolean ret = false;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        int count = entries.size();

        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            // 写入条目个数(int)-- 1(免掉一个从根到根的空条目)
            dos.writeInt(count - 1);

            // 写入最大 id
            dos.writeShort(max);

            Node node;
            // 写入每个条目
            // (id,parentId,flags,label,text)
            for (int i = 1; i < count; i++) {
                node = (Node) entries.elementAt(i);
                dos.writeShort(node.minX); // id
                dos.writeShort(node.minY); // parentId
                dos.writeByte(node.flags);
                dos.writeUTF(node.label);
                dos.writeUTF(node.text);
            }

            // The serialized bytes are stored only after every entry was written.
            ThemeStore.saveData(bos.toByteArray());

            ret = true;

        } catch (Exception ex) {
            ret = false;
        } finally {
            try {
                dos.close();
                bos.close();
            } catch (Exception ex) {
            }
        }

        return ret;
    }

    /** Reads the list; when nothing is stored yet, it starts with the default sites. */
    public static void loadStatic() {
        // With no stored data readEntries leaves entries untouched, so an empty list means nothing
        // was stored.
        loadEntries();
        if (entries.isEmpty()) {
            // Default sites get ids from 1 and maxId becomes the next free id, e.g. 4 after three
            // sites.
            maxId = addDefaultSites(entries, (short) 1);
        }
    }

    private static void loadEntries() {
        // Replaces entries from storage; maxId becomes the stored counter, or stays when it is
        // higher (the default sites' ids when nothing is stored).
        maxId = (short) Math.max(maxId, readEntries(entries));
    }

    /**
     * Returns the stored max id, or 0 when nothing is stored, in which case the list is left as it
     * was. Reading mirrors writeEntries field by field.
     */
    private static short readEntries(Vector entries) {
        byte[] bytes = ThemeStore.loadData();
        if (bytes == null) {
            return 0;
        }

        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        short autoID = 0;
        try {
            bis = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bis);

            int count = dis.readInt();
            // 最大 id
            Node rootNode;
            autoID = dis.readShort();
            // The list is cleared only once the header was read, then the placeholder is put back
            // at index 0.
            entries.removeAllElements();
            rootNode = new Node();
            rootNode.label = " .. ";
            entries.addElement(rootNode);

            Node node;
            // A read error stops the loop and keeps the entries read so far.
            for (int i = 0; i < count; i++) {
                node = new Node();
                node.minX = dis.readShort();
                node.minY = dis.readShort();
                node.flags = dis.readByte();
                node.label = dis.readUTF();
                node.text = dis.readUTF();
                // 添加这个节点
                entries.addElement(node);
            }
        } catch (Exception ex) {
            // ignore
        } finally {
            try {
                dis.close();
                bis.close();
            } catch (Exception ex) {
            }
        }
        return autoID;
    }

    // 工具菜单初始化
    private void initMenu() {
        String[] strings = WebClient.bookmarkLabels;
        // Edit-mode catalog menu: item bytes are handleAction codes, and items given addNode or
        // more as parent form submenus.
        localMenu = new Menu(10, -120, controller);
        localMenu.addItem(strings[8], (byte) 11, null);
        localMenu.addItem(strings[13], (byte) 12, null);
        localMenu.addItem(strings[9], (byte) 13, null);
        localMenu.addItem(strings[10], (byte) 14, null);
        // 新建
        Node addNode = localMenu.addItem(strings[7], (byte) 0, null);
        // Entries under this submenu: add bookmark (21), add catalog (22), move to front (2), move
        // to end (3), move to catalog (15) and clear all (4).
        localMenu.addItem(strings[5], (byte) 21, addNode);
        localMenu.addItem(strings[6], (byte) 22, addNode);
        localMenu.addItem(strings[33], (byte) 2, addNode);
        localMenu.addItem(strings[34], (byte) 3, addNode);
        localMenu.addItem(strings[11], (byte) 15, addNode);
        localMenu.addItem(strings[14], (byte) 4, addNode);

        Node more = localMenu.addItem(strings[35], (byte) 0, null);
        localMenu.addItem(WebClient.menuText[73], (byte) 9, more);
        localMenu.addItem(strings[2], (byte) 7, null);
    } /* initMenu() */

  public static void loadBookmarksFrom(String txt) {
    if(StringUtil.isEmpty(txt)) {
      return;
    }

      try {
          // The text is turned into bytes and read back in 512-byte steps with no size cap, then
          // appended to pageBuffer; successive calls accumulate.
          byte[] bytes = StringUtil.toBytes(txt.toCharArray());
          LimitedInputStream stream = new LimitedInputStream(new ByteArrayInputStream(bytes));

          stream.maxBytes = Integer.MAX_VALUE;

    if ( pageBuffer == null ) {
      pageBuffer = new StringBuffer(256);
    }
          byte[] buf = StringUtil.readAll(stream, -1, 512);
          StringUtil.appendBytes(buf, 0, buf.length, pageBuffer);
      } catch (Exception ex) {
        // ignore
      }
      return;
    }

  private static short parseEntries(String txt, Vector entries, short maxID) {
      // Records are separated by '`' and fields by '|': id|parent|label|url|direct; a row is
      // always added first as the placeholder.
      String records[] = StringUtil.split(txt, "`");

        // 跳过根节点
    entries.addElement(upRow());

      for (int i = 0; i < records.length; i++) {
          String fields[] = StringUtil.split(records[i], "|");
          String idStr = null;
          String pidStr = null;
          String labelStr = null;
          String textStr = null;
          String directStr = null;

          // Missing trailing fields stay null; the exception for the first absent field just ends
          // the copy.
          try {
              idStr = fields[0];
              pidStr = fields[1];
              labelStr = fields[2];
              textStr = fields[3];
            directStr = fields[4];
          } catch (Exception ex) {
              // ignore
          }
          try {
        // Records with no id, or whose id or parent is not a number (such as the header that
        // exportEntries writes), are skipped.
        if (!StringUtil.isEmpty(idStr)) {

            short id = Short.parseShort(idStr);
            short pid;
            // An empty parent field puts the entry at the root.
            if (StringUtil.isEmpty(pidStr)) {
                pid = -1;
            } else {
                pid = Short.parseShort(pidStr);
            }

            // 记录maxID
            if (id > maxID || pid > maxID) {
              // maxID follows the highest id or parent seen, so later ++maxId calls cannot reuse
              // an imported id.
              maxID = (short)Math.max(id, pid);
            }

          Node node = new Node();
              node.minX = id;
              node.minY = pid;
              node.label = StringUtil.unescape(labelStr);
              // A record with URL text becomes a bookmark (flags 4); without it, a catalog (flags
              // 5). Example: "7|3|News|u|1" gives id 7 under 3 with flags 0x14.
              if (StringUtil.hasText(textStr)) {
                  node.text = StringUtil.unescape(textStr);
                  node.flags = 4;
              } else {
                  node.text = "";
                  node.flags = 5;
              }

        if ("1".equals(directStr)) {
          node.flags |= 0x10;
        }
              entries.addElement(node);
          }
          } catch (Exception ex) {
              // ignore
          }
      }
      return maxID;
  } /* private static short parseEntries(String txt, Vector entries, short maxID) */

  public final static short addDefaultSites(Vector entries, short maxID) {
    String names[] = WebClient.websiteNames;
    String urls[] = WebClient.websiteUrls;

    // 无法增加
    if ( names == null || urls == null) {
      // With no site lists nothing is added, not even the placeholder, and 1 is returned.
      return 1;
    } // end if

      int count = names.length;

        // 跳过根节点
    entries.addElement(upRow());

      // urls must have at least as many items as names.
      for (int i = 0; i < count; i++) {
          String label = names[i];
          String url = urls[i];

          Node node = new Node();
              node.label = StringUtil.unescape(label);
              node.text = StringUtil.unescape(url);
        // Default sites get flags 0: links that are neither locked nor direct.
        node.flags = 0;
        // ids are post-incremented, so the returned value is the next unused id.
        node.minX = maxID++;

              entries.addElement(node);
      } // end for

    return maxID;
  } /* addDefaultSites(Vector entries, short maxID) */

  // 从缓存中加入书签
  public static boolean loadFromBuffer() {
      // Returns true whenever the buffer had text, even if no records parsed.
      boolean ret = false;

      try {
          if ( pageBuffer != null && pageBuffer.length() > 0) {
              ret = true;
              Vector temps = new Vector();
              // Parsing into a separate Vector and saving it before swapping leaves the old list
              // in use if parsing throws.
              maxId = parseEntries(pageBuffer.toString(), temps, (short) 1 );
                saveEntries(temps, maxId);

              entries.removeAllElements();
              entries = temps;
        }

        // 清除掉资源
        pageBuffer = null;
      } catch (Throwable ex) {
          // maybe not have enough memory
          ret = false;
      }
      // Throwables, including running out of memory, are caught and reported as false.
      return ret;
  }

    // 导出
  public final static String[] exportEntries() {
    // Exports what is stored, not the in-memory list, into '`'-terminated records in the same
    // layout parseEntries reads.
    Vector entries = new Vector();
      readEntries(entries);
      Node node = null;
    StringBuffer sb = new StringBuffer();

    // 字段分割
      sb.append("id|\u7236id|\u540d\u79f0|url|\u76f4\u8fde\u6807\u793a`");

    // 对应的字符串列表
    Vector pages = new Vector(8);

      // Locked entries are left out of the export.
      for ( int i = 1; i < entries.size(); i++) {
          node = (Node)entries.elementAt(i);
        if (isLocked(node)) {
            continue;
        }

      // A root parent is written as an empty field; a '|' in a label becomes the character 0xFF5C
      // so it cannot split the record.
      sb.append(node.minX) // id
          .append("|")
        .append((node.minY == -1) ? "|" : node.minY + "|") // 父id
        .append(node.label.replace('|', (char) 0xFF5C)) // 名称
          .append("|");

        // Inside the URL each '|' is written as %7C instead.
        char BAR = '|';
        char ECS_BAR[] = {'%', '7', 'C'};

        // url
      int partBegin = 0;

        // Only URLs containing '|' are copied piece by piece; the rest are appended whole.
        if ( StringUtil.hasText(node.text) && node.text.indexOf(BAR) != -1 ) {

          String text = node.text;

          int barIndex = text.indexOf( BAR);
          while ( barIndex != -1 ) {
        sb.append(text.substring(partBegin, barIndex)).append(ECS_BAR);
            partBegin = barIndex + 1;
            barIndex = text.indexOf( BAR, partBegin);
      } // end while
          sb.append(text.substring(partBegin));

        }

        else {
      sb.append(node.text);
        } // end else

        // 直连标示
        sb.append("|");
        // Direct bookmarks (flag 0x10) end with "1"; others leave the last field empty.
        if ( StringUtil.hasBit(node.flags, 16)) {
        sb.append("1");
    }

    sb.append("`");

        // 超过 10k，清掉数据，翻到下一页
        if (sb.length() > 10240) {
        // A page is closed after the record that takes it past 10240 chars, so pages end on record
        // boundaries and can run over by one record; only the first page holds the header.
        pages.addElement(sb.toString());

              sb.setLength(0);
              sb = new StringBuffer();
          }
      } // end for

        // 剩余字段
        if (sb.length() > 0) {
          // The last, shorter page; with nothing stored the result is a single page with only the
          // header.
          pages.addElement(sb.toString());
        } // end if (sb.length() > 0)

    String[] ret = new String[pages.size()];
    pages.copyInto(ret);
    // 提前清除资源
    pages.removeAllElements();

    return ret;
  } /* exportEntries() */

    /**
     * Reads the stored list and returns each element's text; returns null when nothing is stored.
     */
    public static Vector listUrls() {
    // 读到缓存中
    Vector stored = new Vector();
        readEntries(stored);

    if ( stored.size() <= 0 ) {
      return null;
    }

    Vector urls = new Vector();
    // The loop starts at 0, so the placeholder row is included too; catalogs contribute their
    // empty text.
    for ( int i = 0; i < stored.size(); i++) {
      Node node = (Node)stored.elementAt(i);
    urls.addElement(node.text);
  } // end for

    return urls;
    }

    /*===========================================================
       书签编辑模式下，选中项是条目时打开快捷菜单
    ============================================================*/

    public final void openEntry() {
        // Only edit mode offers the quick menu, and only on a list row.
        if (!isEditMode()) {
            return;
        }
        Screen screen = currentScreen();
        PageBuilder box = currentBox();
        if (!isLinkSelected()) {
            return;
        }
        // The quick menu opens on the current item of the local card.
        screen.openItem(box, -1, -1, menu);
        screen.requestRepaint();
    }

    // 寻找有没有重复节点
    // node：要插入的节点
    // parentNodeId：要插入 node的父节点
    private static Node findDuplicate(Node node, int parentNodeId) {
        // Looks for a sibling under parentNodeId with the same label and the same kind (catalog or
        // bookmark); the up row is ignored and the first match is returned.
        if (node == null || node.label == null) {
            return null;
        }

        final boolean isDirectory = StringUtil.hasBit(node.flags, 1);

        Node[] children = childrenOf(parentNodeId);
        if (children == null || children.length <= 0) {
            return null;
        }

        for (int index = 0; index < children.length; index++) {
            int childFlags = children[index].flags;
            // Labels are compared exactly, so names differing only in case are not duplicates.
            if (node.label.equals(children[index].label) &&
                !StringUtil.hasBit(childFlags, 2)) {
                boolean childIsDirectory = StringUtil.hasBit(childFlags, 1);
                if (isDirectory == childIsDirectory) {
                    return children[index];
                }
            }
        }
        return null;
    }

    // 当前选中的条目是否是连接
    public final boolean isLinkSelected() {
        // Same first-byte test as resolveSelected: true when the current record is a list row.
        PageBuilder box = currentBox();
        byte[] record = PageBuilder.nodeBytes(box.currentNode, box.currentIndex);
        return (record != null && record[0] == 59);
    }

    /**
     * Placeholder row kept at index 0; renderList reuses it as the " .." row.
     */
    private static Node upRow() {
        Node node = new Node();
        node.label = " .. ";
        return node;
    }

    /**
     * Resets the static list, id counter and import buffer; the list starts empty with no
     * placeholder until a loader fills it.
     */
    public static void cinitclone() {
        entries = new Vector();
        maxId = 1;
        pageBuffer = null;
    }
}
