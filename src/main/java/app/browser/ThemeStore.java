/*
 * Keeps the browser's settings and themes in static fields and moves them to and from MIDP record
 * stores. Settings are written by serializeState as one DataOutputStream blob and read back by
 * loadState in exactly the same field order. Other byte blobs go through the
 * writeRecords/readStore pair, which keep one record per store and read the one with the highest
 * id. isOtherStore lets that pair refuse the store at storeNames[2], which holds a Node table with
 * one record per key. Themes fill five slots: 0 and 1 come from jar resources and 2 to 4 from
 * stores. loadSlots builds the slot table lazily, parseTheme applies a theme's palette and icons,
 * and buildManagerPage renders the slots as a page with use and delete links.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All members are static and the private constructor blocks instances, so the class acts as one
 * shared settings holder guarded by its own class lock in the synchronized methods.
 */
public final class ThemeStore {

    // === State ===
    public static String[] storeNames;
    public static byte mode;
    public static byte imageMode;
    public static byte fontSize;
    public static byte layoutMode;
    public static byte iconSize;
    public static byte tileSize;
    public static byte cursorMode;
    public static byte shortcutRows;
    public static byte menuStyle;
    public static byte scrollMode;
    /**
     * Bit field read through setFlag, clearFlag and the two hasFlag tests; bit 0 is tested with
     * mask 1 and bit 1 with mask 2.
     */
    public static byte flags;
    public static byte sortMode;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    /**
     * Index into slots of the theme in use; buildManagerPage shows no use or delete link for it,
     * and isDefault compares it with 1.
     */
    public static byte activeSlot;
    public static byte rotationMode;
    public static byte borderStyle;
    public static byte paletteIndex;
    public static byte fontStyle;
    public static byte lineSpacing;
    public static boolean autoSave;
    public static boolean showHints;
    public static byte zoomLevel;
    public static byte gridMode;
    public static byte textMode;
    public static boolean hasBackground;
    public static boolean hasIcons;
    public static byte animMode;
    public static String userName;
    public static String userTag;
    public static long lastCheckTime;
    public static long checkInterval;
    public static boolean[] defaultFlags;
    public static short timeoutSeconds;
    public static byte navMode;
    public static byte inputMode;
    public static boolean dirty;
    public static boolean locked;
    public static boolean visible;
    public static byte errorCode;
    /**
     * Third string of the last theme header parsed with showError true, a run of "name:value%"
     * pairs that getFieldValue searches; extractLocaleName reads the same string for its "locale-"
     * part.
     */
    public static String themeFields;
    /**
     * Five rows of four cells each: [0] the record store name (set only for slots 2 to 4), [1] the
     * title, [2] a byte pair {header valid, stored uncompressed or whole}, [3] the payload block
     * after the header strings. A slot is treated as empty while its title is empty.
     */
    public static Object[][] slots;
    /**
     * Built once and then reset and refilled on every later buildManagerPage call.
     */
    public static PageBuilder managerPage;
    public static String themesAddress;
    /**
     * Number of filled slots, counting the built-in slots 0 and 1. addTheme compares it against 5.
     */
    public static int slotCount;
    /**
     * Colour table of 323 entries filled by readPalette; entries a theme doesn't supply keep the
     * values from built-in slot 0.
     */
    public static int[] palette;
    /**
     * Raw image bytes per icon index (55 entries). A null entry means getIcon still has to try a
     * built-in image, and an empty array means no image exists.
     */
    public static byte[][] iconData;
    /**
     * Cached Class used only as the anchor for loading the built-in theme resources in
     * readSlotFile.
     */
    public static Class objectClass;
    // The screen size the layout was last made for (width, height), checked by the engine at start.
    public static int[] screenProfile;
    // Values the sync service reports: how the browser was launched, the network type, the safe
    // download check, and the operator codes.
    public static byte launchMode;
    public static int netType;
    public static boolean safeEnabled;
    public static String[] codes;

    public static void initStatics() {
        // Index roles in the shown code: 0 settings, 1 loadData/saveData, 2 the Node table, 3
        // theme data, 4 icon data, 5 layout data, 6 to 8 the stores for theme slots 2 to 4 (slot
        // index + 4). cleanUnknownStores keeps every name in this list and deletes all others.
        storeNames = new String[]{"A", "B", "G", "D", "E", "F", "t0", "t1", "t2", "N", "INT", "U"};
        screenProfile = new int[2];
        safeEnabled = true;
        mode = 0;
        imageMode = 4;
        fontSize = 4;
        layoutMode = 0;
        iconSize = 1;
        tileSize = 4;
        cursorMode = 0;
        shortcutRows = -1;
        menuStyle = 3;
        scrollMode = 0;
        flags = 1;
        sortMode = 0;
        soundEnabled = true;
        vibrateEnabled = false;
        activeSlot = 0;
        rotationMode = 0;
        borderStyle = 0;
        paletteIndex = -1;
        fontStyle = 1;
        lineSpacing = 1;
        autoSave = true;
        showHints = true;
        zoomLevel = 0;
        gridMode = 1;
        textMode = 0;
        hasBackground = true;
        hasIcons = true;
        animMode = 0;
        userName = "";
        userTag = "";
        lastCheckTime = 0L;
        // One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, which still fits the int
        // arithmetic before widening to long.
        checkInterval = 24 * 3600 * 1000;
        defaultFlags = new boolean[]{true, true, true, false, false};
        timeoutSeconds = 30;
        navMode = 1;
        inputMode = 0;
        dirty = false;
        locked = false;
        visible = true;
        errorCode = -2;
        themeFields = null;
        // The palette length fixes how many colours readPalette keeps from any theme.
        palette = new int[323];
        // The array length fixes how many icons readIcons keeps and the valid range for getIcon, 0
        // to 54.
        iconData = new byte[55][];
    }

    static {
        Static.regClass(10);
        // Runs during class initialization, so every field holds its default before any load or
        // page build touches it.
        initStatics();
    }

    private ThemeStore() {
    }

    public static final byte setFlag(int bit) {
        // The compound assignment narrows back to byte, so bits 8 and up leave flags unchanged.
        // Example: flags 1 and setFlag(1) gives 1 | 2 = 3, which is also returned.
        return flags |= (1 << bit);
    }

    public static final void clearFlag(int bit) {
        flags = (byte) (StringUtil.clearBits(flags, (1 << bit)));
    }

