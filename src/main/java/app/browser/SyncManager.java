/*
 * Keeps the browser's server-fed entry table and talks to its sync, usage-report, icon and
 * URL-verdict services. The entries table holds one Node per name. syncOnce picks the most overdue
 * address and sends buildSyncRequest's bytes; readAnswer and readSync fold the answer back into
 * the table; runSync then rebuilds the rotating slots, sidebar, search engines, settings, dialogs
 * and queued messages from it. Requests are Node trees serialized by InputHandler.write, and the
 * same trees with null values serve as schemas that InputHandler.query and read fill. Server
 * settings and the verdict cache live in static fields that other classes read.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.AlertType;

/**
 * Instance state covers the entries, page slots, sync scheduling and the message queue. Settings
 * and the verdict cache are static, so every instance shares them.
 */
public final class SyncManager
{
    /**
     * Host context whose sidebar, search engines, pages and request sending this class fills and
     * drives.
     */
    private BrowserContext host;
    /**
     * Entry name to Node. Each entry has a label, a text, count as its refresh interval in seconds
     * and flags; children[0] holds the sync address and children[1] a Long last-sync time in ms;
     * value holds the payload.
     */
    public Hashtable entries = null;
    private Vector pageSlots = null;//Vector of Object[3]:0=pageId Integer, 1=current index Byte, 2=slots Vector of Object[5]
    /**
     * Set by markActivity; a slot owner stamped before this time rotates on its next paint.
     */
    private long lastActivity = 0;
    /**
     * Milliseconds a slot may stay shown before advanceSlot rotates it, here 60 000.
     */
    private int timeout = 60 * 1000;
    /**
     * The (label, text) pairs of the entries chosen by syncOnce. buildSyncRequest sends them as
     * field 4 of the next request and then empties this vector.
     */
    private Vector syncItems = new Vector();
    /**
     * The (key, Long time) pairs read by readEntries. syncEntries copies them into the matching
     * entries and then sets this field to null.
     */
    private Vector savedTimes = new Vector();
    /**
     * When set, the next due syncOnce syncs this address instead of choosing an entry, and clears
     * it.
     */
    public String pendingUrl = null;
    /**
     * Time of the last sync sent; syncOnce waits 10 minutes from it unless forced.
     */
    private long lastRunTime = 0;
    /**
     * Guards syncOnce against reentry: false while a run is in progress.
     */
    private boolean idle = true;
    /**
     * Queue of broadcast messages, one Object[6] each, with at most one per id byte; processBcMsg
     * creates it.
     */
    private Vector messages;
    /**
     * Address last sent to the verdict server; readAnswer checks it for a warning once its verdict
     * is cached.
     */
    private String checkedUrl;

    public static int downsafeFlag;
    public static String weiboIndex;
    public static String lastUrl;
    public static String homeUrl;
    /**
     * At 1, buildStatsRequest adds the traffic averages and counts taken from TrafficStats.
     */
    public static byte statsMode;
    public static String defaultUrl;
    public static String csiPrefix;
    /**
     * Set from the csi_maxad setting and capped at 5.
     */
    public static byte maxAdCount;
    public static String adviseMenu;
    public static Node pendingEntry;
    public static long lastSyncTime;
    public static String blockedPrefixes;
    /**
     * Lowercase fragments matched by matchesSidebarDomain; the first three are kept when the
     * sidebar_domain setting adds more.
     */
    public static String[] sidebarDomains;
    /**
     * Integer hash of an address path mapped to a 9-byte record: an expiry time in ms and, in byte
     * 8, the verdict code; code -127 never expires.
     */
    public static Hashtable verdictCache;
    /**
     * Lifetime in ms of a newly cached verdict. A value of 0 makes shouldRetry return false.
     */
    public static long cacheDuration;
    public static boolean needReload;
    /**
     * Four server addresses taken from settings: index 0 is the one checkUrl asks, index 2 the one
     * reportPage posts to, and 1 and 3 are only stored here.
     */
    public static String[] safeServers;
    public static String acceptMark;
    /**
     * Client version seen on the last run; when it differs, the help page is shown once.
     */
    public static String lastVersion;
    /**
     * Start of the current one-hour window in shouldRetry.
     */
    public static long lastFailTime;
    /**
     * Must stay under 40 for shouldRetry to allow a request; this class only reads it and resets
     * it.
     */
    public static byte failCount;
    /**
     * Must stay under 3 for shouldRetry to allow a request; this class only reads it.
     */
    public static byte retryCount;

    static {
        Static.regClass( 13 );
        // The defaults are set when the class loads, so the static settings can be used before any
        // instance exists.
        cinitclone();
    }

    // Constructor
    public SyncManager( BrowserContext host )
    {
        this.host = host;
        // The sync address is a setting: the system property sync.url (host:port/path).
        String url = StringUtil.getProperty("sync.url");
        // An empty or missing property leaves the address to the stored default entry, which
        // syncEntries reads back into defaultUrl.
        if (StringUtil.hasText(url)) {
            SyncManager.defaultUrl = url;
        }
    }

    /**
     * Brings the entry table into a usable state. It restores the table when prepare is true,
     * applies the times read earlier by readEntries, makes sure the default entry exists and
     * reconciles its address with defaultUrl. Any failure is swallowed, keeping whatever was done
     * up to that point.
     */
    public final void syncEntries(boolean prepare) {
        try {
            this.prepareStore(prepare);
            // savedTimes is used only once: it is set to null below, so later calls skip this
            // step.
            if (this.entries != null && this.savedTimes != null) {
                int num = this.savedTimes.size();
                for (int i = 0; i < num; ++i) {
                    Object[] saved = (Object[])this.savedTimes.elementAt(i);
                    String url = (String)saved[0];
                    Long time = (Long)saved[1];
                    // Times for keys that are no longer in the table are dropped.
                    if (!this.entries.containsKey(url)) continue;
                    ((Node)this.entries.get(url)).children[1] = time;
                }
                this.savedTimes.removeAllElements();
                this.savedTimes = null;
            }
            // A missing default entry is created with an empty address and a last time of 0, so
            // syncOnce finds it overdue at once.
            if (this.entries != null && !this.entries.containsKey("default_us")) {
                Node entry = new Node();
                entry.label = "null";
                entry.text = "null";
                // Interval in seconds: 86 400, which is one day.
                entry.count = 24*60*60;
                entry.flags = 0;
                entry.children = new Object[]{"", new Long(0)};
                this.entries.put("default_us", entry);
            }
            if (this.entries != null && this.entries.containsKey("default_us")) {
                // A configured address wins and is pushed into the entries; otherwise the stored
                // address becomes defaultUrl.
                if (StringUtil.hasText(SyncManager.defaultUrl)) {
                    this.updateDefaultUrl(SyncManager.defaultUrl);
                } else {
                    SyncManager.defaultUrl = (String)((Node)this.entries.get("default_us")).children[0];
                }
            }
        }
        catch (Throwable t) {
        }
    }

    /**
     * Creates the host's sidebar list and the entry table when they are missing. With restore, it
     * also loads the stored table and the verdict cache into them.
     */
    public final void prepareStore(boolean restore) {
        if(host.sidebarItems == null){
            host.sidebarItems = new Vector();
        } 
        if( entries == null ) {
            entries = new Hashtable( 64 );
        }
        if( restore ){
            ThemeStore.loadTable(entries);
            SyncManager.loadCache();
        }
    }  
    
    public final void updateDefaultUrl(String newUrl ){
        if( StringUtil.isEmpty(newUrl)){
            return;
        }
        String oldDefaultUrl; 
        if( entries == null || !entries.containsKey( "default_us" )){
            return;
        } else {
            Node n = (Node)entries.get( "default_us" ); 
            if( newUrl.startsWith( "http://" )){
                newUrl = newUrl.substring(7);
            }
            // Nothing changes when the new address already equals the default's.
            if( newUrl.equals( n.children[0] )){
                return;
            }
            // The old address must be read before the loop, because the loop rewrites the default
            // entry as well.
            oldDefaultUrl =  (String) n.children[0];  
            for ( Enumeration e = entries.elements(); e.hasMoreElements(); ){            
                Node tmpN = (Node)e.nextElement(); 
                if( oldDefaultUrl.equals( tmpN.children[0] )){
                    tmpN.children[0] = newUrl;
                }
            }
        }         
    }
    
    /**
     * A last time of 0 makes the default entry overdue. The next syncOnce past its 10-minute gap
     * will therefore pick it ahead of the other entries.
     */
    public final void resetDefaultTime() {
        if (this.entries != null && this.entries.containsKey("default_us")) {
            ((Node)this.entries.get("default_us")).children[1] = new Long(0);
        }
    }

    /**
     * Writes an int count, then for each entry its UTF key and its Long last-sync time;
     * readEntries reads exactly this layout back. Only the times are written, not the labels or
     * payloads. IOExceptions are swallowed, which can leave a partial record in out.
     */
    public final void writeEntries(DataOutputStream out){
        if( entries == null || out == null ){
            return;
        }
        try {
            int num = entries.size();
            out.writeInt( num );
            if (num > 0) {
                Node n = null;
                for (Enumeration e=entries.keys(); e.hasMoreElements(); ) {
                    String key = (String)e.nextElement();
                    n = (Node)entries.get( key ); 
                    out.writeUTF( key);
                    out.writeLong( ((Long)n.children[1]).longValue());
                }
            }
        } catch( IOException ex ){
        }  
    }   
    
    /**
     * Queues the stored times in savedTimes instead of applying them, so they can be read before
     * the entries are loaded; syncEntries applies them later. It must run before syncEntries,
     * which sets savedTimes to null. If the stream ends early, the pairs read so far are kept.
     */
    public final void readEntries(DataInputStream din){
        try {
            int num = din.readInt();
            if (num > 0) {
                for ( int i = 0; i < num; i++) {
                    String key = din.readUTF();
                    long time = din.readLong();
                    savedTimes.addElement(new Object[]{
                        key, new Long(time)});
                }
            } 
        } catch( IOException ex ){
        } 
    }  

    /**
     * Removes every entry whose address is not in webAddresses, except default_us, and clears its
     * payload first. Entries with no address are removed too. A null list changes nothing.
     */
    public final void pruneEntries(Vector webAddresses ){
        if( webAddresses == null ) {
            return;
        }
        for (Enumeration e = entries.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            Node n = (Node)entries.get( key );
            String url = (String)n.children[0];
            boolean exist = false;
            if( webAddresses != null && url != null ) {
                for (int idx = 0; idx < webAddresses.size(); idx++) {
                    if( url.equals( webAddresses.elementAt(idx))){
                        exist = true;
                        break;
                    }
                }
            } 
            if( !exist && !"default_us".equals( key)){ 
                n.value = null;
                entries.remove( key );
            }
        }

    }
 
    /**
     * True when an entry with the "null" label has exactly this address; a null address or table
     * gives false.
     */
    public final boolean hasDefaultEntry(String entryAddress) {
        if (entryAddress == null || this.entries == null) {
            return false;
        }
        for (Enumeration e = this.entries.elements(); e.hasMoreElements();) {
            Node n = (Node)e.nextElement();
            if (!n.label.equals("null") || !((String)n.children[0]).equals(entryAddress)) continue;
            return true;
        }
        return false;
    }

