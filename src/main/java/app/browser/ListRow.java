package app.browser;

/**
 * A row of the bookmark list: a type-59 item, as wide as the page, whose payload is
 * {entry index, row number}; BookmarkScreen.paintItem draws it and resolveSelected reads it back.
 */
public final class ListRow {
    public static void add(PageBuilder box, int entryIndex, int rowNumber) {
        Screen.addOption(box, 59, box.width, StringUtil.fontHeight(box.font) + 8,
                new Object[]{new Integer(entryIndex), new Integer(rowNumber)});
    }
}