    public static final boolean hasFlagOne() {
        return StringUtil.hasBits(flags, 1);
    }

    public static final boolean hasFlagTwo() {
        return StringUtil.hasBits(flags, 2);
    }

    public static synchronized boolean saveState() {
        return writeRecords(storeNames[0], serializeState(), true, -1);
    }

    private static synchronized boolean loadState() {
        // The settings live in a single record of the first store; readStore returns null for an
        // empty or unreadable store, and then nothing is changed and false is returned.
        byte[] data = readStore(storeNames[0]);
        boolean loaded = false;
        if (KeyBindingCanvas.keyEntries == null) {
            // The key-binding loop below writes into existing entries, so the table must exist
            // before any record is read.
            KeyBindingCanvas.initKeyEntries();
        }
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                int len;
                BrowserContext.savedText = dis.readUTF();
                BrowserContext.savedValue = dis.readUTF();
                mode = dis.readByte();
                imageMode = dis.readByte();
                layoutMode = dis.readByte();
                tileSize = dis.readByte();
                cursorMode = dis.readByte();
                flags = dis.readByte();
                activeSlot = dis.readByte();
                rotationMode = dis.readByte();
                borderStyle = dis.readByte();
                paletteIndex = dis.readByte();
                fontStyle = dis.readByte();
                lineSpacing = dis.readByte();
                zoomLevel = dis.readByte();
                gridMode = dis.readByte();
                textMode = dis.readByte();
                animMode = dis.readByte();
                sortMode = dis.readByte();
                menuStyle = dis.readByte();
                soundEnabled = dis.readBoolean();
                vibrateEnabled = dis.readBoolean();
                autoSave = dis.readBoolean();
                showHints = dis.readBoolean();
                len = dis.readInt();
                // The stored count indexes straight into the current key table. If it exceeds the
                // table length, the exception ends the read, and the fields after this point keep
                // their in-memory values.
                for (int i = 0; i < len; i++) {
                    ((short[]) ((Object[]) KeyBindingCanvas.keyEntries[i])[1])[1] = dis.readShort();
                }
                // Success is marked once the key bindings are in, so a record that ends after this
                // point still counts as loaded. The remaining fields then keep whatever they held
                // before.
                loaded = true;
                // Fields from here on are read in the same order serializeState writes them;
                // adding a field means appending it at the same place in both methods.
                SyncManager.lastUrl = dis.readUTF();
                BrowserContext.savedNote = dis.readUTF();
                SyncManager.homeUrl = dis.readUTF();
                hasBackground = dis.readBoolean();
                SyncManager.statsMode = dis.readByte();
                navMode = dis.readByte();
                inputMode = dis.readByte();
                fontSize = dis.readByte();
                iconSize = dis.readByte();
                hasIcons = dis.readBoolean();
                SyncManager.lastVersion = dis.readUTF();
                dirty = dis.readBoolean();
                locked = dis.readBoolean();
                scrollMode = dis.readByte();
                shortcutRows = dis.readByte();
                visible = dis.readBoolean();
                errorCode = dis.readByte();
                userName = dis.readUTF();
                userTag = dis.readUTF();
            } catch (Exception e) {

            } finally {
                try {
                    dis.close();
                } catch (IOException e) {
                }
                try {
                    bais.close();
                } catch (IOException e) {
                }
            }
        }
        return loaded;
    }

    private static byte[] serializeState() {
        // 200 is only the starting buffer capacity; the stream grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] result = null;
        try {
            int len;
            dos.writeUTF(BrowserContext.savedText);
            dos.writeUTF(BrowserContext.savedValue);
            dos.writeByte(mode);
            dos.writeByte(imageMode);
            dos.writeByte(layoutMode);
            dos.writeByte(tileSize);
            dos.writeByte(cursorMode);
            dos.writeByte(flags);
            dos.writeByte(activeSlot);
            dos.writeByte(rotationMode);
            dos.writeByte(borderStyle);
            dos.writeByte(paletteIndex);
            dos.writeByte(fontStyle);
            dos.writeByte(lineSpacing);
            dos.writeByte(zoomLevel);
            dos.writeByte(gridMode);
            dos.writeByte(textMode);
            dos.writeByte(animMode);
            dos.writeByte(sortMode);
            dos.writeByte(menuStyle);
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibrateEnabled);
            dos.writeBoolean(autoSave);
            dos.writeBoolean(showHints);
            len = KeyBindingCanvas.keyEntries.length;
            dos.writeInt(len);
            for (int i = 0; i < len; i++) {
                dos.writeShort(((short[]) ((Object[]) KeyBindingCanvas.keyEntries[i])[1])[1]);
            }
            dos.writeUTF(SyncManager.lastUrl);
            dos.writeUTF(BrowserContext.savedNote);
            dos.writeUTF(SyncManager.homeUrl);
            dos.writeBoolean(hasBackground);
            dos.writeByte(SyncManager.statsMode);
            dos.writeByte(navMode);
            dos.writeByte(inputMode);
            dos.writeByte(fontSize);
            dos.writeByte(iconSize);
            dos.writeBoolean(hasIcons);
            dos.writeUTF(SyncManager.lastVersion);
            dos.writeBoolean(dirty);
            dos.writeBoolean(locked);
            dos.writeByte(scrollMode);
            dos.writeByte(shortcutRows);
            dos.writeBoolean(visible);
            dos.writeByte(errorCode);
            dos.writeUTF(userName);
            dos.writeUTF(userTag);
            // Stays null if any write throws, and writeRecords rejects null data, so a failed
            // serialization saves nothing.
            result = baos.toByteArray();
        } catch (Exception e) {

        } finally {
            try {
                dos.close();
            } catch (IOException e) {
            }
            try {
                baos.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    public static synchronized boolean saveFresh() {
        // The cache fetcher's state is cleared before the settings are written.
        CacheFetcher.assignState = 0;
        return saveState();
    }

    public static synchronized boolean loadFresh() {
        return loadState();
    }

    public static synchronized boolean saveBackup() {
        return saveState();
    }

    public static synchronized boolean loadBackup() {
        return loadState();
    }

    public static synchronized boolean saveDefault() {
        return saveState();
    }

    public static synchronized boolean saveData(byte[] data) {
        return writeRecords(storeNames[1], data, true, -1);
    }

    public static synchronized byte[] loadData() {
        return readStore(storeNames[1]);
    }

    public static synchronized boolean saveThemeData(byte[] data, boolean replace) {
        return writeRecords(storeNames[3], data, replace, -1);
    }

    public static synchronized byte[] loadThemeData() {
        return readStore(storeNames[3]);
    }

    public static synchronized boolean saveIconData(byte[] data, boolean replace) {
        return writeRecords(storeNames[4], data, replace, -1);
    }

    public static synchronized byte[] loadIconData() {
        return readStore(storeNames[4]);
    }

    public static synchronized boolean saveLayoutData(byte[] data, boolean replace) {
        return writeRecords(storeNames[5], data, replace, -1);
    }

    public static synchronized byte[] loadLayoutData() {
        return readStore(storeNames[5]);
    }

    public static synchronized void resetDefaults() {
        initDefaults();
    }

    private static synchronized void initDefaults() {
        BrowserContext.savedText = "";
        BrowserContext.savedValue = "";
        BrowserContext.savedNote = "";
        BrowserContext.pendingText = "";
        BrowserContext.pendingValue = "";
        SyncManager.statsMode = 0;
        mode = 0;
        imageMode = 4;
        fontSize = 4;
        layoutMode = 0;
        iconSize = 1;
        tileSize = 4;
        borderStyle = 0;
        menuStyle = 3;
        flags = 1;
        scrollMode = 1;
        soundEnabled = true;
        vibrateEnabled = false;
        fontStyle = 1;
        autoSave = true;
        showHints = true;
        lineSpacing = 1;
        zoomLevel = 0;
        gridMode = 1;
        activeSlot = 0;
        rotationMode = 0;
        // Selects the last entry of the theme list, unlike initStatics, which leaves paletteIndex
        // at -1.
        paletteIndex = (byte) (BrowserContext.themeList.length - 1);
        animMode = 0;
        userName = "";
        userTag = "";
        textMode = 0;
        sortMode = 0;
        inputMode = 0;
        navMode = 1;
        hasIcons = true;
        dirty = false;
        locked = false;
        shortcutRows = -1;
        visible = true;
        StringUtil.reset();
        // Rebuilds the key table, so the bindings saved by serializeState afterwards are the fresh
        // defaults.
        KeyBindingCanvas.initKeyEntries();
        CacheFetcher.assignState = 0;
    }

    /**
     * Puts back the settings last saved, dropping what changed in memory since.
     */
    public static synchronized boolean restoreDefaults() {
        return loadBackup();
    }

    public static int codeOf(String code) {
        return StringUtil.parseInt(code);
    }

    public static synchronized boolean deleteMainStore() {
        return deleteStore(storeNames[2]);
    }

    public static synchronized int getAvailableSize(String storeName) throws RecordStoreException {
        // -1 signals that the store couldn't be opened or queried; a failure while closing in the
        // finally block still escapes as RecordStoreException.
        int size = -1;
        RecordStore rs = null;
        try {
            rs = openStore(storeName);
            if (rs != null) {
                size = rs.getSizeAvailable();
            }
        } catch (Exception e) {

        } finally {
            if (rs != null) {
                closeStore(rs);
            }
        }
        return size;
    }

    public static synchronized int getRecordCount(String storeName) {
        // -1 is returned when the store couldn't be opened or counted; closing errors are
        // swallowed here, unlike in getAvailableSize.
        int count = -1;
        RecordStore rs = null;
        try {
            rs = openStore(storeName);
            if (rs != null) {
                count = rs.getNumRecords();
            }
        } catch (Exception e) {

        } finally {
            if (rs != null) {
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return count;
    }

    private static boolean isOtherStore(String storeName) {
        // Returns true for every name except storeNames[2]. writeRecords and readStore accept only
        // those other names, while writeTable, findEntry and readTable accept only that one.
        if (!storeNames[2].equals(storeName)) {
            return true;
        }
        return false;
    }

    public static synchronized RecordStore openStore(String storeName) {
        try {
            if (storeName == null) {
                throw new IllegalArgumentException("openRMSStore(null)");
            }
            RecordStore rs = null;
            String err = null;
            try {
                // Creates the store when it doesn't exist and opens it private to this suite and
                // not writable by others, so even reads and deletes of an unknown name bring a new
                // empty store into being first.
                rs = RecordStore.openRecordStore(storeName, true, RecordStore.AUTHMODE_PRIVATE, false);
            } catch (Exception e) {
                err = e.toString();
            }
            if (err != null) {
                // Any open failure is turned into one exception carrying the store name and the
                // original message.
                throw new Exception("openRecordStore[table:" + storeName + "] fail>>" + err);
            }
            return rs;
        } catch (Throwable t) {
            // Rethrown without a throws clause; callers that catch Exception receive it, and the
            // others see it propagate unchecked.
            throw sneakyThrow(t);
        }
    }

    public static synchronized void closeStore(RecordStore rs) throws RecordStoreException {
        if (rs == null) {
            throw new IllegalArgumentException("closeRMS(null)");
        }
        // Each successful openStore must be matched by one close; deleteRecordStore fails while a
        // store is still open.
        rs.closeRecordStore();
    }

    private static synchronized boolean hasSpace(RecordStore rs, int dataSize, int margin) throws RecordStoreNotOpenException {
        if (rs == null) {
            throw new IllegalArgumentException("checkRMSAvailableSize(aRS=null)");
        }
        if (margin < 0) {
            // A negative margin means the default of 3 KB, 3,072 bytes.
            margin = 3 * 1024;
        }
        // Requires strictly more room than data plus margin. Example: 10,000 bytes free with the
        // default margin holds 6,000 data bytes (9,072 needed) but not 7,000 (10,072 needed).
        if (rs.getSizeAvailable() <= dataSize + margin) {
            return false;
        }
        return true;
    }

    private static synchronized byte[] readRecord(RecordStore rs, int recordId) throws RecordStoreException {
        return rs.getRecord(recordId);
    }

    private static synchronized int writeNewRecord(RecordStore rs, byte[] data) throws RecordStoreException {
        return rs.addRecord(data, 0, data.length);
    }

    private static synchronized void replaceRecord(RecordStore rs, byte[] data, int recordId) throws RecordStoreException {
        rs.setRecord(recordId, data, 0, data.length);
    }

    public static synchronized boolean deleteStore(String storeName) {
        if (storeName == null) {
            return false;
        }

        RecordStore rs = null;
        try {
            RecordEnumeration re = null;
            rs = openStore(storeName);
            // The records are only walked to their ids; the store is then closed so that
            // deleteRecordStore below can run on a closed store.
            if (rs != null && (re = rs.enumerateRecords(null, null, false)) != null) {
                int num = re.numRecords();
                for (int i = 0; i < num; i++) {
                    re.nextRecordId();
                }
            }

        } catch (Exception ex) {

        } finally {
            if (rs != null) {
                try {
                    closeStore(rs);
                } catch (Exception e) {

                }
            }
        }

        try {
            // Because openStore above creates a missing store, deleting a name that never existed
            // also reports true once the created store is removed.
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static synchronized boolean writeRecords(String storeName, byte[] data, boolean replace, int margin) {

        if (isOtherStore(storeName) && data != null) {
            boolean success = false;
            boolean deleted = false;
            RecordStore rs = null;

            if (replace) {
                // With replace, the store is dropped first and reopened empty, so the data becomes
                // its only record; if the drop fails, nothing is written and false is returned.
                deleted = deleteStore(storeName);
            }
            if (!replace || (replace && deleted)) {
                try {
                    rs = openStore(storeName);
                    // The space check uses the caller's margin: -1 for the default 3 KB, 20 KB and
                    // 10 KB from insertTheme.
                    if (rs != null && hasSpace(rs, data.length, margin)) {
                        RecordEnumeration re = null;

                        re = rs.enumerateRecords(null, null, false);
                        if (re != null) {
                            int num = re.numRecords();

                            // A new or emptied store gets its first record; otherwise the record
                            // with the highest id is overwritten, which is the one readStore
                            // returns.
                            if (num == 0) {
                                writeNewRecord(rs, data);
                            } else {
                                // overwrite the record with the highest id
                                int max = 0;
                                for (int i = 0; i < num; i++) {
                                    max = Math.max(max, re.nextRecordId());
                                }
                                replaceRecord(rs, data, max);
                            }
                        }

                        // Reached only when the store opened, had room and the write didn't throw;
                        // no room leaves success false.
                        success = true;
                    }

                } catch (Exception ex) {

                } finally {
                    if (rs != null) {
                        try {
                            closeStore(rs);
                        } catch (RecordStoreNotOpenException e) {

                        } catch (RecordStoreException e) {

                        } catch (IllegalArgumentException e) {

                        }
                    }
                }
            }
            return success;
        } else {
            return false;
        }
    }

    public static boolean saveStoreData(String storeName, byte[] data) {
        // Always replaces the whole store, so the data becomes its single record, and
        // storeNames[2] is rejected like in every writeRecords call.
        return writeRecords(storeName, data, true, -1);
    }

    public static synchronized byte[] readStore(String storeName) {

        // The Node table store holds many records, so it is not read as a single blob here.
        if (!isOtherStore(storeName)) {
            return null;
        }
        byte[] data = null;
        RecordStore rs = null;
        RecordEnumeration re = null;

        try {
            rs = openStore(storeName);
            if (rs != null) {
                re = rs.enumerateRecords(null, null, false);
                if (re != null) {
                    int num = re.numRecords();
                    // read the record with the highest id
                    int max = -1;
                    for (int i = 0; i < num; i++) {
                        max = Math.max(max, re.nextRecordId());
                    }
                    if (max != -1) {
                        data = readRecord(rs, max);
                    }
                }
            }

        } catch (Exception ex) {

        } finally {
            if (rs != null) {
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return data;
    }

    public static synchronized boolean saveTable(Hashtable table) {
        return writeTable(storeNames[2], table);
    }

    private static synchronized boolean writeTable(String storeName, Hashtable table) {
        // An empty table is refused before the store is dropped, so saving nothing keeps the
        // previous table.
        if (isOtherStore(storeName) || (table == null || table.size() == 0)) {
            return false;
        }
        boolean success = false;
        // The old table store is deleted first, so the new records replace all earlier entries
        // rather than adding to them.
        if (deleteStore(storeName)) {
            RecordStore rs = null;
            Node info = null;
            String key = null;
            int size = 0;

            try {
                rs = openStore(storeName);
                if (rs != null) {
                    Enumeration iter = table.elements();
                    if (iter != null) {
                        while (iter.hasMoreElements()) {
                            info = (Node) iter.nextElement();
                            if (info.value instanceof byte[]) {
                                // Only byte[] payloads count towards the space estimate; the key
                                // and header strings of each entry are not included.
                                size += ((byte[]) info.value).length;
                            }
                        }
                    }

                    if (hasSpace(rs, size, -1)) {
                        iter = table.keys();
                        if (iter != null) {
                            while (iter.hasMoreElements()) {
                                key = (String) iter.nextElement();
                                // One record per key, in whatever order the Hashtable yields keys.
                                // A throw partway leaves the records written so far and returns
                                // false.
                                writeNewRecord(rs, encodeEntry((Node) table.get(key), key));
                            }

                            success = true;
                        }
                    }
                }

            } catch (Exception e) {

            } finally {
                if (rs != null) {
                    try {
                        closeStore(rs);
                    } catch (RecordStoreNotOpenException ex) {

                    } catch (RecordStoreException ex) {

                    } catch (IllegalArgumentException ex) {

                    }
                }
            }
        }
        return success;
    }

    private static byte[] encodeEntry(Node info, String key) {
        byte[] result = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        byte[] data = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // Field order here must match decodeEntry: key, label, text, the string and Long in
            // children, count, flags, visible, kind, then the payload length and bytes.
            dos.writeUTF(key);
            dos.writeUTF(info.label);
            dos.writeUTF(info.text);
            dos.writeUTF((String) info.children[0]);
            dos.writeLong(((Long) info.children[1]).longValue());
            dos.writeInt(info.count);
            dos.writeByte(info.flags);
            dos.writeBoolean(info.visible);
            dos.writeByte(info.kind);

            // Payloads are kept only for entries whose flags are not 1. Otherwise the Node's own
            // value is cleared and a one-byte zero placeholder is written, which decodeEntry later
            // returns as a one-byte value.
            if (info.value != null && info.value instanceof byte[] && info.flags != 1) {
                data = (byte[]) info.value;
            } else {
                info.value = null;
                data = new byte[1];
            }
            dos.writeInt(data.length);
            dos.write(data, 0, data.length);

            // Stays null if any field throws, for example a cast of children to the wrong type.
            result = baos.toByteArray();

        } catch (Exception ex) {

        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public static synchronized Node loadEntry(String key) {
        return findEntry(storeNames[2], key);
    }

    private static synchronized Node findEntry(String storeName, String key) {

        // Empty keys are rejected before the store is opened.
        if (isOtherStore(storeName) || StringUtil.isEmpty(key)) {
            return null;
        }
        Node data = null;
        RecordStore rs = null;
        RecordEnumeration re = null;

        try {
            byte[] entry;
            String entryKey;

            rs = openStore(storeName);
            if (rs != null) {
                re = rs.enumerateRecords(null, null, false);
                if (re != null) {
                    // Every record is decoded just far enough to compare its key, and the scan
                    // continues after a match, so with duplicates the last matching record wins.
                    while (re.hasNextElement()) {
                        entry = re.nextRecord();
                        entryKey = (String) StringUtil.readHeader(entry)[0];
                        if (key.equals(entryKey)) {
                            // With a null table the decoded Node is returned but not stored
                            // anywhere.
                            data = decodeEntry(entry, null);
                        }
                    }
                }
            }

        } catch (Exception ex) {

        } finally {
            if (rs != null) {
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return data;
    }

    public static synchronized boolean loadTable(Hashtable table) {
        return readTable(storeNames[2], table);
    }

    private static synchronized boolean readTable(String storeName, Hashtable table) {

        if (isOtherStore(storeName) || table == null) {
            return false;
        }
        RecordStore rs = null;
        RecordEnumeration re = null;
        boolean success = false;

        try {
            rs = openStore(storeName);
            if (rs != null) {
                re = rs.enumerateRecords(null, null, false);
                if (re != null) {
                    // Records merge into the given table: keys already present get only their
                    // payload refreshed, and new keys are added. A record that fails to decode is
                    // skipped, and the read still reports success.
                    while (re.hasNextElement()) {
                        decodeEntry(re.nextRecord(), table);
                    }
                    success = true;
                }
            }

        } catch (Exception ex) {

        } finally {
            if (rs != null) {
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        }

        return success;
    }

    private static Node decodeEntry(byte[] data, Hashtable table) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        Node info = null;

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            String key = dis.readUTF();
            String label = dis.readUTF();
            String text = dis.readUTF();
            String imageKey = dis.readUTF();
            long lastModified = dis.readLong();
            int count = dis.readInt();
            byte entryFlags = dis.readByte();
            boolean entryVisible = dis.readBoolean();
            byte kind = dis.readByte();
            int imageLength = dis.readInt();
            // available() on a byte array stream is the exact count left, so a negative or
            // oversized length from a damaged record is rejected before allocating.
            if (imageLength < 0 || imageLength > dis.available()) {
                throw new IOException("entry length " + imageLength);
            }
            byte[] imageData = new byte[imageLength];
            dis.read(imageData);

            // Only the payload is replaced for a key already in the table, so in-memory labels,
            // counts and flags win over the stored ones.
            if (table != null && table.containsKey(key)) {
                // existing entry: only refresh its payload
                info = (Node) table.get(key);
                info.value = imageData;

            } else {
                info = new Node();
                info.label = label;
                info.text = text;
                info.children = new Object[]{imageKey, new Long(lastModified)};
                info.count = count;
                info.flags = entryFlags;
                info.visible = entryVisible;
                info.kind = kind;
                info.value = imageData;

                if (table != null) {
                    table.put(key, info);
                }
            }

        } catch (Exception e) {

        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ex) {
                }
            }
        }
        // Null when decoding threw before a Node was chosen, which findEntry passes on as not
        // found.
        return info;
    }

    public static void cleanUnknownStores() {
        try {
            // Lists every store of this suite; any name not in storeNames is deleted, and an error
            // ends the sweep quietly.
            String[] names = RecordStore.listRecordStores();
            if (names != null) {
                outer:
                for (int i = 0; i < names.length; i++) {
                    for (int j = 0; j < storeNames.length; j++) {
                        if (names[i].equals(storeNames[j])) {
                            continue outer;
                        }
                    }
                    // not one of our stores
                    deleteStore(names[i]);
                }
            }

        } catch (Throwable t) {

        }
    }

    /**
     * Build the theme management page (slots picker)
     */
    public static PageBuilder buildManagerPage() {
        try {
            if (managerPage == null) {
                // First build: a new page with mode 1. Later builds commit the old contents
                // without display, then reset and clear the same object.
                managerPage = PageBuilder.create();
                managerPage.clear();
                managerPage.mode = 1;
                managerPage.layoutFlags = 9;
            } else {
                managerPage.commit(false, -1);
                managerPage.reset();
                managerPage.clear();
                managerPage.layoutFlags = 9;
            }
            managerPage.setEnabled(true);
            managerPage.url = "ext_manager_page";
            managerPage.setTitleString(WebClient.dialogLabels[14]);

            managerPage.beginLink(themesAddress, null);
            managerPage.appendChars(WebClient.dialogLabels[16].toCharArray());
            managerPage.endLink();

            boolean showDeleteOption = false;
            if (slots == null) {
                // The slot table is built on first need; slotCount grows during that build.
                loadSlots();
            }

            int entryIndex = 0;

            managerPage.beginTable(1);
            for (int i = 0; i < slots.length; i++) {
                // skip empty slots
                if (StringUtil.isEmpty((String) slots[i][1])) {
                    continue;
                }

                entryIndex++;
                // Odd-numbered visible rows (1st, 3rd, ...) get the attribute set below before
                // their row starts; the count skips empty slots, so stripes stay even even when a
                // slot in the middle is empty.
                if ((entryIndex & 1) == 1) {
                    // alternate row styling
                    managerPage.setAttribute(3, 15201791);
                    managerPage.setAttribute(18, 13494781);
                    managerPage.setAttribute(16, 13494781);
                    managerPage.setAttribute(13, PageBuilder.packBox(1, 0, 1, 0));
                    managerPage.setAttribute(11, PageBuilder.packBox(1, 0, 1, 0));
                }

                managerPage.beginRow();
                {
                    managerPage.beginCell();
                    {
                        // The image is named "img" plus the slot index and drawn at 46 by 46 from
                        // the payload block kept in slots[i][3].
                        managerPage.addImage(StringUtil.toBytes(new StringBuffer().append("img").append(i).toString()), null,
                                (byte[]) slots[i][3], 46, 46, PageBuilder.IMAGE_CENTER);
                    }
                    managerPage.closeNode();
                    managerPage.beginCell();
                    {
                        managerPage.appendChars(((String) slots[i][1]).toCharArray());

                        // Second status byte 0 means the stored bytes didn't start with the
                        // uncompressed header or only a title was stored. Such rows get a red
                        // asterisk and turn on the note shown below the table.
                        if (((byte[]) slots[i][2])[1] == 0) {
                            managerPage.setAttribute(2, 0xff0000);
                            managerPage.appendChars(new char[]{'*'});
                            showDeleteOption = true;
                        }
                        managerPage.newLine();

                        // The header-valid byte picks the status line: invalid shows a grey
                        // notice, the active slot shows a grey label, and any other valid slot
                        // gets an "ext:use_theme:" link carrying its index.
                        byte status = ((byte[]) slots[i][2])[0];
                        if (status == 0) {
                            managerPage.setAttribute(2, 0x959595);
                            managerPage.appendChars(WebClient.menuText[14].toCharArray());
                        } else if (i == activeSlot) {
                            managerPage.setAttribute(2, 0x959595);
                            managerPage.appendChars(WebClient.dialogLabels[27].toCharArray());
                        } else if (status == 1) {
                            managerPage.beginLink(new StringBuffer().append("ext:use_theme:").append(i).toString(), null);
                            managerPage.appendChars(WebClient.dialogLabels[15].toCharArray());
                            managerPage.endLink();
                        }

                        // built-in slots 0 and 1 and the active slot cannot be deleted
                        if (i >= 2 && i != activeSlot) {
                            managerPage.beginLink(new StringBuffer().append("ext:delete_theme:").append(i).toString(), null);
                            managerPage.appendChars(WebClient.dialogLabels[38].toCharArray());
                            managerPage.endLink();
                        }
                    }
                    managerPage.closeNode();
                }
                managerPage.closeNode();
            }

            managerPage.closeNode();
            managerPage.beginLink(themesAddress, null);
            managerPage.appendChars(WebClient.dialogLabels[16].toCharArray());
            managerPage.endLink();
            if (showDeleteOption) {
                managerPage.newLine();
                managerPage.setAttribute(3, 0xfdf3d6);
                managerPage.beginBlock();
                managerPage.setAttribute(2, 0x000000);
                managerPage.appendChars(WebClient.menuText[30].toCharArray());
                managerPage.closeNode();
            }

            managerPage.endDocument();
            managerPage.setScrollable(true);
            // Exceptions anywhere above are swallowed, so the returned page may hold only part of
            // the content.
            managerPage.commit(true, -1);
        } catch (Exception e) {
        }

        return managerPage;
    }

    /**
     * Delete a theme slot from RMS
     */
    public static boolean deleteSlot(int slotIndex) {
        if (slotIndex < 2 || slotIndex > 4) {
            // the built-in slots 0 and 1 are no stores; the index may come from a link
            return false;
        }
        try {
            // Slots 2 to 4 map to store names 6 to 8; the in-memory slot is cleared only after the
            // store was deleted.
            if (!deleteStore(storeNames[slotIndex + 4])) {
                return false;
            }
            slotCount--;
            slots[slotIndex][1] = null;
            slots[slotIndex][2] = null;
            slots[slotIndex][3] = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Activate a theme slot
     */
    public static int activateSlot(int slotIndex) {
        if (slotIndex < 0 || slotIndex > 4) {
            return -1;
        }

        byte[] themeData = readSlotFile(slotIndex);
        // Built-in resources and stored themes alike may be compressed; decompressTheme passes
        // uncompressed data through unchanged.
        themeData = decompressTheme(themeData);

        // parseTheme with showError true also sets themeFields and replaces the icons; only the
        // return value reports the slot, and activeSlot isn't changed here.
        int result = parseTheme(themeData, true);
        if (result == 1) {
            result = slotIndex;
        } else if (slotIndex != 0) {
            // fall back to the first built-in theme
            result = activateSlot(0);
        }

        return result;
    }

    /**
     * Add a new theme (returns slot index, -1=failure, -2=invalid, -3=full)
     */
    public static int addTheme(byte[] themeData, String themeTitle) {
        int result = 0;
        String errorMsg = "";

        // Checks run in order: null data, header, slot count, title, then insertion; the first
        // failure decides the code.
        if (themeData == null) {
            result = -1;
        } else if (!isValidHeader(themeData)) {
            errorMsg = new StringBuffer().append("\uff0c").append(WebClient.dialogLabels[22]).toString();
            result = -2;
        } else if (getThemeCount() >= 5) {
            errorMsg = new StringBuffer().append("\uff0c").append(WebClient.dialogLabels[17]).toString();
            result = -3;
        } else {
            String title = readThemeTitle(themeData);
            if (StringUtil.isEmpty(title)) {
                result = -1;
            } else {
                result = insertTheme(themeData, themeTitle);
                if (result == -1) {
                    errorMsg = new StringBuffer().append("\uff0c").append(WebClient.menuText[29]).toString();
                }
            }
        }

        // Every negative result shows a message; for -1 from null data or an empty title the
        // detail text is empty, so only the general label appears.
        if (result < 0) {
            WebClient.engine.showMessage(new StringBuffer().append(WebClient.dialogLabels[86]).append(errorMsg).toString());
        }

        return result;
    }

    /**
     * Insert theme into available slot
     */
    private static int insertTheme(byte[] themeData, String themeTitle) {
        byte targetSlot = -1;

        try {
            if (slots == null) {
                loadSlots();
            }

            // The search starts at 2 because slots 0 and 1 are built in; with all three filled, -1
            // is returned and addTheme reports a write failure.
            for (byte i = 2; i < slots.length; i++) {
                if (StringUtil.isEmpty((String) slots[i][1])) {
                    targetSlot = i;
                    break;
                }
            }

            if (targetSlot == -1) {
                return targetSlot;
            }

            boolean filesSuccess = false;

            // Written without replacing and with a 20 KB margin; the fallback writes only the
            // title bytes with a 10 KB margin, and filesSuccess stays false so the page marks the
            // slot.
            if (!writeRecords((String) slots[targetSlot][0], themeData, false, 20 * 1024)) {
                // not enough room for the theme itself: store the title bytes instead
                byte[] titleData = StringUtil.toBytes(themeTitle);
                if (!writeRecords((String) slots[targetSlot][0], titleData, false, 10 * 1024)) {
                    return -1;
                }
            } else {
                filesSuccess = true;
            }

            slotCount++;
            // The stored title comes from the theme data itself, not from the themeTitle argument.
            slots[targetSlot][1] = readThemeTitle(themeData);
            slots[targetSlot][2] = new byte[]{isValidHeader(themeData) ? (byte) 1 : (byte) 0, (byte) (filesSuccess ? 1 : 0)};
            slots[targetSlot][3] = extractPayload(themeData);

        } catch (Exception e) {
            return -1;
        }

        return targetSlot;
    }

    /**
     * Load the theme slot table
     */
    private static void loadSlots() {
        // Called only when slots is null; slotCount is incremented here without being reset first.
        slots = new Object[5][4];

        for (int i = 0; i < slots.length; i++) {
            byte[] themeData = readSlotFile(i);

            if (i >= 2) {
                // Only slots 2 to 4 get a store name; the built-in slots have none, which
                // deleteSlot and insertTheme rely on by never touching them.
                slots[i][0] = storeNames[i + 4];
            }
            // Slots with no data, or four bytes or fewer, stay empty (null title) and are not
            // counted.
            if (themeData != null && themeData.length > 4) {
                // Records whether the bytes were stored uncompressed; compressed data and
                // title-only fallbacks both give 0.
                boolean fileValid = (StringUtil.readInt(themeData, 0) == 0xFCBC);

                themeData = decompressTheme(themeData);

                // Data that fails to decompress still fills the slot, under a fixed menu title
                // with the header-valid byte 0, so the page shows it without a use link.
                if (themeData == null) {
                    slotCount++;
                    slots[i][1] = WebClient.menuText[52];
                    slots[i][2] = new byte[]{0, (byte) (fileValid ? 1 : 0)};
                    slots[i][3] = null;
                } else {
                    slotCount++;
                    slots[i][1] = readThemeTitle(themeData);
                    slots[i][2] = new byte[]{isValidHeader(themeData) ? (byte) 1 : (byte) 0, (byte) (fileValid ? 1 : 0)};
                    slots[i][3] = extractPayload(themeData);
                }
            }
        }
    }

    /**
     * Read slot file from the jar resources (slots 0 and 1) or RMS
     */
    private static byte[] readSlotFile(int slotNum) {
        byte[] data = null;

        if (slotNum < 2) {
            try {
                // Built-in themes load from the resources "/0.uct" and "/1.uct", resolved against
                // the Object class.
                data = StringUtil.loadResource(StringUtil.concat("/", new StringBuffer().append(slotNum).append(".uct").toString()),
                        objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
            } catch (Exception e) {
            }
        } else {
            data = readStore(storeNames[slotNum + 4]);
        }

        return data;
    }

    /**
     * Decompress theme data if needed
     */
    private static byte[] decompressTheme(byte[] data) {
        // Data whose first int equals 0xFCBC is treated as already uncompressed; any other data
        // longer than four bytes is decompressed, and null or short input is returned unchanged.
        if (data != null && data.length > 4 && StringUtil.readInt(data, 0) != 0xFCBC) {
            data = Navigator.decompress(StringUtil.wrap(data));
        }
        return data;
    }

    /**
     * Get the number of installed themes
     */
    public static int getThemeCount() {
        if (slots == null) {
            loadSlots();
        }
        return slotCount;
    }

    /**
     * Get icon image from theme data
     */
    public static final Image getIcon(int iconIndex) {
        // Images are cached per index under "ext:li:" plus the index, so each index is built at
        // most once until the cache drops it.
        String cacheKey = StringUtil.concat("ext:li:", String.valueOf(iconIndex));
        Image icon = (Image) BrowserContext.getCache(cacheKey);

        if (icon == null) {
            if (iconData[iconIndex] == null) {
                // Indexes 39 to 44 have no built-in fallback image; a theme must supply them.
                if (iconIndex < 39 || iconIndex > 44) {
                    icon = StringUtil.loadImage(String.valueOf(iconIndex));
                }
                if (icon == null) {
                    // An empty array marks that no image exists, so later misses skip the resource
                    // lookup.
                    iconData[iconIndex] = new byte[0];
                }
            } else if (iconData[iconIndex].length != 0) {
                icon = StringUtil.createImage(iconData[iconIndex], iconData[iconIndex].length);
            }
            BrowserContext.putCache(cacheKey, icon);
        }
        return icon;
    }

    // Reads the theme header and returns its third string field.
    private static final String readThemeFields(DataInputStream dis) throws IOException {
        // The three ints are the ones isValidHeader checks, and the two strings after them are
        // skipped.
        dis.readInt();
        dis.readInt();
        dis.readInt();
        dis.readUTF();
        dis.readUTF();
        String name = dis.readUTF();
        // The skipped block is the same length-prefixed payload that extractPayload copies; after
        // it the stream sits at the palette.
        dis.skip(dis.readShort());
        return name;
    }

    private static final void readPalette(DataInputStream dis) throws IOException {
        short count = dis.readShort();

        int currentSize = palette.length;
        // A short palette first loads slot 0's palette with showError false, so the entries this
        // theme lacks keep slot 0's colours. Example: count 300 keeps entries 300 to 322 from slot
        // 0.
        if (count < currentSize) {
            // fill the entries this theme lacks from the first built-in theme
            parseTheme(decompressTheme(readSlotFile(0)), false);
        }

        int[] colors = new int[currentSize];

        // Every colour is read even past the table size, so the stream ends up at the icon section
        // whatever the count.
        for (int i = 0; i < count; i++) {
            int color = dis.readInt();
            if (i < currentSize) {
                colors[i] = color;
            }
        }

        // Only the first min(count, 323) entries are copied, so the zero-filled rest of colors
        // never overwrites the slot 0 values.
        System.arraycopy(colors, 0, palette, 0, Math.min(count, currentSize));
        BrowserContext.themeColor = palette[247];
    }

    private static final int readIcons(DataInputStream dis) throws IOException {
        // The count is a signed byte, so a stored value above 127 reads as negative and no icons
        // are loaded.
        byte count = dis.readByte();

        int iconCount = iconData.length;
        byte[][] icons = new byte[iconCount][];

        for (int i = 0; i < count; i++) {
            byte hasIcon = dis.readByte();
            if (hasIcon > 1 || hasIcon < 0) {
                // A flag other than 0 or 1 aborts before iconData is replaced, so the previous
                // icons stay.
                return -3;
            }
            if (hasIcon == 1) {
                byte[] iconBytes = new byte[dis.readShort()];
                dis.readFully(iconBytes);

                if (i < iconCount) {
                    icons[i] = iconBytes;
                } else {
                    // Icons past the table size end the read; the ones already kept still replace
                    // iconData.
                    break;
                }
            }
        }

        // Indexes the theme left out become null, so getIcon falls back to the built-in images for
        // them.
        iconData = icons;
        return 1;
    }

    /**
     * Returns 1 on success, -1 for null data or a bad header, -2 on any throw, and -3 for a bad
     * icon entry. When showError is false, only the palette is applied, and themeFields and icons
     * are left unchanged.
     */
    private static int parseTheme(byte[] data, boolean showError) {
        int result;

        if (data == null || data.length <= 0 || !isValidHeader(data)) {
            result = -1;
        } else {
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;
            LimitedInputStream lis = null;

            try {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                if (showError) {
                    // Only a full apply updates themeFields; the palette-only pass from
                    // readPalette leaves the current theme's fields alone.
                    themeFields = readThemeFields(dis);
                } else {
                    readThemeFields(dis);
                }

                dis = null;
                // Everything after the header is read through a LimitedInputStream whose limit is
                // set to the largest int.
                lis = new LimitedInputStream(bais);
                lis.maxBytes = Integer.MAX_VALUE;
                dis = new DataInputStream(lis);

                readPalette(dis);

                if (showError && readIcons(dis) == -3) {
                    result = -3;
                } else {
                    result = 1;
                }

            } catch (Throwable t) {
                // Throwable is caught so that errors during reading, not only exceptions, end as
                // code -2.
                result = -2;
            } finally {
                try {
                    dis.close();
                } catch (Exception e) {
                }
                try {
                    bais.close();
                } catch (Exception e) {
                }
                try {
                    lis.close();
                } catch (Exception e) {
                }
            }

        }
        return result;
    }

    private static final boolean isValidHeader(byte[] data) {
        // The first three ints must be 0xFCBC, 1 and 1, which makes the header 12 bytes before the
        // first string.
        if (StringUtil.readInt(data, 0) == 0xFCBC && StringUtil.readInt(data, 4) == 1 && StringUtil.readInt(data, 8) == 1) {
            return true;
        }
        return false;
    }

    // Localized title if present, else the first string after the header.
    private static final String readThemeTitle(byte[] data) {
        String title = null;
        try {
            title = extractLocaleName(data);
            if (StringUtil.isEmpty(title)) {
                // Offset 12 is the first length-prefixed string right after the three header ints.
                title = StringUtil.readUTF(data, 12);
            }
        } catch (Exception e) {
        }

        return title;
    }

    /**
     * Finds the title for locale 1033 in the third header string.
     */
    private static String extractLocaleName(byte[] data) {
        int entryPos = 12;

        // skip the first two length-prefixed strings
        for (int i = 0; i < 2; i++) {
            // Each string takes its two-byte length plus its bytes. Example: strings of 5 and 7
            // bytes move the position from 12 to 19 and then to 28.
            entryPos += StringUtil.readShort(data, entryPos) + 2;
        }

        String localeStr = StringUtil.readUTF(data, entryPos);
        String targetLang = null;

        if (StringUtil.notEmpty(localeStr)) {
            int startIdx = localeStr.indexOf("locale-");

            if (StringUtil.notEmpty(localeStr) && startIdx >= 0 && startIdx < localeStr.length()) {
                int endIdx = localeStr.indexOf("%", startIdx);
                // Takes the text after "locale-" up to the next "%". Example:
                // "locale-1033,Blue|7,Red%" gives "1033,Blue|7,Red".
                targetLang = localeStr.substring(startIdx + "locale-".length(), endIdx);
            }

            String userLangId;
            if (StringUtil.notEmpty(targetLang) && StringUtil.notEmpty(userLangId = String.valueOf(1033))) {
                String[] entries = StringUtil.split(targetLang, "|");

                for (int i = 0; entries != null && i < entries.length; i++) {
                    // 44 is the comma, splitting each entry into an id and a title; for the
                    // example above the entry "1033,Blue" returns "Blue".
                    int sepIdx = entries[i].indexOf(44);
                    if (sepIdx >= 0 && StringUtil.notEmpty(entries[i])
                            && entries[i].substring(0, sepIdx).equals(userLangId)) {
                        return entries[i].substring(sepIdx + 1);
                    }
                }

                // A locale list without a matching id gives null, and readThemeTitle then falls
                // back to the first header string.
                return null;
            }
        }

        return null;
    }

    // Skips three length-prefixed strings and returns the next length-prefixed block.
    private static byte[] extractPayload(byte[] data) {
        int offset = 12;
        for (int i = 0; i < 3; i++) {
            // Skipping three strings reaches the block that readThemeFields skips, which is copied
            // out here as the slot's image bytes.
            offset += StringUtil.readShort(data, offset) + 2;
        }
        byte[] payload = new byte[StringUtil.readShort(data, offset)];
        System.arraycopy(data, offset + 2, payload, 0, payload.length);

        return payload;
    }

    /**
     * Whether theme slot 1 is active
     */
    public static final boolean isDefault() {
        if (activeSlot == 1) {
            return true;
        }
        return false;
    }

    /**
     * Get a field value from the theme's field string
     */
    public static String getFieldValue(String fieldName) {
        String value = null;
        try {
            int startPos = 0;
            if (StringUtil.notEmpty(themeFields)) {
                // Matches the first occurrence of the name anywhere in the string and assumes a
                // one-character separator after it.
                startPos = themeFields.indexOf(fieldName);
                if (startPos != -1) {
                    int endPos = themeFields.indexOf("%", startPos);
                    if (endPos != -1) {
                        // For themeFields "size:12%" and fieldName "size", the start becomes 0 +
                        // 4 + 1 = 5 and the end 7, giving "12".
                        startPos += fieldName.length() + 1;
                        value = themeFields.substring(startPos, endPos);
                    }
                }
            }
        } catch (Exception e) {
        }
        return value;
    }

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an Error, which the catch in readSlotFile still receives,
            // since it catches Exception only after the call returns.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable propagates with its own
        // type; the RuntimeException return type lets callers write throw sneakyThrow(t) so the
        // compiler sees the method end.
        throw (T) thrown;
    }
}