    /**
     * Builds one sync request: a 16-byte head followed by the packed serialization of a root
     * record with nine fields. Absent parts (last URL, queued items, home URL, network info) are
     * left as null children. The queued syncItems are emptied, so each call sends them only once.
     * Returns null if anything throws.
     */
    public final byte[] buildSyncRequest() {
        try {
            ByteArrayOutputStream headOutput = new ByteArrayOutputStream();
            DataOutputStream headOut = new DataOutputStream(headOutput);
            // The head is four marker bytes and twelve zero bytes. Its third byte, written true,
            // is the byte readAnswer reads as the packed flag, and it matches the packed body
            // below.
            headOut.writeByte(91);
            headOut.writeBoolean(false);
            headOut.writeBoolean(true);
            headOut.writeByte(-58);
            headOut.write(new byte[12]);
            byte[] head = headOutput.toByteArray();
            headOutput.close();
            headOut.close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(output);
            Node request = null;
            try {
                Node root = new Node();
                Node baseInfo = SyncManager.buildBaseInfo((byte)1);
                Node deviceInfo = SyncManager.buildDeviceInfo((byte)1);
                Node lastUrlNode = null;
                Node itemsNode = null;
                // The field numbers go into each Node's minX; they run 1 to 10 here, with field 8
                // unused.
                Node launchNode = SyncManager.newNode(5, (byte)1, (byte)1, new Integer(ThemeStore.launchMode));
                Node netNode = SyncManager.buildNetInfo(7);
                Node versionNode = SyncManager.newNode(9, (byte)1, (byte)1, new Integer(1));
                Node homeNode = null;
                if (StringUtil.hasText(lastUrl)) {
                    lastUrlNode = SyncManager.newNode(3, (byte)1, (byte)12, lastUrl);
                }
                if (this.syncItems != null && this.syncItems.size() > 0) {
                    // Each queued pair becomes one list node under field 4; clearing the queue
                    // afterwards keeps the pairs from being sent twice.
                    itemsNode = SyncManager.buildSearchNodes(4, this.syncItems);
                    this.syncItems.removeAllElements();
                }
                if (StringUtil.hasText(homeUrl)) {
                    homeNode = SyncManager.newNode(10, (byte)1, (byte)12, homeUrl);
                }
                // A one-element list carrying the network type as field 6.
                Vector extras = new Vector(1);
                extras.addElement(new Object[]{"net_type", String.valueOf(ThemeStore.netType)});
                Node extrasNode = SyncManager.buildSearchNodes(6, extras);
                extras.removeAllElements();
                root.flags = 14;
                // Null entries in this array stand for fields left out of this request.
                root.value = new Object[]{baseInfo, deviceInfo, lastUrlNode, itemsNode, launchNode, extrasNode, netNode, versionNode, homeNode};
                request = root;
                InputHandler.write(out, request);
            } catch (IOException e) {
            } finally {
                // The tree is released even when writing fails; the head and whatever was written
                // are still returned.
                StringUtil.release(request);
            }
            // StringUtil.pack turns the serialized tree into the body; the head is kept outside
            // it.
            byte[] body = StringUtil.pack(output.toByteArray());
            output.close();
            out.close();
            return StringUtil.joinBytes(head, body);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Base of every builder here. name is the field number kept in minX, type goes to kind, and
     * flags marks the value's form. In this file flags 1 goes with an Integer, 12 with a String,
     * 13 with a byte[] and 14 with an Object[] of child nodes. Nodes built with a null value are
     * slots for InputHandler to fill.
     */
    public static Node newNode(int name, byte type, byte flags, Object value) {
        Node node = new Node();
        node.minX = (byte)name;
        node.kind = type;
        node.flags = flags;
        node.value = value;
        return node;
    }

    /**
     * Builds a four-field record from items[0..3] as string, integer, string, string fields 1 to
     * 4. items must have at least four elements; null elements give empty fields.
     */
    private static Node newNodeWithChildren(int name, byte type, Object[] items) {
        Node node = new Node();
        Object[] children = new Object[4];
        children[0] = SyncManager.newNode(1, (byte)2, (byte)12, items[0]);
        children[1] = SyncManager.newNode(2, (byte)2, (byte)1, items[1]);
        children[2] = SyncManager.newNode(3, (byte)2, (byte)12, items[2]);
        children[3] = SyncManager.newNode(4, (byte)2, (byte)12, items[3]);
        node.minX = (byte)name;
        node.kind = type;
        node.flags = 14;
        node.value = children;
        return node;
    }

    /**
     * An empty or null table still yields a node: an invisible four-field placeholder, so
     * appendHashEntries has a head to fill. Otherwise each key becomes one list node.
     */
    private Node buildHashNodes(int name, Hashtable items) {
        if (items == null || items.isEmpty()) {
            Node n = SyncManager.newNodeWithChildren(name, (byte)3, new Object[4]);
            n.visible = false;
            return n;
        }
        return SyncManager.buildHashChildren(null, null, name, (byte)3, items, 0);
    }

    /**
     * Turns a table of key to int[] counters into list nodes chained by next, after node when one
     * is given. Type 0 puts the whole key in field 1. Type 1 splits a key "a@b" into field 1 and
     * field 4. Each counter used moves n[0] into n[1] and zeroes n[0], so the next report counts
     * from zero. The first new node is returned only when node is null.
     */
    private static Node buildHashChildren(Node node, String suffix, int minX, byte kind, Hashtable items, int type) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        Node first = null;
        Enumeration e = items.keys();
        Node last = node;
        while (e.hasMoreElements()) {
            Node child = null;
            String key = (String)e.nextElement();
            int[] n = (int[])items.get( key ); 
            // Type 0: the key, its count, the suffix and an empty field 4.
            if (type == 0) { 
                child = SyncManager.newNodeWithChildren(minX, kind, new Object[]{
                    key, new Integer(n[0]), suffix, null});
            } else if (type == 1) { 
                // Example: "x@y" gives fields x and y; "x" or "x@y@z" keep the whole key with an
                // empty field 4.
                String[] keys = StringUtil.split(key,"@");
                if (keys == null || keys.length != 2) {
                    child = SyncManager.newNodeWithChildren(minX, kind, new Object[]{
                        key, new Integer(n[0]), suffix, ""});
                } else {
                    child = SyncManager.newNodeWithChildren(minX, kind, new Object[]{
                        keys[0], new Integer(n[0]), suffix, keys[1]});
                }
            }
            // This branch replaces any child built above. The counter is laid into four bytes, and
            // its bytes 1 to 3 fill fields 2 and 4. For a type other than 0 or 1 this is the only
            // way a child is made.
            if ("".equals(suffix)) {
                byte[] tmp = new byte[4];
                StringUtil.putInt(tmp,0,n[0]);
                byte minute = tmp[1];
                byte second = tmp[2];
                String time = StringUtil.concat3(String.valueOf(tmp[3]),":",String.valueOf(second));
                child = SyncManager.newNodeWithChildren(minX, kind, new Object[]{
                    key, new Integer(minute), suffix, time});
            }
            // Keys that produced no child keep their counter unchanged.
            if (child != null) {
                n[1] = n[0];
                n[0] = 0;
                // With no starting node, the first child becomes the head. With a starting node,
                // the children chain after it and first stays null.
                if (last == null) {
                    first = last = child;
                    continue;
                }
                last.next = child;
                last = child;
            }
        }
        return first;
    }

    /**
     * Adds the counters of another table to the list headed by node. If node is still the
     * invisible placeholder, it takes the table's first key in place, that key is removed from the
     * caller's table, and node becomes visible. The remaining keys go after the current tail.
     */
    private void appendHashEntries(Node node, String suffix, Hashtable entries, int type) {
        if (node == null || entries == null || entries.isEmpty()) {
            return;
        }
        if (!node.visible) {
            // This is whichever key the Hashtable enumeration yields first.
            String key = (String)entries.keys().nextElement();
            int[] n = (int[])entries.get( key );
            Object[] vals = new Object[]{
                SyncManager.newNode(1, (byte)2, (byte)12, key),
                SyncManager.newNode(2, (byte)2, (byte)1, new Integer(n[0])),
                SyncManager.newNode(3, (byte)2, (byte)12, suffix),
                SyncManager.newNode(4, (byte)2, (byte)12, null)
            };
            node.flags = 14;
            node.value = vals;
            node.visible = !node.visible;
            entries.remove( key );
        }
        Node last = node;
        // Walks to the tail so that new nodes are appended after the existing ones.
        while (last.next != null) {
            last = last.next;
        }
        SyncManager.buildHashChildren(last, suffix, node.minX, node.kind, entries, type);
    }

    /**
     * Builds the usage report. Counters and traffic figures become name/value pairs, the
     * TrafficStats tables become lists, and all of it is packed into a body. That body is then
     * wrapped as field 5 of an outer record behind its own 16-byte head. Table counters are reset
     * as they are reported. On failure a single zero byte is returned instead of null.
     */
    public final byte[] buildStatsRequest() {
        byte[] data = null;
        byte[] body = null;
        Vector stats = new Vector();
        // Zero counts are left out, while the activity flag and the network type are always sent.
        if (BrowserContext.callCount > 0) {
            stats.addElement(new String[]{"telcount", String.valueOf(BrowserContext.callCount)});
        }
        stats.addElement(new String[]{"", BrowserContext.isActive() ? "1" : "0"});
        if (BrowserContext.smsCount > 0) {
            stats.addElement(new String[]{"smscount", String.valueOf(BrowserContext.smsCount)});
        }
        stats.addElement(new Object[]{"net_type", String.valueOf(ThemeStore.netType)});
        // Example: counters 0 to 2 of 250 000, 120 000 and 5 give averages 250 000/5/100 = 500 and
        // 120 000/5/100 = 240. An average that comes out 0 is left out; the count is always sent.
        if (statsMode == 1) {
            int wSum1 = TrafficStats.counters[0];
            int wSum2 = TrafficStats.counters[1];
            int wCount = TrafficStats.counters[2];
            if (wCount > 0) {
                int avg1 = wSum1 / wCount / 100;
                if (avg1 > 0) {
                    stats.addElement(new String[]{"", Integer.toString(avg1)});
                }
                int avg2 = wSum2 / wCount / 100;
                if (avg2 > 0) {
                    stats.addElement(new String[]{"", Integer.toString(avg2)});
                }
                stats.addElement(new String[]{"wcount", Integer.toString(wCount)});
            }
            int mSum1 = TrafficStats.counters[3];
            int mSum2 = TrafficStats.counters[4];
            int mCount = TrafficStats.counters[5];
            if (mCount > 0) {
                int avg1 = mSum1 / mCount / 100;
                if (avg1 > 0) {
                    stats.addElement(new String[]{"", Integer.toString(avg1)});
                }
                int avg2 = mSum2 / mCount / 100;
                if (avg2 > 0) {
                    stats.addElement(new String[]{"", Integer.toString(avg2)});
                }
                stats.addElement(new String[]{"mcount", Integer.toString(mCount)});
            }
            if (TrafficStats.counters[6] > 0) {
                stats.addElement(new String[]{"failconnectcount", Integer.toString(TrafficStats.counters[6])});
            }
            int swSum = TrafficStats.counters[7];
            int swCount = TrafficStats.counters[8];
            StringBuffer custom = new StringBuffer();
            if (swCount > 0) {
                // These averages are not divided by 100, and both pairs share one custom string.
                int avg = swSum / swCount;
                custom.append("").append(avg);
                custom.append("swcount=").append(swCount);
            }
            int smSum = TrafficStats.counters[9];
            int smCount = TrafficStats.counters[10];
            if (smCount > 0) {
                int avg = smSum / smCount;
                custom.append("").append(avg);
                custom.append("smcount=").append(smCount);
            }
            if (custom.length() > 0) {
                stats.addElement(new String[]{"custom", custom.toString()});
            }
        }
        Node request = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(output);
        try {
            // tables[0] heads field 5 and tables[2] to [4] are appended to it; tables[1] becomes
            // field 6, and field 7 is always the empty placeholder.
            Hashtable table0 = (Hashtable)TrafficStats.tables[0];
            Hashtable table1 = (Hashtable)TrafficStats.tables[1];
            Hashtable table2 = (Hashtable)TrafficStats.tables[2];
            Hashtable table3 = (Hashtable)TrafficStats.tables[3];
            Hashtable table4 = (Hashtable)TrafficStats.tables[4];
            Node baseInfo = SyncManager.buildBaseInfo((byte)2);
            Node deviceInfo = SyncManager.buildDeviceInfo((byte)2);
            Node netInfo = SyncManager.buildNetInfo(3);
            Node homeNode = null;
            if (StringUtil.hasText(homeUrl)) {
                homeNode = SyncManager.newNode(4, (byte)1, (byte)12, homeUrl);
            }
            Node firstTable = this.buildHashNodes(5, table0);
            // Type 1 splits keys of the form a@b into two fields.
            this.appendHashEntries(firstTable, "", table2, 1);
            this.appendHashEntries(firstTable, "", table3, 1);
            this.appendHashEntries(firstTable, "", table4, -1);
            Node secondTable = this.buildHashNodes(6, table1);
            Node emptyTable = this.buildHashNodes(7, null);
            Node statsNode = null;
            if (stats.size() > 0) {
                statsNode = SyncManager.buildSearchNodes(8, stats);
                stats.removeAllElements();
            }
            Node root = new Node();
            root.flags = 14;
            root.value = new Object[]{baseInfo, deviceInfo, netInfo, homeNode, firstTable, secondTable, emptyTable, statsNode};
            request = root;
            InputHandler.write(out, request);
            // body stays null if writing fails, and the outer record is then skipped.
            body = StringUtil.pack(output.toByteArray());
        } catch (IOException e) {
        } finally {
            try {
                output.close();
            } catch (IOException e) {
            }
            try {
                out.close();
            } catch (IOException e) {
            }
            StringUtil.release(request);
        }
        if (body != null) {
            ByteArrayOutputStream packOutput = new ByteArrayOutputStream();
            DataOutputStream packOut = new DataOutputStream(packOutput);
            Node header = null;
            try {
                // The outer head's third byte is 0 because the outer record itself is not packed;
                // only its payload is.
                packOut.writeByte(93);
                packOut.writeByte(0);
                packOut.writeByte(0);
                packOut.writeByte(-54);
                packOut.write(new byte[12]);
                Node product = SyncManager.newNode(1, (byte)2, (byte)12, BrowserContext.productId);
                // Field 2 is the send time in ms, as text.
                Node time = SyncManager.newNode(2, (byte)2, (byte)12, String.valueOf(System.currentTimeMillis()));
                Node flag = SyncManager.newNode(3, (byte)2, (byte)1, new Integer(0));
                Node count = SyncManager.newNode(4, (byte)2, (byte)1, new Integer(1));
                // The packed body travels as a byte[] field of the outer record.
                Node payload = SyncManager.newNode(5, (byte)2, (byte)13, body);
                Node root = new Node();
                root.flags = 14;
                root.value = new Object[]{product, time, flag, count, payload};
                header = root;
                InputHandler.write(packOut, header);
                data = packOutput.toByteArray();
            } catch (IOException e) {
            } finally {
                try {
                    packOutput.close();
                } catch (IOException e) {
                }
                try {
                    packOut.close();
                } catch (IOException e) {
                }
                StringUtil.release(header);
            }
        }
        // A single zero byte signals failure to the caller instead of null.
        if (data == null) {
            return new byte[1];
        }
        return data;
    }

    /**
     * Reports a client state byte together with base and device info. The packed record follows a
     * 16-byte head whose third byte is 1, the packed flag. Unlike buildStatsRequest, there is no
     * outer record. On failure a single zero byte is returned.
     */
    public static byte[] buildStateRequest(byte state) {
        byte[] data = null;
        byte[] body = null;
        Node request = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(output);
        try {
            Node baseInfo = SyncManager.buildBaseInfo((byte)2);
            Node deviceInfo = SyncManager.buildDeviceInfo((byte)2);
            Node stateNode = SyncManager.newNode(3, (byte)2, (byte)1, new Integer(state));
            Node flagNode = SyncManager.newNode(4, (byte)2, (byte)1, new Integer(0));
            Node root = new Node();
            root.flags = 14;
            root.value = new Object[]{baseInfo, deviceInfo, stateNode, flagNode};
            request = root;
            InputHandler.write(out, request);
            body = StringUtil.pack(output.toByteArray());
        } catch (IOException e) {
        } finally {
            try {
                output.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
            StringUtil.release(request);
        }
        if (body != null) {
            try {
                // The first pair of streams is closed by now, so fresh ones hold the head and the
                // body.
                output = new ByteArrayOutputStream();
                out = new DataOutputStream(output);
                out.writeByte(95);
                out.writeByte(0);
                out.writeByte(1);
                out.writeByte(-50);
                out.write(new byte[12]);
                out.write(body);
                data = output.toByteArray();
            } catch (Exception e) {
            } finally {
                try {
                    output.close();
                } catch (Exception e) {
                }
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
        if (data == null) {
            return new byte[1];
        }
        return data;
    }

    /**
     * Schema of five empty fields (integer, string, integer, string, string) for InputHandler to
     * fill when reading.
     */
    public static Node buildAckNode() {
        Object[] fields = new Object[5];
        fields[0] = SyncManager.newNode( 1, (byte) 2, (byte) 1, null );
        fields[1] = SyncManager.newNode( 2, (byte) 2, (byte) 12, null );
        fields[2] = SyncManager.newNode( 3, (byte) 2, (byte) 1, null );
        fields[3] = SyncManager.newNode( 4, (byte) 2, (byte) 12, null );
        fields[4] = SyncManager.newNode( 5, (byte) 2, (byte) 12, null );
        Node node = new Node();
        node.flags = 14;
        node.value = fields;
        return node;
    }
 
    /**
     * Builds the network info as field minX: an identifier and, when each is set, a name, an
     * address and a gateway. Without an identifier nothing is built, and the field is left out.
     * The address is hex text: FFFFFFFF parses as 4 294 967 295, and the int cast then sends it as
     * -1. Text that cannot be parsed drops only that field.
     */
    private static Node buildNetInfo(int minX) {
        Node node = null;
        if (StringUtil.hasText(StringUtil.netId)) {
            Node nameNode = null;
            Node ipNode = null;
            Node gatewayNode = null;
            Node idNode = SyncManager.newNode(1, (byte) 2, (byte) 12, StringUtil.netId);
            if (StringUtil.hasText(StringUtil.netName)) {
                nameNode = SyncManager.newNode(2, (byte) 2, (byte) 12, StringUtil.netName);
            }
            if (StringUtil.hasText(StringUtil.netIp)) {
                try {
                    long ipNum = Long.parseLong(StringUtil.netIp, 16);
                    // Only a leading minus sign makes the parse negative, and such values are sent
                    // as 0.
                    if (ipNum < 0) {
                        ipNum = 0;
                    }
                    ipNode = SyncManager.newNode(3, (byte) 2, (byte) 1, new Integer((int) ipNum));
                } catch (Exception e) {
                }
            }
            if (StringUtil.hasText(StringUtil.netGateway)) {
                int gateway = StringUtil.parseInt(StringUtil.netGateway);
                gatewayNode = SyncManager.newNode(4, (byte) 1, (byte) 1, new Integer(gateway));
            }
            node = SyncManager.newNode(minX, (byte) 1, (byte) 14, new Object[]{idNode, nameNode, ipNode, gatewayNode});
        }
        return node;
    }

    /**
     * Chains one list node per pair, with the first element as field 1 and the second as field 2,
     * both as text. It returns the head, or null for an empty vector. A pair may be a String[],
     * since a String[] is an Object[].
     */
    private static Node buildSearchNodes(int minX, Vector items) {
        Node tail = null;
        Node head = null;
        int size = items.size();
        for (int i = 0; i < size; ++i) {
            Node item = new Node();
            // The first item is both head and tail; each later item is linked after the tail.
            if (tail == null) {
                tail = head = item;
            }
            item.minX = (byte)minX;
            item.kind = 3;
            item.flags = 14;
            Object[] pair = (Object[])items.elementAt(i);
            Node key = SyncManager.newNode(1, (byte)2, (byte)12, pair[0]);
            Node value = SyncManager.newNode(2, (byte)2, (byte)12, pair[1]);
            item.value = new Object[]{key,value};
            if (i > 0) {
                tail.next = item;
                tail = item;
            }
        }
        return head;
    }

    /**
     * Schema of a list whose items hold two strings and a byte field. loadSidebarCustom,
     * loadStartSearch and buildSideBar query with it.
     */
    private static Node buildQueryRequest() {
        Node req = new Node();
        Node field1 = SyncManager.newNode(1, (byte) 2, (byte) 12, null);
        Node field2 = SyncManager.newNode(2, (byte) 2, (byte) 12, null);
        Node field3 = SyncManager.newNode(3, (byte) 2, (byte) 13, null);
        Node group = SyncManager.newNode(1, (byte) 3, (byte) 14,
        new Object[]{field1,field2,field3});
        Object[] reqChildren = new Object[]{group};
        req.flags = 14;
        req.value = reqChildren;
        return req;
    }
 
    /**
     * Schema of a page record: field 1 holds the page's bytes and field 2 an options record.
     * drawNode reads exactly these two children.
     */
    public static Node buildDialogRequest() {
        Object[] rootChildren = null;
        Node root = null;
        Object[] optionFields = new Object[4];
        optionFields[0] = SyncManager.newNode( 1, (byte) 2, (byte) 12, null );
        optionFields[1] = SyncManager.newNode( 2, (byte) 2, (byte) 13, null );
        optionFields[2] = SyncManager.newNode( 3, (byte) 1, (byte) 1, null );
        optionFields[3] = SyncManager.newNode( 4, (byte) 1, (byte) 1, null );
        Node textNode = SyncManager.newNode( 1, (byte) 2, (byte) 13, null );
        Node optionsNode = SyncManager.newNode( 2, (byte) 3, (byte) 14, optionFields);
        root = new Node();
        root.flags = 14;
        rootChildren = new Object[2];
        rootChildren[0] = textNode;
        rootChildren[1] = optionsNode;
        root.value = rootChildren;
        return root;
    }

    /**
     * Renders a page record into ws: a new InputHandler parses the bytes of child 0, with child 1
     * as its options. Both readers wrap the same ByteArrayInputStream and so consume the same
     * bytes. Errors stop rendering quietly, keeping what was already added.
     */
    private void drawNode(PageBuilder ws, Node res) {
        if (ws == null || res == null) {
            return;
        }
        ws.mode = 2; ws.layoutFlags = 4;
        Node textNode = InputHandler.getChild(res, 0);
        Node optionsNode = InputHandler.getChild(res, 1);
        try {
            byte[] textBytes = (byte[])textNode.value;
            ByteArrayInputStream input = new ByteArrayInputStream(textBytes);
            ResponseStream stream = new ResponseStream(input);
            DataInputStream in = new DataInputStream(input);
            InputHandler handler = new InputHandler(this.host, this.host.getLoader(), ws, in, stream, 2);
            handler.init(optionsNode,null);
            handler.parse();
            handler.finish();
        }
        catch (Exception e) {
        }
    }
 
    /**
     * Public entry to drawNode, also used by the sidebar, dialog and message code in this class.
     */
    public final void renderNode(PageBuilder ws, Node res) {
        this.drawNode(ws, res);
    }
 
    /**
     * Builds the field 1 record of seven string fields about the product, taken from
     * BrowserContext plus two constants. mode becomes the record's kind.
     */
    private static Node buildBaseInfo(byte mode) {
        Object[] children = new Object[7];
        children[0] = SyncManager.newNode(1, (byte)2, (byte)12, BrowserContext.productId);
        children[1] = SyncManager.newNode(2, (byte)2, (byte)12, BrowserContext.channel);
        children[2] = SyncManager.newNode(3, (byte)2, (byte)12, BrowserContext.version);
        children[3] = SyncManager.newNode(4, (byte)2, (byte)12, BrowserContext.buildSeq);
        children[4] = SyncManager.newNode(5, (byte)2, (byte)12, "70");
        children[5] = SyncManager.newNode(6, (byte)2, (byte)12, "");
        children[6] = SyncManager.newNode(7, (byte)2, (byte)12, BrowserContext.encoding);
        return SyncManager.newNode(1, mode, (byte)14, children);
    } 

    /**
     * Builds the field 2 record of the device: platform, model, screen width and height, an empty
     * field, the device name and a theme code. The code is -1 when its lookup throws.
     */
    private static Node buildDeviceInfo(byte mode) {
        int codeid = -1; 
        try{
            codeid = ThemeStore.codeOf(ThemeStore.codes[2]); 
        } catch(Exception e ){}
       Object[] fields = null;
       Node platformNode = SyncManager.newNode(1, (byte) 1, (byte) 12, BrowserContext.platform);
       Node modelNode = SyncManager.newNode(2, (byte) 1, (byte) 12, BrowserContext.deviceModel);
       Node widthNode = SyncManager.newNode(3, (byte) 1, (byte) 1,  new Integer(BrowserContext.screenWidth)); 
       Node heightNode = SyncManager.newNode(4, (byte) 1, (byte) 1,  new Integer(BrowserContext.screenHeight));  
       Node emptyNode = SyncManager.newNode(5, (byte) 1, (byte) 12, null);
       Node nameNode = SyncManager.newNode(6, (byte) 1, (byte) 12, StringUtil.deviceName);
       Node codeNode = SyncManager.newNode(7, (byte) 1, (byte) 12,  String.valueOf( codeid) );  
       fields = new Object[]{platformNode, modelNode, widthNode, heightNode, emptyNode, nameNode, codeNode};
       return SyncManager.newNode(2, mode, (byte) 14, fields );
    }

    /**
     * Links one field-6 string node per element after tail. The caller passes a dummy head, whose
     * next then points to the first real node.
     */
    private static void appendList(Enumeration elements, Node tail) {
        Node item;
        while (elements.hasMoreElements()) {
            item = SyncManager.newNode(6, (byte)3, (byte)12, elements.nextElement());
            tail.next = item;
            tail = item;
        }
    }
 
    /**
     * Schema of a sync answer. Field 1 is a list of eight-field items, fields 2 to 7 are single
     * values, and field 8 is a three-field record. readAnswer reads sync answers into it, and
     * readSync uses item fields 1 to 4, 7 and 8.
     */
    public static Node buildSidebarRequest() {
        Node root = new Node();
        Object[] itemFields = new Object[8];
        itemFields[0] = SyncManager.newNode(1, (byte) 2, (byte) 12, null);
        itemFields[1] = SyncManager.newNode(2, (byte) 2, (byte) 12, null);
        itemFields[2] = SyncManager.newNode(3, (byte) 2, (byte) 1, null);
        itemFields[3] = SyncManager.newNode(4, (byte) 2, (byte) 1, null);
        itemFields[4] = SyncManager.newNode(5, (byte) 2, (byte) 1, null);
        itemFields[5] = SyncManager.newNode(6, (byte) 2, (byte) 1, null);
        itemFields[6] = SyncManager.newNode(7, (byte) 1, (byte) 12, null);
        itemFields[7] = SyncManager.newNode(8, (byte) 1, (byte) 13, null);
        Node itemsNode = new Node();
        itemsNode.minX = 1;
        itemsNode.kind = 3;
        itemsNode.flags = 14;
        itemsNode.value = itemFields;
        Node configNode = SyncManager.newNode(2, (byte) 1, (byte) 12, null);
        Node loadNode = SyncManager.newNode(3, (byte) 1, (byte) 12, null);
        Node refNode = SyncManager.newNode(4, (byte) 1, (byte) 12, null);
        Node startNode = SyncManager.newNode(5, (byte) 1, (byte) 12, null);
        Node showNode = SyncManager.newNode(6, (byte) 1, (byte) 12, null);
        Node startCodeNode = SyncManager.newNode(7, (byte) 1, (byte) 1, null);
        Node unzipNode = new Node();
        unzipNode.minX = 8;
        unzipNode.kind = 1;
        unzipNode.flags = 14;
        Node itemNode = SyncManager.newNode(1, (byte) 2, (byte) 12, null);
        Node signNode = SyncManager.newNode(2, (byte) 1, (byte) 12, null);
        Node statusNode = SyncManager.newNode(3, (byte) 1, (byte) 12, null);
        unzipNode.value = new Object[]{itemNode, signNode,statusNode};
        Object[] topChildren = new Object[8];
        topChildren[0] = itemsNode;
        topChildren[1] = configNode;
        topChildren[2] = loadNode;
        topChildren[3] = refNode;
        topChildren[4] = startNode;
        topChildren[5] = showNode;
        topChildren[6] = startCodeNode;
        topChildren[7] = unzipNode;
        root.flags = 14;
        root.value = topChildren ;
        return root;
    }

    /**
     * Schema of a list whose items hold two strings and an integer.
     */
    public static Node buildSearchRequest() {
        Node req = new Node();
        Node x = SyncManager.newNode(1, (byte) 2, (byte) 12, null);
        Node y =  SyncManager.newNode(2, (byte) 2, (byte) 12, null);
        Node n = SyncManager.newNode(3, (byte) 1, (byte) 1, null);
        Node result = SyncManager.newNode( 1, (byte) 3, (byte) 14,
        new Object[]{x, y, n});
        req.flags = 14;
        req.value = new Object[]{result};
        return req;
    }   

    /**
     * Icon request tree: base and device info, the wanted icon width and height, the first image
     * extension and, as field 6, the queued addresses. An empty queue leaves field 6 null.
     */
    public final Node buildIconRequest() {
        Node root = new Node();
        ShortcutManager shortcuts = ShortcutManager.getInstance();
        Node baseInfo = SyncManager.buildBaseInfo((byte) 1);
        Node deviceInfo = SyncManager.buildDeviceInfo((byte) 1);
        Node widthNode = SyncManager.newNode(3, (byte)1, (byte)1, new Integer(shortcuts.itemSize[0])); 
        Node heightNode = SyncManager.newNode(4, (byte)1, (byte)1,  new Integer(shortcuts.itemSize[1]));
        Node formatNode = SyncManager.newNode(5, (byte)1, (byte)12, ShortcutManager.imageExtensions[0]);
        Vector vec = shortcuts.getIconQueue();
        Node list = new Node();
        Enumeration elements = vec.elements();
        // list is only a dummy head; list.next is the first queued node.
        SyncManager.appendList(elements, list);
        Object[] topChildren = new Object[]{
            baseInfo,deviceInfo,widthNode,heightNode,formatNode, list.next};
        root.flags = 14;
        root.value = topChildren;
        return root;
    }
 
    /**
     * Serializes and packs a request carrying base info, a client name, the path of address
     * without its first character and, when given, the platform. No head is added. Returns null on
     * failure, unlike the builders that return a single zero byte.
     */
    public static byte[] buildClientRequest(String address, String platform){
     
     String path = StringUtil.getPath(address).substring(1);
     
     Node topNode = new Node(); 
     Node baseNode = buildBaseInfo((byte)2);
     Node clientNode = newNode(2,(byte)2, (byte)12,"uc-java"); 
     Node zeroNode = newNode(3,(byte)1, (byte)12, "0");
     Node flagNode = newNode(4,(byte)2, (byte)1,  new Integer( 0 )); 
     Node langNode = newNode(5, (byte)1, (byte)1,  new Integer( 0x409 ));
     Node pathNode = newNode(6,(byte)2, (byte)12, path);
     Node platformNode = null;
     if( StringUtil.hasText(platform) ){
         platformNode = newNode(7,(byte)1, (byte)12, platform);
     }     
     Node emptyNode = newNode(8,(byte)1, (byte)12, "");
     
     topNode.flags = 14;
     topNode.value = new Object[]{
         baseNode,clientNode,zeroNode,flagNode,langNode,pathNode,platformNode,emptyNode
     };
     
     ByteArrayOutputStream output = new ByteArrayOutputStream();
     DataOutputStream out = new DataOutputStream( output );
     byte[] reqData = null;
     try{ 
         InputHandler.write( out, topNode);     
         reqData = StringUtil.pack( output.toByteArray() );
     } catch(Exception e){ 
     }finally{
         try {
             output.close();
             out.close();
         } catch (Exception e) {
         }    
         StringUtil.release( topNode );
     }
     return reqData;      
 }   
  
    /**
     * Wraps reqData as the byte field of an upload record, together with the cookie and a count of
     * 1. The record follows a head of one marker byte and fifteen zero bytes, so its third byte 0
     * marks the record as not packed. Returns null on failure.
     */
    public static byte[] buildUploadRequest(String cookie, byte[] reqData) {
        DataOutputStream out = null;
        ByteArrayOutputStream output = null;
        byte[] uploadData = null;
        try {
            output = new ByteArrayOutputStream();
            out = new DataOutputStream(output);
            out.writeByte(97);
            out.write( new byte[15] );
            
            Node baseNode = buildBaseInfo((byte)2); 
            Node deviceNode = buildDeviceInfo((byte)2);
            
            Node cookieNode = SyncManager.newNode(1, (byte)2, (byte)12, cookie);
            Node countNode = SyncManager.newNode(2, (byte)2, (byte)1,  new Integer(1));
            Node dataNode = SyncManager.newNode(3, (byte)2,(byte)13, reqData );
            Node uploadNode = SyncManager.newNode(3, (byte)2, (byte)14, new Object[] { cookieNode, countNode, dataNode });
            Node header = new Node();
            header.flags = 14;
            header.value = new Object[] { baseNode, deviceNode, uploadNode };
            InputHandler.write( out, header);
            uploadData = output.toByteArray();
            
        } catch (Exception ex) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
        return uploadData;
    }      

    /**
     * Moves a slot owner to another slot of its page and returns the index to show, or -1 when the
     * page has no slots. It rotates when main is true, when the shown slot is older than timeout,
     * or when the owner was stamped before lastActivity; otherwise the index stays. owner is [time
     * Long, pageId Integer, index Byte, width Short], as built by showSlotLink.
     */
    private byte advanceSlot(boolean main, PageBuilder ws, byte[] tag, Object ownerFor) {
        Object[] owner = ownerFor != null ? (Object[])ownerFor : SyncManager.resolveSlot(ws, tag);
        int pageId = (Integer)owner[1];
        Object[] setup = null;
        if (this.pageSlots == null || this.pageSlots.size() == 0 || (setup = this.findSlot(pageId)) == null) {
            return -1;
        }
        long time = (Long)owner[0];
        byte index = ((Byte)owner[2]).byteValue();
        // A negative stored index counts as 0.
        index = index >= 0 ? index : 0;
        // Example: with a 60 000 ms timeout and an owner stamped at t = 0, a paint at t = 61 000
        // rotates; one at t = 30 000 does not, unless markActivity ran after t = 0.
        if (main || System.currentTimeMillis() - time > this.timeout || time < this.lastActivity) {
            long now = System.currentTimeMillis();
            owner[0] = new Long(now);
            Object[] slot = (Object[])((Vector)setup[2]).elementAt(index);
            // The decoded image of the slot being left is dropped; its bytes stay, so
            // loadSlotImage can decode it again later.
            if (slot[3] != null && slot[4] != null) {
                slot[4] = null;
            }
            index = this.nextSlot(pageId, index);
            owner[2] = new Byte(index);
        }
        return index;
    }

    /**
     * Steps the page's shared cursor to the next slot in turn, skipping index, and stores it in
     * setup[1]. Example: with 3 slots, cursor 2 and index 0, (2+1) mod 3 is 0, which equals index,
     * so it steps again and returns 1. With index -1 the first step is always taken. A page with
     * fewer than two slots gives 0.
     */
    private byte nextSlot(int pageId, byte index) {
        if (this.pageSlots == null) {
            return 0;
        }
        Object[] setup = this.findSlot(pageId);
        Vector slots = null;
        if (setup != null && (slots = (Vector)setup[2]).size() > 1) {
            byte next = (Byte)setup[1];
            int num = slots.size();
            // The loop ends because with two or more slots, at most one value can equal index.
            while ((next = (byte)((byte)(next + 1) % num)) == index) {
            }
            setup[1] = new Byte(next);
            return next;
        }
        return 0;
    }

    /**
     * Linear search of pageSlots by page id; returns null when the id is absent.
     */
    private Object[] findSlot(int pageId) {
        Object[] setup = null;
        if (this.pageSlots != null) {
            for (int i = 0; i < this.pageSlots.size(); ++i) {
                setup = (Object[])this.pageSlots.elementAt(i);
                if ((Integer)setup[0] != pageId) continue;
                return setup;
            }
        }
        return null;
    }

    /**
     * The index from Chunk.findValue selects the owner array of this tag in ws.forms.
     */
    public static Object[] resolveSlot(PageBuilder ws, byte[] tag) {
        int idx = Chunk.findValue(tag, Screen.marker, 0);
        return (Object[])ws.forms.elementAt(idx);
    }

    /**
     * Returns the slot record [title, link, extra, image bytes, decoded image] that the tag's
     * owner currently shows.
     */
    public final Object[] getSlotData(PageBuilder ws, byte[] tag) {
        Object[] owner = SyncManager.resolveSlot(ws, tag);
        int pageId = (Integer)owner[1];
        byte index = (Byte)owner[2];
        Object[] setup = this.findSlot(pageId);
        Vector slots = (Vector)setup[2];
        return (Object[])slots.elementAt(index);
    }

    /**
     * Every owner stamped before this moment rotates on its next paint.
     */
    public final void markActivity() {
        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * Opens the link of the slot the owner shows, then rotates the owner so the next paint shows
     * another slot. The slot is read before advanceSlot, so the link opened is the one on screen.
     * Returns 2.
     */
    public final int handleTap(PageBuilder ws, byte[] tag, Object ownerFor) {
        Object[] slot = this.loadSlotImage(false, ws, tag, ownerFor);
        this.advanceSlot(true, ws, tag, ownerFor);
        String title = (String)slot[1];
        this.host.openUrl(new StringBuffer().append("").append(title).toString(), 0, 0, null);
        return 2;
    }

    /**
     * Returns the owner's current slot, decoding its image bytes into slot[4] on first use, or
     * null when the page or index is unknown. With main, an owner whose tag is not the focused
     * node may rotate first through advanceSlot.
     */
    public final Object[] loadSlotImage(boolean main, PageBuilder ws, byte[] tag, Object ownerFor) {
        Object[] owner = ownerFor != null ? (Object[])ownerFor : SyncManager.resolveSlot(ws, tag);
        int pageId = (Integer)owner[1];
        byte index = (Byte)owner[2];
        Object[] slot = null;
        Object[] setup = null;
        if (this.pageSlots != null && (setup = this.findSlot(pageId)) != null && index >= 0 && index < ((Vector)setup[2]).size()) {
            // This is a reference comparison: only the exact byte array of the focused node
            // counts, so the focused slot does not rotate while it has focus.
            if (main && tag != PageBuilder.nodeBytes(ws.currentNode, ws.currentIndex)) {
                index = this.advanceSlot(false, ws, tag, ownerFor);
            }
            slot = (Object[])((Vector)setup[2]).elementAt(index);
            // Decoding happens once per slot. A failure leaves slot[4] null, so decoding is tried
            // again on the next call.
            if (slot[4] == null && slot[3] != null && ((byte[])slot[3]).length > 0) {
                try {
                    slot[4] = StringUtil.createImage((byte[])slot[3],((byte[])slot[3]).length);
                }
                catch (Exception e) {}
            }
        }
        return slot;
    }

    /**
     * Adds a slot option line for a page that has slots. Its owner array starts with the current
     * time, the page id, the slot chosen by nextSlot and a width of 0.
     */
    public final void showSlotLink(PageBuilder ws, String key) {
        int pageId = StringUtil.parseInt( key.substring("".length()) );
        Object[] setup;
        boolean hasSlots = this.pageSlots != null && this.pageSlots.size() > 0
                && (setup = this.findSlot(pageId)) != null && ((Vector)setup[2]).size() > 0;
        if (hasSlots) {
            Screen.addOption(ws, 60, ws.width, StringUtil.lineHeight(ws.font), new Object[]{new Long(System.currentTimeMillis()), new Integer(pageId), new Byte(this.nextSlot(pageId, (byte)-1)), new Short((short)0)});
        }
    }

    /**
     * Draws the owner's slot in the tag's box. The image is clipped to the box and centered
     * vertically when it fits; the title follows it, shortened to the space left. The title's
     * drawn width is stored in owner[3]. Always returns true, even when nothing is drawn.
     */
    public final boolean paintSlot(ClipPainter painter, PageBuilder ws, byte[] tag, Object ownerFor) {
        int x = Chunk.getFirst(tag, 1);
        int y = Chunk.getSecond(tag, 1);
        int w = Chunk.getFirst(tag, 5);
        int h = Chunk.getSecond(tag, 5);
        int slotColor = ThemeStore.palette[225];
        Object[] slot = null;
        if ((slot = this.loadSlotImage(true, ws, tag, ownerFor)) != null) {
            String title = (String)slot[0];
            Image img = (Image)slot[4];
            int slotX = x;
            if (img != null) {
                // By precedence, h - img.getHeight() >> 1 is (h - height) / 2: h 20 with a
                // 12-pixel image gives y + 4. A taller image is drawn from the top and clipped.
                int imgY = img.getHeight() > h ? y : y + (h - img.getHeight() >> 1);
                painter.pushClip();
                painter.setClipRect(x, y, w, h);
                painter.drawImage(img, x, imgY , Graphics.TOP | Graphics.LEFT);
                painter.popClip();
                // The text starts 2 pixels right of the image.
                slotX = x + (img.getWidth() + 2);
            }
            if (title != null) {
                int slotTextWidth = w - (slotX - x);
                String fitTitle = StringUtil.ellipsize(title, slotTextWidth, ws.font, "...");
                Short slotOffset = new Short((short) StringUtil.stringWidth(ws.font, fitTitle) );
                (ownerFor != null ? (Object[])ownerFor : SyncManager.resolveSlot(ws, tag))[3] = slotOffset;
                painter.setColor(slotColor);
                // The background spans the text width plus one pixel on each side.
                painter.fillRect(slotX - 1, y, StringUtil.stringWidth(ws.font, fitTitle) + 2, h);
                painter.setColor(ThemeStore.palette[142]);
                painter.setFont(StringUtil.fontOf(ws.font));
                painter.drawAligned(fitTitle, slotX, y, slotTextWidth, h, 1, 2);
            }
        }
        return true;
    }

    /**
     * Same as runSync without the lp_navi start-flag check.
     */
    public final synchronized void loadAll(boolean cacheReady){
        runSync(cacheReady, false);
    }

    /**
     * Rebuilds everything derived from the entries: the rotating slots of each page, sidebar
     * images and pages, search engines, server settings, dialogs and broadcast messages. With
     * cacheReady and a built sidebar, the entries are then saved; otherwise theme defaults are
     * restored. The finally block always releases decoded images, notifies the host and clears the
     * lp_navi request. An empty table returns at once, with no notification.
     */
    public final synchronized void runSync(boolean cacheReady, boolean rerunEx)
    {
        if( entries == null || entries.isEmpty() ){ 
            return;
        }
        boolean setDefault = true; 
        try {
            // the slots are read afresh from the entries each time
            this.pageSlots = null;
            for (Enumeration e = this.entries.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                if (!key.startsWith("")) continue;
                Node request = new Node();
                Node titleField = SyncManager.newNode(1, (byte)2, (byte)12, null);
                Node urlField = SyncManager.newNode(2, (byte)2, (byte)12, null);
                Node extraField = SyncManager.newNode(3, (byte)2, (byte)12, null);
                Node imageField = SyncManager.newNode(4, (byte)2, (byte)13, null);
                Node group = SyncManager.newNode(1, (byte)3, (byte)14, new Object[]{titleField, urlField, extraField, imageField});
                request.flags = 14;
                request.value = new Object[]{group};
                // An entry whose payload does not match the slot schema gives no result and no
                // page.
                Vector vec = InputHandler.query(this.entries, key, request);
                if (vec != null && !vec.isEmpty()) {
                    Node slotRoles = (Node)vec.elementAt(0);
                    if (slotRoles != null) {
                        if (this.pageSlots == null) {
                            this.pageSlots = new Vector();
                        }
                        Vector slots = new Vector();
                        int pageId = StringUtil.parseInt( key.substring("".length()) );
                        // setup is [page id, cursor, slots]; the cursor is filled once all slots
                        // have been read.
                        Object[] setup = new Object[]{new Integer(pageId), null, slots};
                        this.pageSlots.addElement(setup);
                        Node currSlots = InputHandler.getChild(slotRoles, 0);
                        // Each list item becomes [title, link, extra, image bytes, null], with
                        // fields of the wrong type as null. A broken item is skipped while the
                        // walk goes on.
                        do {
                            try {
                                Node titleNode = InputHandler.getChild(currSlots, 0);
                                Node linkNode = InputHandler.getChild(currSlots, 1);
                                Node extraNode = InputHandler.getChild(currSlots, 2);
                                Node imageNode = InputHandler.getChild(currSlots, 3);
                                String title = titleNode.value instanceof String ? (String)titleNode.value : null;
                                String link = linkNode.value instanceof String ? (String)linkNode.value : null;
                                String extra = extraNode.value instanceof String ? (String)extraNode.value : null;
                                byte[] imgBytes = imageNode.value instanceof byte[] ? (byte[])imageNode.value : null;
                                slots.addElement(new Object[]{title, link, extra, imgBytes, null});
                            }
                            catch (Exception ex) {
                            }
                            finally {
                                currSlots = currSlots.next;
                            }
                        } while (currSlots != null);
                        Random rand = new Random();
                        // The cursor starts at a random slot in 0 to size - 1.
                        setup[1] = new Byte((byte)(Math.abs(rand.nextInt()) % slots.size()));
                    }
                    StringUtil.release( slotRoles );
                }
            }
            
            loadSidebarCustom();
            // buildSideBar's result decides both saving and restoring defaults in the finally
            // block.
            setDefault = buildSideBar();
            loadStartSearch();
            applyUcSettings();
            showLpDialogs();  
            
            // A new client version asks once for the help page and records that version.
            if(!SyncManager.needReload && !SyncManager.lastVersion.equals( BrowserContext.version )){
                SyncManager.lastVersion = BrowserContext.version;
                SyncManager.needReload = true;
                ThemeStore.saveFresh();
            }
            
            if( SyncManager.needReload ){ 
                SyncManager.needReload = false;
                PageBuilder ld = host.findPage( "lp_help" );
                if( ld == null ){
                    ld =  host.loadPage( "lp_help" );
                }
                if( ld != null ){
                    host.addPage( ld, (byte)1 );
                    // The hint appears only when the help page is the second page.
                    if( host.pages.size() == 2 ){  
                        host.showMessage( WebClient.keyHints[ 5 ] );   
                    }
                }
            }
            
            this.processBcMsg();
            
        } catch (Exception ex) {
        } finally {
            if (cacheReady && setDefault) {
                // storeEntries' result replaces setDefault, so a failed save also restores the
                // defaults.
                setDefault = this.storeEntries();
                // With rerunEx, an lp_navi entry whose minX is -1 raises the context's start flag.
                if (rerunEx && this.entries != null && 
                        this.entries.containsKey("lp_navi") && 
                        ((Node)this.entries.get("lp_navi")).minX == -1) {
                    BrowserContext.current().startFlag = 1;
                }
            }
            if( !setDefault ){ 
                ThemeStore.restoreDefaults();
            }
            // Images decoded into the entry trees during this run are cleared here.
            this.releaseImages(); 
            host.notifyState(99); 
            if( BrowserContext.requests != null && BrowserContext.requests.containsKey( "lp_navi" ) ){ 
                BrowserContext.requests.remove( "lp_navi" );
            }
        }
    } 

    /**
     * Fills host.sidebarImages with one image per key from the sl_sidebar_custom entry: field 2 of
     * each item is the key and field 3 the image bytes. Items that fail to decode are skipped, and
     * any other failure ends the method quietly.
     */
    private void loadSidebarCustom(){ 
        Node n = null;
        String  key = null;
        byte[] imgBytes = null;
        Image img = null;
        try {             
            if( host.sidebarImages == null ){
                host.sidebarImages = new Hashtable( );
            } 
            n = buildQueryRequest(); 
            Vector nodes = InputHandler.query(entries, "sl_sidebar_custom", n);
            // n is cleared so that the finally block releases the query result, not the schema.
            n = null;
            if(nodes != null && nodes.size() > 0 ){
                n = (Node)nodes.elementAt(0);
                Node t = InputHandler.getChild(n, 0);                
                do {                    
                    try {
                        Node keyNode = InputHandler.getChild(t, 1);
                        Node imageNode = InputHandler.getChild(t, 2); 
                        key = (String)keyNode.value;
                        imgBytes = (byte[])imageNode.value;
                        img = StringUtil.createImage( imgBytes,imgBytes.length);
                        host.sidebarImages.put( key, img );
                    }
                    catch (Exception e) {
                    }
                    finally {
                        t = t.next;
                    }
                } while (t != null);
                nodes.removeAllElements();
            }

        }catch (Throwable e) {
        } finally { 
            StringUtil.release(n);   
        }
    }

    /**
     * Clears the decoded images held in every entry's tree.
     */
    private final void releaseImages() {
        if (this.entries == null) {
            return;
        }
        for (Enumeration e = this.entries.elements(); e
            .hasMoreElements();) {
            Node entry = (Node)e.nextElement();
            StringUtil.clearImages(entry);
        }
    }

    /**
     * Applies the server's settings. In each list item, field 2 names an option and field 3 gives
     * its value as text; empty values and unknown names are ignored. The values go to static
     * fields here, to the host or to ShortcutManager.
     */
    private final void applyUcSettings() {
        String option = null;
        Node rootNode = null;
        
        Node root = new Node();
        Node nameField = newNode(1, (byte)1, (byte)12, null);
        Node keyField = newNode(2, (byte)2, (byte)12, null);
        Node valueField = newNode(3, (byte)2, (byte)12, null);
        Node group = newNode(1, (byte)3, (byte)14, new Object[]{nameField, keyField, valueField});
        root.flags = 14;
        root.value = new Object[]{ group };
        Vector nodes = InputHandler.query(entries, "", root);
        if(nodes == null || nodes.isEmpty()){
            return;
        }
        if ((rootNode = (Node)nodes.elementAt(0)) != null) {
            Node t = InputHandler.getChild(rootNode, 0);
            do {
                try {
                    Node keyNode = InputHandler.getChild(t, 1);
                    Node valueNode = InputHandler.getChild(t, 2); 
                    option = keyNode.value instanceof String ? (String)keyNode.value : null;
                    
                    String setting = valueNode.value instanceof String ? (String)valueNode.value : null;
                    if ( StringUtil.hasText(setting)) { 
                        if ("sl_download_ad".equals(option)) {
                            int delay = StringUtil.parseInt(setting);
                            // Seconds are turned into ms, so 30 gives 30 000; a value that is not
                            // positive keeps the current interval.
                            host.adInterval = delay > 0 ? delay * 1000
                                    : host.adInterval;
                        } else if ("csi_prefix".equals(option)) {
                            SyncManager.csiPrefix = setting;
                        } else if ("csi_maxad".equals(option)) {
                            // Capped at 5, so "8" gives 5.
                            SyncManager.maxAdCount = (byte) Math.min(StringUtil
                                    .parseInt(setting), 5);
                        } else if ("uc_themes_addr".equals(option)) {
                            ThemeStore.themesAddress = setting;
                        } else if ("sidebar_domain".equals(option)) {
                            // Example: "a.example,b.example" with the three built-in slots gives a
                            // five-element array, built-in ones first. The built-ins are copied
                            // from the current array, so repeated runs keep the first three.
                            String[] domainList = StringUtil.split(setting, ",");
                            int domains = domainList.length;
                            if (domains > 0) {
                                String[] savedDomains = new String[domains + 3];
                                System.arraycopy(
                                        SyncManager.sidebarDomains, 0, savedDomains,
                                        0, 3);
                                System.arraycopy(domainList, 0, savedDomains, 3, domains);
                                SyncManager.sidebarDomains = savedDomains;
                            }
                        } else if ("urlsafe_server_process_addr".equals(option)) {
                            SyncManager.safeServers[0] = setting;
                        } else if ("downsafe_server_pre_scan_addr".equals(option)) {
                            SyncManager.safeServers[1] = setting;
                        } else if ("urlsafe_server_report_addr".equals(option)) {
                            SyncManager.safeServers[2] = setting;
                        } else if ("downsafe_server_evaluate_addr".equals(option)) {
                            SyncManager.safeServers[3] = setting;
                        } else if ("ucsafe_cddata_cache_day".equals(option)) {
                            // Values outside 0 to 300 days fall back to 7. For example, 30 gives
                            // 30 × 24 × 3600 × 1000 = 2 592 000 000 ms, computed in long. A value
                            // of 0 gives 0, which makes shouldRetry return false.
                            long day = StringUtil.parseInt(setting);
                            day = day < 0 || day > 300 ? 7 : day;
                            SyncManager.cacheDuration = day * 24L * 3600L * 1000L;
                        } else if ("uc_downloadsafe_flag".equals(option)) {
                            SyncManager.downsafeFlag = StringUtil.parseInt(setting);
                        } else if ("uc_accept_mark".equals(option)) {
                            SyncManager.acceptMark = setting;
                        } else if ("navi_icon_addr".equals(option)) {
                            ShortcutManager.getInstance().iconAddress = setting;
                        } else if ("navi_icon_flag".equals(option)) {
                            // parseIntOr gives -1 for text that is not a number.
                            ShortcutManager.getInstance().iconFlag = (byte) StringUtil
                                    .parseIntOr(setting, -1);
                        } else if ("advise_menu".equals(option)) {
                            SyncManager.adviseMenu = setting;
                        } else if ("weibo_index".equals(option)) {
                            SyncManager.weiboIndex = setting;
                        }

                    }
                }
                catch (Exception ex) {
                }
                finally {
                    t = t.next;
                }
            } while (t != null);
        }
        StringUtil.release( rootNode);
     }

    /**
     * Each result of the lp_dialog entry becomes a new page added to the host, with a 50 ms pause
     * before each page. One hint follows when any page was added.
     */
    private void showLpDialogs(){
        Node n = null;
        int num = 0;
        Node dialogReq = buildDialogRequest();
        Vector notifyList = InputHandler.query(this.entries, "lp_dialog", dialogReq);
        if (notifyList == null || notifyList.isEmpty()) {
            return;
        }
        num = notifyList.size();
        for (int idx = 0; idx < num; ++idx) {
            n = (Node)notifyList.elementAt(idx);
            StringUtil.sleep(50L);
            PageBuilder ws = PageBuilder.create(0, 4);
            ws.setTitleString("");
            this.renderNode(ws, n);
            host.addPage(ws, (byte)1);
        }
        if( num > 0 ){
            host.showMessage( WebClient.keyHints[5] );
        }
        StringUtil.release(dialogReq);
    }

    /**
     * Replaces host.searchEngines with rows [key, title, icon] from the sl_start_search entry. An
     * item whose icon is missing or broken is left out entirely, since the exception comes before
     * the row is added. When there is no result, the old list stays.
     */
    private final void loadStartSearch() {
        Node request = buildQueryRequest();
        Vector nodes = InputHandler.query(this.entries, "sl_start_search", request);
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        Node result = (Node)nodes.elementAt(0);
        if (result != null) {
            if( host.searchEngines != null ){
                host.searchEngines.removeAllElements();
            } else {
                host.searchEngines = new Vector();
            }
            Node t = InputHandler.getChild(result, 0);        
            do {
                try {
                    Node keyNode = InputHandler.getChild(t, 0);
                    Node titleNode = InputHandler.getChild(t, 1); 
                    Node iconNode = InputHandler.getChild(t, 2);
                   
                    String key = (String)keyNode.value;
                    String title = (String)titleNode.value;
                    byte[] imgBytes = (byte[])iconNode.value;
                    Image icon = StringUtil.createImage( imgBytes,  imgBytes.length);
                    Object[] row = new Object[]{
                        key, title, icon 
                    };
                    host.searchEngines.addElement( row );
                }
                catch (Exception ex) {
                }
                finally {
                    t = t.next;
                }
            } while (t != null);
        }
        StringUtil.release( result );
    }

    /**
     * A sync that respects the 10-minute gap and uses request code 62.
     */
    public final boolean trySyncDefault() {
        return this.syncOnce(false,false);
    }

    /**
     * Sends at most one sync request, and only when 600 000 ms (10 minutes) have passed since the
     * last one; force clears that gap. The address is pendingUrl if set, otherwise that of the
     * most overdue entry, with the "null"-label group considered first. cellid picks request code
     * 61 over 62. Returns true when a request was sent, and false at once while another run is in
     * progress.
     */
    public final boolean syncOnce(boolean force, boolean cellid) {
        if (!this.idle) {
            return false;
        }
        this.idle = false;
        if (force) {
            this.lastRunTime = 0;
        }
        long elapsed = System.currentTimeMillis() - this.lastRunTime;
        try {
            if (elapsed > 600000L) {
                String address = null;
                if (this.pendingUrl != null) {
                    address = this.pendingUrl;
                    this.pendingUrl = null;
                } else if (this.entries == null) {
                    address = null;
                } else {
                    Node node = null;
                    // These values carry into the second loop, which runs only when the first
                    // found nothing, so they are still -1 there.
                    long maxElapsed = -1;
                    int count = -1;
                    long now = System.currentTimeMillis();
                    for (Enumeration e = this.entries.elements(); e
                        .hasMoreElements();) {
                        Node entry = (Node)e.nextElement();
                        if ("null".equals(entry.label)) {
                            long time = ((Long)entry.children[1]).longValue();
                            int interval = entry.count;
                            long passed = now - time;
                            // An entry is due when passed ≥ interval × 1000; the longest overdue
                            // entry wins, and a tie goes to the longer interval. Example: A and B
                            // both have 400 000 ms passed, with intervals of 60 s and 300 s; both
                            // are due, and B wins.
                            if (passed >= interval * 1000 && (passed > maxElapsed || passed == maxElapsed && interval > count)) {
                                maxElapsed = passed;
                                count = interval;
                                node = entry;
                            }
                        }
                    }
                    // Entries outside the "null"-label group are considered only when none in that
                    // group is due.
                    if (node == null) {
                        for (Enumeration elements = this.entries.elements(); elements
                            .hasMoreElements();) {
                            Node entry = (Node)elements.nextElement();
                            if (!"null".equals(entry.label)) {
                                long time = ((Long)entry.children[1]).longValue();
                                int interval = entry.count;
                                long passed = now - time;
                                if (passed >= interval * 1000
                                        && (passed > maxElapsed || passed == maxElapsed && interval > count)) {
                                    maxElapsed = passed;
                                    count = interval;
                                    node = entry;
                                }
                            }
                        }
                    }
                    if (node == null) {
                        address = null;
                    } else {
                        String nodeUrl = (String)node.children[0];
                        if (this.syncItems != null) {
                            this.syncItems.removeAllElements();
                        }
                        boolean isDefaultNode = node.label.equals("null");
                        for (Enumeration e = this.entries.elements(); e.hasMoreElements();) {
                            Node entry = (Node)e.nextElement();
                            long time = ((Long)entry.children[1]).longValue();
                            int interval = entry.count;
                            // Every entry at the chosen address is synced together: it is stamped
                            // now and its pair is queued. When the chosen entry is outside the
                            // "null"-label group, entries with a different interval join only if
                            // they are due as well. Example: C is chosen at address X with 60 s; D
                            // at X with 60 s always joins, while E at X with 3600 s joins only
                            // after an hour.
                            if (!isDefaultNode && entry.count != node.count && now - time < interval * 1000
                                    || !((String)entry.children[0]).equals(node.children[0])) continue;
                            entry.children[1] = new Long(now);
                            this.syncItems.addElement(new Object[]{
                                entry.label, entry.text});
                        }
                        address = nodeUrl;
                    }
                }
                // With no due entry and no pending address, nothing is sent and lastRunTime stays
                // unchanged.
                if (StringUtil.hasText(address)) {
                    // lastRunTime is set before connecting, so a failed send still waits the full
                    // gap.
                    this.lastRunTime = System.currentTimeMillis();
                    String url = address;
                    if (address.startsWith("http://")) {
                        url = address.substring(7);
                    }
                    int cmd = cellid ? 61 : 62;
                    Object[] conn = CacheFetcher.connect(url, cmd, 5);
                    // readAnswer treats codes 61 and 62 as sync answers.
                    PageBuilder ws = CacheFetcher.createPage(cmd);
                    ws.stateFlags = 1;
                    Object[] reqInfo = CacheFetcher.request(this.host.currentScreen(), null, 2, ws);
                    this.host.sendRequest( conn, reqInfo);
                    this.idle = true;
                    return true;
                }
            }
        } catch (Throwable t) {
            this.idle = true;
            return false;
        }
        this.idle = true;
        return false;
    }
   
    /**
     * Builds the sidebar only once. Each item of sl_side_bar (key, title, icon) gets an icon, a
     * page sized below the bar and a menu entry. When an entry named after the last part of the
     * title has a page record, that record fills the page. Returns true when items already exist.
     * Otherwise it returns true only if the items were built and no lp_navi page was left without
     * content, and false when there is no sl_side_bar result.
     */
    private  final boolean buildSideBar() {
        if(host.sidebarItems != null && host.sidebarItems.size() > 0 ){
            return true;
        }
        boolean result = false;
        boolean hasLpNavi = false;
        Node n = null;
        Vector nodes = null;
        Vector notifyList = null;
        Node request = buildQueryRequest();
        nodes = InputHandler.query(this.entries, "sl_side_bar", request);
        if (nodes != null && nodes.size() > 0) {
            n = (Node)nodes.elementAt(0);
        }
        if (n != null) {
            Image icon;
            byte barH = 0;
            if (host.sidebarItems != null) {
                host.sidebarItems.removeAllElements();
            } else {
                host.sidebarItems = new Vector();
            }
            host.sidebarMenu = null;
            host.sidebarMenu = new Menu( 10, -124, host);
            Node t = InputHandler.getChild(n, 0);
            do {
                Node dialog = null;
                try {
                     Node keyNode = InputHandler.getChild(t, 0);
                     Node titleNode = InputHandler.getChild(t, 1);
                     Node iconNode = InputHandler.getChild(t, 2);
                    
                     String key= (String)keyNode.value;
                     String title = (String)titleNode.value;
                     byte[] b = (byte[])iconNode.value;
                     // A broken icon falls back to theme icon 29.
                     try {
                         icon = StringUtil.createImage( b, b.length);
                     } catch (Exception ey ){
                         icon =  ThemeStore.getIcon( 29 );
                     }
                    // The first icon sets the bar height to its height plus 8; a 16-pixel icon
                    // gives 24.
                    if (barH == 0 && icon != null) {
                        barH = BrowserContext.sidebarHeight = (byte)(icon.getHeight()+8);
                    }
                    PageBuilder page = PageBuilder.create(2,4);
                    page.setTitleString(title);
                    page.layoutFlags |= 4;
                    page.printFlags = 9;
                    if("".equals( title ) ){
                        page.printFlags = 14;
                    }
                    page.setBounds( 0, BrowserContext.sidebarHeight, BrowserContext.screenWidth, BrowserContext.viewHeight - BrowserContext.sidebarHeight );
                    page.setSize(BrowserContext.viewWidth, BrowserContext.viewHeight - page.top);
                    // The page key is the part after the last colon: "Home:lp_navi" gives
                    // "lp_navi", and a title without a colon is used whole.
                    int index = title.lastIndexOf(':');
                    String pageKey = title.substring( index == -1 ? 0 : index + 1, title.length() );
                    
                    Object[] item = new Object[]{
                        title,icon,page
                    };
                    host.sidebarItems.addElement( item );
                    // The menu item's id is the new row's index in sidebarItems.
                    host.sidebarMenu.addItem(key , (byte)(host.sidebarItems.size() -1), null );
                     
                    dialog = buildDialogRequest();
                    notifyList = InputHandler.query(this.entries, pageKey, dialog);
                    dialog = null;
                    if (notifyList != null && notifyList.size() > 0) {
                        dialog = (Node)notifyList.elementAt(0);
                        notifyList.removeAllElements();
                    }
                    if (dialog != null) {
                        this.renderNode(page, dialog);
                        if( "lp_navi".equals( pageKey ) ){
                            host.refreshNavi(); 
                        } else if( "lp_favor".equals( pageKey )){
                            page.printFlags = WebClient.favorStyles[0];
                            page.commit(true, -1);
                        }
                    } else if ("lp_navi".equals(pageKey)) {
                        host.setNaviPage( page );
                        host.refreshNavi(); 
                        hasLpNavi = true;
                    } else if ("lp_favor".equals(pageKey)) { 
                        // An lp_favor page without content gets a bookmark screen.
                        BookmarkScreen bn = new BookmarkScreen(host, null, 4);
                        bn.attach( page );
                        page.notifier = bn;
                    }
                    page.state |= 1;
                }
                catch (Throwable ex) {
                }
                finally {
                    t = t.next;
                    StringUtil.release( dialog);
                }
            } while (t != null);
            host.onSidebarReady();
            result = ! hasLpNavi;
        } else {
            host.onSidebarMissing(); 
        }

        StringUtil.release( n );
        return result;
    }   

    /**
     * Saves the entry table, returning false when the table is empty or the save fails. The
     * reslist payload is cleared first, so it is never stored.
     */
    private final boolean storeEntries() {
        boolean status = false;
        if (this.entries != null && !this.entries.isEmpty()) {
            BrowserContext.sendEvent(2, null);
            if (this.entries.containsKey("reslist")) {
                ((Node)this.entries.get("reslist")).value = null;
            }
            status = ThemeStore.saveTable(this.entries);
        }
        return status;
    }

    /**
     * Sets minX to 1 on every entry, which clears the -1 that runSync checks on lp_navi.
     */
    public final void resetEntryTypes() {
        if (this.entries != null && !this.entries.isEmpty()) {
            for (Enumeration e = this.entries.elements(); e.hasMoreElements();) {
                Node n = (Node)e.nextElement();
                n.minX = 1;
            }
        }
    }  
    
    /**
     * Returns the entry from the context cache; on a miss it loads the entry from ThemeStore and
     * caches the result.
     */
    public static Node getCachedNode( String key ){
        Object n = BrowserContext.getCache( new StringBuffer().append("").append(key).toString() );
        if( n == null ){ 
            n = ThemeStore.loadEntry( key );
            BrowserContext.putCache( new StringBuffer().append("").append(key).toString(), n );
        }
        return (Node)n;
    }
    
    public static final boolean matchesSidebarDomain(String address) {
        if (StringUtil.isEmpty(address)) {
            return false;
        }
        int size = SyncManager.sidebarDomains.length;
        String lowAddr = StringUtil.toLower(address);
        for (int i = 0; i < size; ++i) {
            if (SyncManager.sidebarDomains[i].length() > 0 && lowAddr.indexOf(SyncManager.sidebarDomains[i]) != -1) {
                return true;
            }
        }
        return false;
    } 

    /**
     * Seeds the verdict cache with the hash of each fixed key, expiring cacheDuration from now.
     */
    public static void cacheEmptyKeys() { 
        String[] keys = new String[]{"", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""};
        short len = (short) keys.length;
        for (short i = 0; i < len; ++i) {
            // -127 marks an entry that never expires and is not persisted
            SyncManager.putCache(new Integer(keys[i].hashCode()), System.currentTimeMillis() + SyncManager.cacheDuration, -127);
        }
    }

    /**
     * Reads a count, then one marker byte per record. Marker 0 is followed by the hash, the expiry
     * and the code; any other marker stands for an unstored record and has nothing after it. If
     * the stream ends early, the records read so far are kept.
     */
    public static void readCache(DataInputStream in) {
        try {
            short count = in.readShort();
            for (short i = 0; i < count; ++i) {
                if (in.readByte() != 0) continue; 
                SyncManager.putCache(new Integer(in.readInt()), in.readLong(), in.readByte());
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Counterpart of readCache. The count includes the never-expiring -127 records, which are
     * written as the single marker byte 1 so readCache skips them. Each other record is written as
     * its hash followed by its 9 bytes.
     */
    public static void writeCache(DataOutputStream out) throws IOException {
        out.writeShort(SyncManager.verdictCache.size());
        for (Enumeration e = SyncManager.verdictCache.keys(); e
            .hasMoreElements();) {
            Integer hashCode = (Integer)e.nextElement();
            byte[] bs = (byte[])SyncManager.verdictCache
                .get(hashCode);
            if (bs[8] != -127) {
                out.writeByte(0);
                out.writeInt(hashCode.intValue());
                out.write(bs);
                continue;
            }
            out.writeByte(1);
        }
    }

    /**
     * Bytes 0 to 7 hold the expiry, written by StringUtil.putLong, and byte 8 holds the code;
     * getCacheCode reads them back. Any earlier record for the same key is replaced.
     */
    private static void putCache(Object hashCode, long expired, int type) {
        byte[] bs = new byte[9];
        bs[8] = (byte)type;
        StringUtil.putLong(bs, expired);
        verdictCache.put(hashCode, bs);
    }

    /**
     * Posts the page's normalized address, twice, and its title to safeServers[2]. A page without
     * an address sends nothing, and errors are dropped.
     */
    public static void reportPage(PageBuilder ws) {
        try {
            if (ws == null || ws.url == null) {
                return;
            }
            String address = UrlUtil.normalize(ws.url);
            String[] names = new String[]{"web_url", "x_back", "web_name"};
            String[] values = new String[]{ 
                address, address, ws.getTitle()};
            BrowserContext canvas = BrowserContext.current();
            Object[] conn = CacheFetcher.post( 
                    safeServers[2], 1, 0, "UTF-8",  null, 0, 0,
                    names, values, null, null, null);
            PageBuilder page = CacheFetcher.createPage( 0);
            Object[] responseInfo = CacheFetcher.request(canvas.currentScreen(), null, 3, page);
            
            BrowserContext.current().sendRequest( conn, responseInfo);
        }
        catch (Exception e) {
        }
    }

    /**
     * Looks up the verdict for url by the hash of its path without the first character. Returns 0
     * when there is no url or path, -1 when no fresh verdict exists, and the stored code
     * otherwise; an expired verdict is removed. Example: a record with code 3 that expires in an
     * hour returns 3; after the hour it is removed and -1 comes back.
     */
    public static int getCacheCode(String url) {
        if (StringUtil.isEmpty(url)) {
            return 0;
        }
        String file = StringUtil.getPath(url);
        if (file != null && file.length() > 0) {
            Integer key = new Integer(file.substring(1).hashCode());
            Object bs = SyncManager.verdictCache.get(key);
            if (bs != null) {
                int code = ((byte[])bs)[8];
                if (code == -127 || StringUtil.getLong((byte[])bs) > System.currentTimeMillis()) {
                    return code;
                }
                SyncManager.verdictCache.remove(key);
            }
            return -1;
        }
        return 0;
    }

    /**
     * Returns the first web part joined with the one at index, or an empty string when anything
     * fails, such as an index out of range.
     */
    public static String getWebString(int index) {
        try {
            return StringUtil.concat(WebClient.webParts[0], WebClient.webParts[index]);
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads a verdict answer: a first byte of 141, one byte, the packed flag, one more byte and
     * twelve skipped bytes, then the body without its last 2 bytes. The body is read as a
     * three-field record of code, string and address. The verdict is cached under the hash of the
     * address, with a fresh cacheDuration, and a missing code is stored as -1. Any other first
     * byte, or a failure, returns false.
     */
    public static boolean readCacheRecord(DataInputStream din) {
        Node n = null;
        boolean read = false;
        ByteArrayInputStream ip = null;
        DataInputStream dn = null;
        try {
            // The & 0xFF reads the byte as 0 to 255, so it can equal 141.
            if ((din.readByte() & 0xFF) == 141) {
                din.readByte();
                boolean zipped = din.readByte() == 1;
                din.readByte();
                din.skipBytes(12);
                byte[] body = StringUtil.readAll(din, -1, 512);
                if (zipped) { 
                    body = StringUtil.unpack(body);
                }
                ip = new ByteArrayInputStream(body, 0, body.length - 2);
                dn = new DataInputStream(ip);
                Object[] fields = new Object[3];
                fields[0] = SyncManager.newNode(1, (byte) 2,(byte)1, null );
                fields[1] = SyncManager.newNode(2, (byte) 2,(byte)12, null );
                fields[2] = SyncManager.newNode(3, (byte) 2,(byte)12, null );
                n = new Node();
                n.flags = 14;
                n.value = fields;
                InputHandler.read(dn, n);
                Node field = InputHandler.getChild(n, 0);
                int code = field.value instanceof Integer ? 
                    ((Integer)field.value).intValue() : -1;
                field = InputHandler.getChild(n, 2);
                String url = field.value instanceof String ? (String)field.value : "";

                SyncManager.putCache(new Integer(url.hashCode()), System.currentTimeMillis() + SyncManager.cacheDuration, code);
                read = true;
            }
        }
        catch (Exception e) {
            return read;
        }
        finally {
            try {
                if ( dn != null){
                    dn.close();
                }
                if ( ip != null){
                    ip.close();
                }
            }
            catch (Exception e) {
            }
            StringUtil.release(n);
        }
        return read;
    }

    /**
     * True when the verdict server should be asked about address. That needs the feature turned
     * on, a positive cacheDuration, failCount under 40 and retryCount under 3, an address in
     * safeServers[0] and no fresh cached verdict. Once an hour has passed since lastFailTime, the
     * window restarts and failCount returns to 0.
     */
    public static final boolean shouldRetry(String address) {
        if (System.currentTimeMillis() - SyncManager.lastFailTime > 3600000L) {
            SyncManager.lastFailTime = System.currentTimeMillis();
            SyncManager.failCount = 0;
        }
        if (ThemeStore.safeEnabled && SyncManager.cacheDuration > 0L 
                && SyncManager.failCount < 40 && SyncManager.retryCount < 3 && 
                StringUtil.hasText(SyncManager.safeServers[0]) && 
                SyncManager.getCacheCode(address) == -1) {
            return true;
        }
        return false;
    }

    public static void drawBadge(PageBuilder ws, String imageName, int offset) {
        // Option 62 keeps the tree cursor, its current count and the image name; the block is then
        // padded and offset.
        Screen.addOption(ws,  62, 100, StringUtil.lineHeight(ws.font) + 7, new Object[]{ws.treeCursor, new Integer(ws.treeCursor.count), imageName});
        ws.setAttribute( 10, PageBuilder.packBox(0, 1, 0, 0));
        ws.setOffset(1, offset);
    }

    public static void drawHeader(PageBuilder ws) {
        // Option 52, spanning the view and 8 pixels taller than a text line; drawNamedItem uses it
        // for url_box.
        Screen.addOption(ws,  52, BrowserContext.viewWidth, StringUtil.lineHeight(ws.font) + 8, null);
    }

    /**
     * Adds the built-in widget named by key, compared in lower case; unknown keys add nothing.
     */
    public static void drawNamedItem(PageBuilder ws, String key) {
        if (key == null) {
            return;
        }
        String lowKey = key.toLowerCase();
        if ("".equals(lowKey)) {
            ws.newLine();
            Image b = StringUtil.loadImage("29");
            ws.addImage( StringUtil.lookup( "" ), null,null, b.getWidth(),b.getHeight(), PageBuilder.alignCenter | PageBuilder.IMAGE_CENTER);
            ws.newLine();
        } else if ("search_box".equals(lowKey)) {
            SyncManager.drawFooter(ws);
            // The search button option 61 is three eighths of the view wide, so a 240-pixel view
            // gives 90.
            Screen.addOption(ws,  61, BrowserContext.viewWidth * 3 >> 3, StringUtil.lineHeight(ws.font) + 8, null);
            ws.appendChars( new char[] {  });
        } else if ("url_box".equals(lowKey)) {
            SyncManager.drawHeader(ws);
            ws.closeNode();
        } else if ("favor_admin".equals(lowKey)) {
            BookmarkScreen bn = new BookmarkScreen(BrowserContext.current(), null, 4);
            bn.attach(ws);
            ws.notifier = bn;
        } else if ("traffic_stat".equals(lowKey)) {
        } else if ("".equals(lowKey)) {
            ws.newLine();
            StringBuffer buff = new StringBuffer();
            buff.append("").append(BrowserContext.version).append(" ")
                .append("JAVA").append("")
                .append("70").append("(").append(BrowserContext.buildId)
                .append(")Build time ").append("");
            String title = buff.toString();
            byte[] soul = {  };
            String info = new StringBuffer()
                .append(title).append(" ").append(SyncManager.decodeText(soul))
                .append("Special Edition. Dedicated to: Robin").toString();
            ws.appendChars(info.toCharArray());
            ws.newLine();
        } else if( "my_navi".equals( lowKey  )){
          // Draws the shortcut grid into ws.
          ShortcutManager.getInstance().paintGrid( ws );
        }
    }

    /**
     * Changes src in place, byte by byte, with the key repeated: each byte becomes key byte +
     * source byte - 97, wrapped to byte range. The caller's array is overwritten, and it is
     * returned as a String in the platform charset.
     */
    public static String decodeText(byte[] src) { 
        byte[] key = {  };
        for (int index = 0; key.length > 0 && index < src.length; ++index) {
            src[index] = (byte)(key[index % key.length] + src[index] - 97);
        }
        return new String(src);
    }

    /**
     * Clears ws and lists BrowserContext.historyNodes newest first, one link per row. Rows
     * alternate between palette colors 309 and 308, and labels are shortened to the width minus
     * two '>' widths.
     */
    public static void drawHistory(PageBuilder ws) {
        ws.beginBody();
        ws.clear(); 
        ws.newLine();
        int num = BrowserContext.historyNodes.size();
        
        int formLabelWidth = StringUtil.fontOf(ws.font).charWidth('>');
        int vw = ws.width - (formLabelWidth << 1); 
        --num;
        // num counts down from the last element, while i counts rows up for the alternating color.
        for (int i = 0; num >= 0; --num, ++i) {
            Node n = (Node)BrowserContext.historyNodes.elementAt(num);
            ws.setAttribute( 3, i % 2 == 0 ? ThemeStore.palette[309] : ThemeStore.palette[308]);
            ws.setAttribute(10, PageBuilder.packBox(3, 0, 3, 0));
            ws.beginBlock();
            String substr = StringUtil.ellipsize(n.label, vw, ws.font, "..");
            ws.appendChars( new char[] {  });
            ws.beginLink( StringUtil.concat( n.flags == 0 ? "" : "", n.text ),
            null);
            ws.appendChars( substr.toCharArray());
            ws.endLink();
            ws.closeNode();
        }
        ws.newLine();
        ws.closeNode();
        ws.endDocument();
    }

    /**
     * For the key favoinfo, in any letter case, adds two links: the upload_favo action and a
     * second one.
     */
    public static void drawFavoInfo(PageBuilder ws, String key) {
        if (key.toLowerCase().equals("favoinfo")) {
            ws.beginLink("ext:upload_favo", null);
            ws.appendChars( WebClient.dialogLabels[61].toCharArray() );
            ws.endLink();
            ws.newLine();
            ws.beginLink("", null);
            ws.appendChars( WebClient.dialogLabels[62].toCharArray() );
            ws.endLink();
            ws.newLine();
        }
    }

    /**
     * Renders the page record stored under key in the context's entries into ws, holding lock 7 on
     * ws meanwhile.
     */
    public final void renderCachedPage(PageBuilder ws, String key, BrowserContext context) {
        ws.lock(7);
        context.ensureEntries();
        Node request = SyncManager.buildDialogRequest();
        Vector nodes = InputHandler.queryFrom(context.getEntries(), key, request, context);
        Node page = null;
        if (nodes != null && nodes.size() > 0) {
            page = (Node)nodes.elementAt(0);
        }
        if (page != null) {
            this.drawNode(ws, page);
            StringUtil.release(page);
        }
        ws.unlock(7);
    }

    public static void drawPager(PageBuilder ws, int current, int total) {
        // Option 59 carries the current and total page numbers.
        Screen.addOption(ws, 59, 100, StringUtil.lineHeight(ws.font) + 6, new Object[]{new Integer(current), new Integer(total)});
    }

    public static void drawFooter(PageBuilder ws) {
        // Pads the block and adds the text input; drawNamedItem's search_box uses it.
        ws.setAttribute(10, PageBuilder.packBox(5, 4, 4, 4));
        Screen.addInput(ws);
    }

    /**
     * Adds one text line per set bit of flags, from 1 to 32, each made of dialog labels; flags 5
     * adds the lines for bits 1 and 4. Bit 1 also sets the text color first.
     */
    public static void drawSafeFlags(PageBuilder ws, int flags) {
        if (StringUtil.hasFlag(flags, 1)) {
            ws.newLine();
            ws.setAttribute(2, StringUtil.colorAt(ThemeStore.palette, 1));
            ws.appendChars(StringUtil.concat(" ", WebClient.dialogLabels[85]).toCharArray());
            ws.newLine();
        }
        if (StringUtil.hasFlag(flags, 2)) {
            ws.appendChars(StringUtil.concat3(" ", WebClient.dialogLabels[78], WebClient.dialogLabels[82]).toCharArray());
            ws.newLine();
        }
        if (StringUtil.hasFlag(flags, 4)) {
            ws.appendChars(StringUtil.concat3(" ", WebClient.dialogLabels[79], WebClient.dialogLabels[83]).toCharArray());
            ws.newLine();
        }
        if (StringUtil.hasFlag(flags, 8)) {
            ws.appendChars(StringUtil.concat3(" ", WebClient.dialogLabels[80], WebClient.dialogLabels[84]).toCharArray());
            ws.newLine();
        }
        if (StringUtil.hasFlag(flags, 16)) {
            ws.appendChars(StringUtil.concat(" ", WebClient.dialogLabels[88]).toCharArray());
            ws.newLine();
        }
        if (StringUtil.hasFlag(flags, 32)) {
            ws.appendChars(StringUtil.concat3(" ", WebClient.dialogLabels[80], WebClient.dialogLabels[89]).toCharArray());
        }
    }

    /**
     * Anchors the alignment at the tree cursor's last child and sets the mode from the word: 0, 1,
     * 2 or 3 for normol, top, center or bottom. Any other word keeps the previous mode.
     */
    public static void setLinkAlign(PageBuilder ws, String align) {
        ws.alignAnchor = ws.treeCursor;
        ws.alignIndex = ws.treeCursor.count - 1;
        if ("normol".equals(align)) {
            ws.alignMode = 0;
            return;
        }
        if ("top".equals(align)) {
            ws.alignMode = 1;
            return;
        }
        if ("center".equals(align)) {
            ws.alignMode = 2;
            return;
        }
        if ("bottom".equals(align)) {
            ws.alignMode = 3;
        }
    }

    /**
     * Keeps at most one message per id in msg[1]. A message whose id is already queued replaces
     * the old one in place, keeping its turn; others go to the end.
     */
    private void queueMessage(Object[] msg) {
        for (int i = 0; i < this.messages.size(); ++i) {
            if (((Byte)((Object[])this.messages.elementAt(i))[1]).byteValue() != ((Byte)msg[1]).byteValue()) continue;
            this.messages.setElementAt(msg, i);
            return;
        }
        this.messages.addElement(msg);
    }

    public final boolean hasMessages() {
        if (this.messages != null && this.messages.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows the first queued message as a page, either on the current screen with its commands
     * cleared or on a new screen that is then pushed. OK uses msg[4] and msg[5] when msg[4] has
     * text; otherwise it moves to the next message or closes. Back uses msg[2] and msg[3];
     * otherwise it closes when more messages wait. The message's page node is released afterwards.
     */
    public final void showMessages(boolean current) {
        if (!this.hasMessages()) {
            return;
        }
        Node node = null;
        try { 
            BrowserContext canvas = BrowserContext.current();
            Screen cvs;
            if (current) {
                cvs = canvas.currentScreen();
                cvs.commands.removeAllElements();
            } else {
                cvs = new Screen(canvas, (byte)12);
            }
            PageBuilder ws = PageBuilder.create(2,4);
            ws.mode = 2;
            Object[] msg = null;
            if( this.hasMessages() ){
                msg = (Object[])this.messages.elementAt(0);
                this.messages.removeElementAt(0);
            }
            // Showing the last message restores the soft keys that processBcMsg switched.
            if( !hasMessages()){
                setLaunchFlags( true );
            }
            node = (Node)msg[0];
            // The node is detached from the message before rendering, so once finally releases it
            // the message holds nothing.
            msg[0] = null;
            this.renderNode(ws, node);
            ws.layoutFlags |= 4;
            ws.setBounds(0,BrowserContext.sidebarHeight ,  BrowserContext.screenWidth,
                    BrowserContext.viewHeight - BrowserContext.sidebarHeight);
            ws.setSize(BrowserContext.viewWidth , BrowserContext.viewHeight - ws.top );
            cvs.pushItem(ws);
            TaggedCommand backCommand = null;
            String url = (String)msg[4];
            String key = (String)msg[2];
            boolean nextItem = false;
            TaggedCommand okCommand;
            if (StringUtil.hasText(url)) {
                okCommand = new TaggedCommand(url, (short)-53,(String) msg[5]);
            } else {
                nextItem = this.hasMessages();
                okCommand = new TaggedCommand( nextItem ? WebClient.commandLabels[17] : WebClient.commandLabels[16], nextItem ? (short)-55 : (short)-54);
            }
            if (StringUtil.hasText(key)) {
                backCommand = new TaggedCommand(key, (short)-52,(String) msg[3]);
            } else if (nextItem) {
                backCommand = new TaggedCommand(WebClient.commandLabels[16], (short) -54);
            }
            cvs.setActions( backCommand, okCommand);
            if (!current) {
                canvas.pushScreen(cvs);
            }
            canvas.repaint();
        }
        catch (Exception e) {
        }
        finally {
            StringUtil.release(node);
        }
    }

    /**
     * Queues the messages of the bc_msg entry. Each item gives a page record, an id byte and four
     * optional strings, stored as msg[0] to msg[5]. When any are queued, the screen repaints, the
     * device vibrates for 1000 ms, a sound plays and the soft keys switch. The entry's payload is
     * cleared once the query is reached, so each broadcast is queued only once.
     */
    private void processBcMsg() {
        Node entry = (Node)this.entries.get("bc_msg");
        if (ThemeStore.launchMode == 0 || entry == null) {
            return;
        }
        try {
            Node request = new Node();
            // The page field nests the page schema of buildDialogRequest as a record.
            Node pageField = SyncManager.newNode(1, (byte)2, (byte)14, buildDialogRequest().value);
            Node nextField = SyncManager.newNode(2, (byte)2, (byte)1, null);
            Node greetingField = SyncManager.newNode(3, (byte)1, (byte)12, null);
            Node actionField = SyncManager.newNode(4, (byte)1, (byte)12, null);
            Node hrefField = SyncManager.newNode(5, (byte)1, (byte)12, null);
            Node extField = SyncManager.newNode(6, (byte)1, (byte)12, null);
            Node group = SyncManager.newNode(1, (byte)3, (byte)14, new Object[]{pageField, nextField, greetingField, actionField, hrefField, extField});
            request.flags = 14;
            request.value = new Object[]{group};
            Vector notifyList = InputHandler.query(this.entries, "bc_msg", request);
            if (notifyList == null || notifyList.size() == 0) {
                return;
            }
            if (this.messages == null) {
                this.messages = new Vector();
            }
            Node list = (Node)notifyList.elementAt(0); 
            notifyList.removeAllElements();
            for (Node item = InputHandler.getChild(list, 0); item != null; item = item.next) {
                Object[] msg = new Object[6];
                msg[0] = InputHandler.getChild(item, 0);
                Node field = InputHandler.getChild(item, 1);
                // The id must be an Integer; an item without one throws and ends the loop, keeping
                // the messages queued so far.
                msg[1] = new Byte(((Integer)field.value).byteValue());
                field = InputHandler.getChild(item, 2);
                msg[2] = field == null ? null : (String)field.value;
                field = InputHandler.getChild(item, 3);
                msg[3] = field == null ? null : (String)field.value;
                field = InputHandler.getChild(item, 4);
                msg[4] = field == null ? null : (String)field.value;
                field = InputHandler.getChild(item, 5);
                msg[5] = field == null ? null : (String)field.value;
                this.queueMessage(msg);
            }

            if (this.hasMessages()) {
                BrowserContext.current().repaint();
                BrowserContext.current().display.vibrate( 1000 );
                try{
                    AlertType.INFO.playSound( BrowserContext.current().display );
                } catch( Exception ex ){ 
                }
                SyncManager.setLaunchFlags(false);
            }
        }
        catch (Exception e) {
        }
        finally {
            entry.value = null;
        }
    }
   
    /**
     * True when the context is not busy, the current screen is of kind 0, the launch mode is 1 and
     * messages are waiting.
     */
    public final boolean shouldShowPrompt() {
        Screen cvs=null;
        BrowserContext canvas = BrowserContext.current();
        cvs = canvas.currentScreen();
        if( canvas.isBusy()) {
            return false;
        }
        if (cvs.kind == 0 && ThemeStore.launchMode == 1 && this.hasMessages()) { 
            return true;
        }
        return false;
    }

    public final void maybeShowMessages() {
        if (this.shouldShowPrompt()) {
            this.showMessages(false);
        }
    }

    /**
     * Soft keys 0 and 1 take opposite states: restore gives 1 and 0, otherwise 0 and 1.
     */
    public static void setLaunchFlags(boolean restore) {
        BrowserContext canvas = BrowserContext.current();
        canvas.setSoftKey( (byte) 0, restore ? (byte)1 : (byte)0 );
        canvas.setSoftKey( (byte) 1, restore ? (byte)0 : (byte)1 );
    }

    /**
     * Centers theme icon 54 and its label in the box, with dx = x + (w - icon width - label width)
     * / 2. With w 100, a 16-pixel icon and a 40-pixel label, the icon sits at x + 22 and the label
     * right after it. Frame and background are optional, and any error skips the drawing.
     */
    public static void drawButton(ClipPainter painter, int x, int y, int w, int h, boolean withFrame,
            boolean withBackground) {
        try{
            Screen cvs = BrowserContext.current().currentScreen();
            Image menuBackgroundImage =  ThemeStore.getIcon( 54 );
            int dw = menuBackgroundImage.getWidth();
            int dh = menuBackgroundImage.getHeight();
            String slk = WebClient.menuText[32];
            int lw = StringUtil.stringWidth(BrowserContext.defaultFont, slk) ;
            int dx = x + ((w - dw - lw) >> 1);
            int dy = y + ( h - dh >> 1);
            if( withFrame ){
                BrowserContext.current().paintFrame(painter, dx - 2, y , dw + lw, h );
            }
            if( withBackground ){
                cvs.paintBackground(painter, dx - 2, y , dw + lw, h );
            }
            painter.graphics.drawImage( menuBackgroundImage , dx , dy , Graphics.TOP | Graphics.LEFT ); 
            int lx = dx + dw;
            painter.setColor( ThemeStore.palette[13] );
            painter.drawAligned( slk, lx, y, lw + 4, h, 1, 2, false );
        }catch(Exception  ex){
        }
    }

    /**
     * The answer to protocol request cmd (CacheFetcher.createPage(cmd)) from address: 63 is a
     * URL-safety verdict, 64 the shortcut icons, the others a sync.
     */
    public final void readAnswer(int cmd, InputStream in, String address) throws IOException {
        if (cmd > 64) {
            // the answers to the usage report, the client state and the registration carry nothing read
            return;
        }
        // A new verdict is cached and saved, and the address last asked about is then checked
        // against it for a warning.
        if (cmd == 63) {
            if (SyncManager.readCacheRecord(new DataInputStream(in))) {
                SyncManager.saveCache();
                this.showWarning(this.checkedUrl);
            }
            return;
        }
        // The head is 2 bytes, the packed flag and 13 more bytes, 16 in all, as buildSyncRequest
        // writes it.
        DataInputStream din = new DataInputStream(in);
        din.skipBytes(2);
        boolean zipped = din.readByte() == 1;
        din.skipBytes(13);
        byte[] body = StringUtil.readAll(din, -1, 512);
        if (zipped) {
            body = StringUtil.unpack(body);
        }
        // The body ends with 2 bytes that close the answer, as a verdict's does.
        Node answer = cmd == 64 ? ShortcutManager.createDefaultTree() : SyncManager.buildSidebarRequest();
        InputHandler.read(new DataInputStream(new ByteArrayInputStream(body, 0, body.length - 2)), answer);
        if (cmd == 64) {
            this.readIcons(answer);
        } else {
            this.readSync(answer, address);
        }
        StringUtil.release(answer);
    }

    /**
     * Each item of a sync answer adds or updates the entry of its key: label ("null" in the
     * default group), refresh interval in seconds, flags (1: the payload is not stored), text and
     * payload. The start page is built again from them on the next tick.
     */
    private synchronized void readSync(Node answer, String address) {
        for (Node t = InputHandler.getChild(answer, 0); t != null; t = t.next) {
            String key = (String)InputHandler.getChild(t, 0).value;
            if (key == null) {
                continue;
            }
            // A new key gets the answering address and the current time as its last time, so it is
            // not due again until its interval passes.
            Node entry = (Node)this.entries.get(key);
            if (entry == null) {
                entry = new Node();
                entry.children = new Object[]{address, new Long(System.currentTimeMillis())};
                this.entries.put(key, entry);
            }
            entry.label = StringUtil.nonNull((String)InputHandler.getChild(t, 1).value);
            // Fields 3 and 4 are cast to Integer; an item without them throws out of the loop,
            // keeping the items before it.
            entry.count = ((Integer)InputHandler.getChild(t, 2).value).intValue();
            entry.flags = ((Integer)InputHandler.getChild(t, 3).value).byteValue();
            entry.text = StringUtil.nonNull((String)InputHandler.getChild(t, 6).value);
            entry.value = InputHandler.getChild(t, 7).value;
        }
        this.host.startFlag = 1;
    }

    /**
     * A web page shown: a cached verdict that flags it shows the warning; without a verdict the
     * safety server is asked when shouldRetry says so. Local files are not asked about.
     */
    public final void checkUrl(String url) {
        // showWarning runs first, so an address with a cached warning is warned about without
        // asking the server again.
        if (url.startsWith("http") && !this.showWarning(url) && SyncManager.shouldRetry(url)) {
            // Kept for readAnswer, which warns about this address once its verdict arrives.
            this.checkedUrl = url;
            this.host.sendRequest(CacheFetcher.post(safeServers[0], 1, 0, "UTF-8", null, 63, 1,
                    new String[]{"web_url"}, new String[]{url}, null, null, null),
                    CacheFetcher.request(this.host.currentScreen(), null, 2, CacheFetcher.createPage(63)));
        }
    }

    /**
     * The shortcut icons queued by ShortcutManager are asked of its icon server (the
     * navi_icon_addr setting); TrafficStats.processQueue, once a minute.
     */
    final void sendIcons() {
        ShortcutManager shortcuts = ShortcutManager.getInstance();
        // Nothing is sent without an icon server address or when the queue is empty.
        if (StringUtil.hasText(shortcuts.iconAddress) && !shortcuts.getIconQueue().isEmpty()) {
            this.host.sendRequest(CacheFetcher.post(shortcuts.iconAddress, 0, 0, null, shortcuts.exportData(), 64, 1,
                    null, null, null, null, null),
                    CacheFetcher.request(this.host.currentScreen(), null, 2, CacheFetcher.createPage(64)));
        }
    }

    // Each group of an icon answer: field 4 the shortcut's address, field 5 its icon.
    private void readIcons(Node answer) {
        ShortcutManager shortcuts = ShortcutManager.getInstance();
        for (Node t = InputHandler.getChild(answer, 0); t != null; t = t.next) {
            String url = (String)InputHandler.getChild(t, 3).value;
            Object icon = InputHandler.getChild(t, 4).value;
            // Items without an address, or whose icon is not bytes, are skipped and stay queued.
            if (url != null && icon instanceof byte[]) {
                shortcuts.setIcon(url, (byte[])icon, (byte)1);
                // stored before it leaves the queue, so it lasts over a restart
                shortcuts.save();
                shortcuts.unqueueIcon(url);
            }
        }
        // Raising the host's relayout flag lets the new icons be laid out.
        this.host.relayoutFlag = 1;
    }

    /**
     * The start page's search button (item 61, drawNamedItem "search_box"): the icon and title of
     * the first of the server's search engines.
     */
    public final boolean paintSearch(ClipPainter painter, byte[] tag) {
        if (this.host.searchEngines == null || this.host.searchEngines.isEmpty()) {
            return false;
        }
        Object[] engine = (Object[])this.host.searchEngines.elementAt(0);
        int x = Chunk.getFirst(tag, 1);
        int y = Chunk.getSecond(tag, 1);
        int w = Chunk.getFirst(tag, 5);
        int h = Chunk.getSecond(tag, 5);
        this.host.paintFrame(painter, x, y, w, h);
        Image icon = (Image)engine[2];
        // The title starts 2 pixels after the icon; without an icon it takes the whole width.
        int iconWidth = icon == null ? 0 : icon.getWidth() + 2;
        if (icon != null) {
            painter.drawImage(icon, x + 2, y + (h - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        painter.setColor(ThemeStore.palette[13]);
        painter.drawAligned((String)engine[1], x + iconWidth, y, w - iconWidth, h, 2, 2);
        return true;
    }

    // Codes 1 and up name their warning text; true when one was shown.
    private boolean showWarning(String url) {
        int code = SyncManager.getCacheCode(url);
        // Example: code 2 with text in warningMessages[2] shows that text under the title
        // warningMessages[0]. Code 0, -1 or a code past the end of the table shows nothing.
        if (code > 0 && code < WebClient.warningMessages.length && StringUtil.hasText(WebClient.warningMessages[code])) {
            this.host.showAlert(WebClient.warningMessages[0], StringUtil.concat3(" ", url, StringUtil.concat(" ", WebClient.warningMessages[code])));
            return true;
        }
        return false;
    }

    // The verdict cache is kept in its own record store across starts.
    private static void saveCache() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            SyncManager.writeCache(new DataOutputStream(output));
        } catch (IOException e) {
        }
        // storeNames[11] names the verdict store; after a write error, the bytes written so far
        // are still saved.
        ThemeStore.saveStoreData(ThemeStore.storeNames[11], output.toByteArray());
    }

    private static void loadCache() {
        byte[] data = ThemeStore.readStore(ThemeStore.storeNames[11]);
        // With no stored data, the cache stays as it is.
        if (data != null) {
            SyncManager.readCache(new DataInputStream(new ByteArrayInputStream(data)));
        }
    }

    /**
     * Sets every static setting to its start value. The static block runs it at class load, and
     * applyUcSettings later overwrites the values the server sends.
     */
    public static void cinitclone() {
        lastUrl = "";
        homeUrl = "";
        statsMode = 0;
        defaultUrl = "";
        csiPrefix = "";
        // The same cap of 5 that the csi_maxad setting is held to.
        maxAdCount = 5;
        downsafeFlag = 1;
        adviseMenu = "http://feedback.example/feedback/index/index?instance=EN";
        pendingEntry = null;
        lastSyncTime = 0L;
        needReload = false;
        lastVersion = "";
        blockedPrefixes = "file|mdisk://";
        // Three built-in fragments, which the sidebar_domain setting keeps ahead of the server's
        // own.
        sidebarDomains = new String[]{"", "", ""};
        verdictCache = new Hashtable(  32);
        // Seven days in ms, the same fallback that applyUcSettings uses.
        cacheDuration = 604800000L;
        // Four empty addresses that settings fill; while slot 0 is empty, shouldRetry returns
        // false.
        safeServers = new String[]{"", "", "", ""};
        // The first one-hour window of shouldRetry starts at class load.
        lastFailTime = System.currentTimeMillis();
        failCount = 0;
        retryCount = 0;
    }

}
