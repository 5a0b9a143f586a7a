/*
 * Keeps a shared list of registered class indices, and for each index from 0 to 27 it has one call
 * to make and one set of static fields to reset. regClass appends to a single static Vector, and
 * every instance hands that same Vector to the Stack superclass. cinitclones(i) makes the one
 * static call listed for the class at index i, and clears(i) sets that class's listed static
 * fields to 0, 0L, false or null. Both switches use the same numbering, so an index names the same
 * class in each, and several indices do nothing in either.
 */
package app.browser;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import lib.Stack;

/**
 * The suppression is needed because staticvector is a raw Vector with no type argument.
 */
@SuppressWarnings("rawtypes")
public final class Static extends Stack {
   /**
    * Being static, this one list is shared by the class and by every instance; it starts empty,
    * and in this class only regClass adds to it.
    */
   private static Vector staticvector = new Vector();

   /**
    * Boxes the index as an Integer because a Vector holds objects; duplicates are kept, so
    * registering 5 twice leaves two entries, and entries stay in call order.
    */
   public static void regClass(int i) {
      staticvector.addElement(new Integer(i));
   }

   public Static() {
      // Hands over the shared static Vector itself, and this constructor makes no copy of it, so
      // later regClass calls change the same list object.
      super(staticvector);
   }

   private byte byteValue1;
   private int intValue1;
   private int intValue2;
   private Image image1;
   private String text1;
   private String text2;
   private long longValue1;
   private String text3;
   private int intValue3;
   private int intValue4;
   private int intValue5;
   private String text4;
   private String text5;
   private String text6;
   private String text7;
   private long longValue2;
   private String text8;
   private String text9;
   private char[] chars1;
   private char[] chars2;
   private Font[] fonts;
   private byte[][] byteMatrix1;
   private byte[] bytes1;
   private byte[] bytes2;
   private byte[][] byteMatrix2;
   private String[] texts1;
   private String[] texts2;
   private String[] texts3;
   private String[] texts4;
   private String[] texts5;
   private int[] ints1;
   private int[] ints2;
   private long[] longs;
   private int intValue6;
   private int intValue7;
   private Vector vector1;
   private short shortValue1;
   private StringBuffer buffer;
   private Vector vector2;
   private int intValue8;
   private byte byteValue2;
   private short shortValue2;
   private String text10;
   private String text11;
   private String text12;
   private int intValue9;
   private String text13;
   private String text14;
   private String text15;
   private int[] ints3;
   private int[] ints4;
   private Image[] images;
   private String[] texts6;
   private Object[] objects1;
   private short[][] shortMatrix;
   private Vector vector3;
   private int[] ints5;
   private byte byteValue3;
   private byte byteValue4;
   private boolean flag1;
   private byte byteValue5;
   private Hashtable table1;
   private Object[] objects2;
   private byte byteValue6;
   private byte byteValue7;
   private long longValue3;
   private long longValue4;
   private byte byteValue8;
   private long longValue5;
   private String text16;
   private String[] texts7;
   private String[] texts8;
   private int intValue10;
   private boolean flag2;
   private HttpConnection httpConnection;
   private DataInputStream inputStream;
   private long longValue6;
   private byte byteValue9;
   private int intValue11;
   private int intValue12;
   private byte byteValue10;
   private Hashtable table2;
   private short shortValue3;
   private byte byteValue11;
   private Vector vector4;
   private byte byteValue12;
   private byte byteValue13;
   private byte byteValue14;
   private byte byteValue15;
   private byte byteValue16;
   private byte byteValue17;
   private byte byteValue18;
   private byte byteValue19;
   private byte byteValue20;
   private byte byteValue21;
   private byte byteValue22;
   private byte byteValue23;
   private boolean flag3;
   private boolean flag4;
   private byte byteValue24;
   private byte byteValue25;
   private byte byteValue26;
   private byte byteValue27;
   private byte byteValue28;
   private byte byteValue29;
   private boolean flag5;
   private boolean flag6;
   private byte byteValue30;
   private byte byteValue31;
   private byte byteValue32;
   private boolean flag7;
   private boolean flag8;
   private byte byteValue33;
   private String text17;
   private String text18;
   private long longValue7;
   private long longValue8;
   private boolean[] flags;
   private short shortValue4;
   private byte byteValue34;
   private byte byteValue35;
   private boolean flag9;
   private boolean flag10;
   private boolean flag11;
   private byte byteValue36;
   private String text19;
   private Object[][] objectMatrix;
   private PageBuilder pageBuilder1;
   private String text20;
   private int intValue13;
   private int[] ints6;
   private byte[][] byteMatrix3;
   private Class classValue;
   private int intValue14;
   private ClipPainter clipPainter;
   private Image image2;
   private boolean flag12;
   private int intValue15;
   private Timer timer1;
   private boolean flag13;
   private String text21;
   private String text22;
   private byte byteValue37;
   private String text23;
   private String text24;
   private byte byteValue38;
   private int intValue16;
   private String text25;
   private String text26;
   private Node node;
   private long longValue9;
   private boolean flag14;
   private String text27;
   private String text28;
   private String[] texts9;
   private String text29;
   private Hashtable table3;
   private long longValue10;
   private String[] texts10;
   private long longValue11;
   private byte byteValue39;
   private byte byteValue40;
   private int intValue17;
   private int intValue18;
   private Hashtable table4;
   private String text30;
   private int intValue19;
   private byte byteValue41;
   private MIDlet midlet;
   private Displayable displayable;
   private String[] texts11;
   private String text31;
   private String text32;
   private boolean flag15;
   private RecordStore recordStore;
   private Form form1;
   private Command command1;
   private Command command2;
   private TextField[] textFields;
   private ChoiceGroup[] choiceGroups;
   private int intValue20;
   private int intValue21;
   private int intValue22;
   private int intValue23;
   private int intValue24;
   private String[] texts12;
   private int intValue25;
   private String text33;
   private String[] texts13;
   private int[] ints7;
   private int[] ints8;
   private Hashtable table5;
   private String[] texts14;
   private String[] texts15;
   private String[] texts16;
   private String[] texts17;
   private int[] ints9;
   private byte byteValue42;
   private byte byteValue43;
   private int intValue26;
   private boolean flag16;
   private PageBuilder pageBuilder2;
   private Vector vector5;
   private Vector vector6;
   private Vector vector7;
   private Vector vector8;
   private String text34;
   private long longValue12;
   private String text35;
   private boolean flag17;
   private long longValue13;
   private long longValue14;
   private boolean flag18;
   private Hashtable table6;
   private long longValue15;
   private boolean flag19;
   private boolean flag20;
   private boolean flag21;
   private boolean flag22;
   private long longValue16;
   private int intValue27;
   private boolean flag23;
   private int intValue28;
   private int intValue29;
   private byte byteValue44;
   private byte byteValue45;
   private byte byteValue46;
   private byte byteValue47;
   private byte byteValue48;
   private Timer timer2;
   private int[] ints10;
   private char[][] charMatrix;
   private byte byteValue49;
   private short shortValue5;
   private short shortValue6;
   private int intValue30;
   private int intValue31;
   private int intValue32;
   private int intValue33;
   private int intValue34;
   private byte byteValue50;
   private int[] ints11;
   private int[] ints12;
   private int intValue35;
   private int[] ints13;
   private int intValue36;
   private int intValue37;
   private int intValue38;
   private int intValue39;
   private String text36;
   private String text37;
   private String text38;
   private String text39;
   private String text40;
   private String text41;
   private byte byteValue51;
   private String text42;
   private short shortValue7;
   private String text43;
   private int intValue40;
   private String text44;
   private String text45;
   private String text46;
   private String text47;
   private String text48;
   private String text49;
   private boolean flag24;
   private byte byteValue52;
   private String text50;
   private String text51;
   private short shortValue8;
   private String text52;
   private byte byteValue53;
   private String text53;
   private String text54;
   private String text55;
   private int intValue41;
   private int intValue42;
   private byte byteValue54;
   private byte byteValue55;
   private byte[] bytes3;
   private byte[] bytes4;
   private Object objectValue;
   private byte[] bytes5;
   private Form form2;
   private BrowserContext browserContext;
   private WebClient webClient;
   private String text56;
   private String[] texts18;
   private AppStarter appStarter;

   // Runs the static initializer copy of the class registered under the given index
   public final void cinitclones(int i) {
      // An index with no case falls through to default, so nothing runs and no exception is
      // thrown.
      switch(i) {
      case 0:
         // Index 0 pairs with clears case 0, which zeroes StringUtil's device, file API, network
         // and font fields.
         StringUtil.cinitclone();
         return;
      case 1:
         BookmarkScreen.cinitclone();
         return;
      // Cases 2, 4, 9, 14, 19 to 22 and 24 return at once, both here and in clears; they keep the
      // numbering aligned without doing anything.
      case 2:
         return;
      case 3:
         // FileBrowser and ThemeStore use initStatics and KeyBindingCanvas uses initKeyTable in
         // place of cinitclone; it is still the only call made for that index.
         FileBrowser.initStatics();
         return;
      case 4:
         return;
      case 5:
         ClipPainter.cinitclone();
         return;
      case 6:
         DomainPicker.cinitclone();
         return;
      case 7:
         KeyBindingCanvas.initKeyTable();
         return;
      case 8:
         TrafficStats.cinitclone();
         return;
      case 9:
         return;
      case 10:
         ThemeStore.initStatics();
         return;
      case 11:
         CacheFetcher.cinitclone();
         return;
      case 12:
         GameCanvas.cinitclone();
         return;
      case 13:
         SyncManager.cinitclone();
         return;
      case 14:
         return;
      case 15:
         HttpConnectionImpl.cinitclone();
         return;
      case 16:
         Navigator.cinitclone();
         return;
      case 17:
         ShortcutManager.cinitclone();
         return;
      case 18:
         AppStarter.cinitclone();
         return;
      case 19:
         return;
      case 20:
         return;
      case 21:
         return;
      case 22:
         return;
      case 23:
         BrowserContext.cinitclone();
         return;
      // Index 24 belongs to PageBuilder, the page document class (KeyBindingCanvas registers 7).
      case 24:
         return;
      case 25:
         CardStore.cinitclone();
         return;
      case 26:
         Registry.cinitclone();
         return;
      case 27:
         WebClient.cinitclone();
         // Index 27 ends with break rather than return; because it is the last case before
         // default, both leave the method in the same way.
         break;
      default:
         break;
      }
   }

   // Resets the static fields of the class registered under the given index
   public final void clears(int i) {
      // Each assignment writes the value a static field of that type holds before any initializer
      // runs (0, 0L, false or null), so after clears(i) the listed fields read as if they had
      // never been set.
      switch(i) {
      case 0:
         // Numeric device and file API fields go to 0 and the name, network, font and offset
         // references go to null; for example, after clears(0), StringUtil.fonts reads null until
         // something assigns it again.
         StringUtil.deviceType = 0;
         StringUtil.renderMode = 0;
         StringUtil.platform = 0;
         StringUtil.deviceName = null;
         StringUtil.fileApiMode = 0;
         StringUtil.fileApiVersion = 0;
         StringUtil.netId = null;
         StringUtil.netName = null;
         StringUtil.netIp = null;
         StringUtil.netGateway = null;
         StringUtil.fonts = null;
         StringUtil.baselineOffsets = null;
         return;
      case 1:
         // The entries list, maxId and pageBuffer are reset together, so none of them keeps a
         // value from before the others were cleared.
         BookmarkScreen.entries = null;
         BookmarkScreen.maxId = 0;
         BookmarkScreen.pageBuffer = null;
         return;
      case 2:
         return;
      case 3:
         // FileBrowser has only lastPath to reset here; initStatics, at index 3 in cinitclones, is
         // its paired call.
         FileBrowser.lastPath = null;
         return;
      case 4:
         return;
      case 5:
         // Both ClipPainter arrays go to null; setting a reference to null only drops it and does
         // not alter any object still held elsewhere.
         ClipPainter.palette = null;
         ClipPainter.patterns = null;
         return;
      case 6:
         DomainPicker.suffixes = null;
         return;
      case 7:
         // Both key arrays go to null; initKeyTable, at index 7 in cinitclones, is the call paired
         // with them.
         KeyBindingCanvas.keyEntries = null;
         KeyBindingCanvas.keyTable = null;
         return;
      case 8:
         TrafficStats.counters = null;
         TrafficStats.tables = null;
         return;
      case 9:
         return;
      case 10:
         // This is the largest reset: ints, shorts and bytes go to 0, the two longs to 0L,
         // booleans to false and every object reference to null. A static field added to
         // ThemeStore keeps its value across clears(10) unless it is also listed here.
         ThemeStore.storeNames = null;
         ThemeStore.mode = 0;
         ThemeStore.imageMode = 0;
         ThemeStore.fontSize = 0;
         ThemeStore.layoutMode = 0;
         ThemeStore.iconSize = 0;
         ThemeStore.tileSize = 0;
         ThemeStore.cursorMode = 0;
         ThemeStore.shortcutRows = 0;
         ThemeStore.menuStyle = 0;
         ThemeStore.scrollMode = 0;
         ThemeStore.flags = 0;
         ThemeStore.sortMode = 0;
         ThemeStore.soundEnabled = false;
         ThemeStore.vibrateEnabled = false;
         ThemeStore.activeSlot = 0;
         ThemeStore.rotationMode = 0;
         ThemeStore.borderStyle = 0;
         ThemeStore.paletteIndex = 0;
         ThemeStore.fontStyle = 0;
         ThemeStore.lineSpacing = 0;
         ThemeStore.autoSave = false;
         ThemeStore.showHints = false;
         ThemeStore.zoomLevel = 0;
         ThemeStore.gridMode = 0;
         ThemeStore.textMode = 0;
         ThemeStore.hasBackground = false;
         ThemeStore.hasIcons = false;
         ThemeStore.animMode = 0;
         ThemeStore.userName = null;
         ThemeStore.userTag = null;
         ThemeStore.lastCheckTime = 0L;
         ThemeStore.checkInterval = 0L;
         ThemeStore.defaultFlags = null;
         ThemeStore.timeoutSeconds = 0;
         ThemeStore.navMode = 0;
         ThemeStore.inputMode = 0;
         ThemeStore.dirty = false;
         ThemeStore.locked = false;
         ThemeStore.visible = false;
         ThemeStore.errorCode = 0;
         ThemeStore.themeFields = null;
         ThemeStore.slots = null;
         ThemeStore.managerPage = null;
         ThemeStore.themesAddress = null;
         ThemeStore.slotCount = 0;
         ThemeStore.palette = null;
         ThemeStore.iconData = null;
         ThemeStore.objectClass = null;
         ThemeStore.screenProfile = null;
         ThemeStore.launchMode = 0;
         ThemeStore.netType = 0;
         ThemeStore.safeEnabled = false;
         ThemeStore.codes = null;
         return;
      case 11:
         // Only assignState is reset for index 11; CacheFetcher.cinitclone is its paired call.
         CacheFetcher.assignState = 0;
         return;
      case 12:
         // renderer, buffer and repeatTimer go to null and both flags to false; nulling
         // repeatTimer only drops this reference and does not stop or close what it pointed to.
         GameCanvas.renderer = null;
         GameCanvas.buffer = null;
         GameCanvas.snapshotPending = false;
         GameCanvas.lastKey = 0;
         GameCanvas.repeatTimer = null;
         GameCanvas.useBuffer = false;
         return;
      case 13:
         // URLs, lists and caches go to null, lastSyncTime, cacheDuration and lastFailTime go to
         // 0L, and failCount and retryCount go to 0, so no count carries over from before the
         // clear.
         SyncManager.lastUrl = null;
         SyncManager.homeUrl = null;
         SyncManager.statsMode = 0;
         SyncManager.defaultUrl = null;
         SyncManager.csiPrefix = null;
         SyncManager.maxAdCount = 0;
         SyncManager.downsafeFlag = 0;
         SyncManager.adviseMenu = null;
         SyncManager.weiboIndex = null;
         SyncManager.pendingEntry = null;
         SyncManager.lastSyncTime = 0L;
         SyncManager.needReload = false;
         SyncManager.lastVersion = null;
         SyncManager.blockedPrefixes = null;
         SyncManager.sidebarDomains = null;
         SyncManager.acceptMark = null;
         SyncManager.verdictCache = null;
         SyncManager.cacheDuration = 0L;
         SyncManager.safeServers = null;
         SyncManager.lastFailTime = 0L;
         SyncManager.failCount = 0;
         SyncManager.retryCount = 0;
         return;
      case 14:
         return;
      case 15:
         // Nulling pool only drops the reference; nothing here closes or releases whatever it
         // held.
         HttpConnectionImpl.pool = null;
         return;
      case 16:
         Navigator.rootPath = null;
         Navigator.recentPath = null;
         return;
      case 17:
         // instance is nulled along with the other statics, so any later read of
         // ShortcutManager.instance sees null until it is assigned again.
         ShortcutManager.instance = null;
         ShortcutManager.imageExtensions = null;
         ShortcutManager.iconPadding = 0;
         return;
      case 18:
         // Index 18 resets only settings, and AppStarter.cinitclone is the paired call in
         // cinitclones.
         AppStarter.settings = null;
         return;
      case 19:
         return;
      case 20:
         return;
      case 21:
         return;
      case 22:
         return;
      case 23:
         // Size, font and counter ints go to 0, and every string, list, buffer, cache and timer
         // reference goes to null in one pass; as elsewhere, nulling timer and cache only drops
         // the references.
         BrowserContext.sidebarHeight = 0;
         BrowserContext.defaultFont = 0;
         BrowserContext.callCount = 0;
         BrowserContext.historyNodes = null;
         BrowserContext.version = null;
         BrowserContext.requests = null;
         BrowserContext.smsCount = 0;
         BrowserContext.timer = null;
         BrowserContext.themeList = null;
         BrowserContext.languageCode = 0;
         BrowserContext.screenWidth = 0;
         BrowserContext.screenHeight = 0;
         BrowserContext.viewWidth = 0;
         BrowserContext.viewHeight = 0;
         BrowserContext.themeColor = 0;
         BrowserContext.productId = null;
         BrowserContext.channel = null;
         BrowserContext.buildSeq = null;
         BrowserContext.encoding = null;
         BrowserContext.platform = null;
         BrowserContext.deviceModel = null;
         BrowserContext.buildId = null;
         BrowserContext.countryCode = null;
         BrowserContext.localeName = null;
         BrowserContext.savedText = null;
         BrowserContext.savedValue = null;
         BrowserContext.savedNote = null;
         BrowserContext.pendingText = null;
         BrowserContext.pendingValue = null;
         BrowserContext.secureSetting = null;
         BrowserContext.statusBuffer = null;
         BrowserContext.cache = null;
         return;
      case 24:
         return;
      case 25:
         // CardStore and Registry, at indices 25 and 26, each reset a single reference.
         CardStore.registry = null;
         return;
      case 26:
         Registry.instance = null;
         return;
      case 27:
         // Every label, message, URL and locale table is nulled, along with engine, instance and
         // appStarter; WebClient.cinitclone at index 27 is the call paired with this reset.
         WebClient.engine = null;
         WebClient.instance = null;
         WebClient.menuText = null;
         WebClient.commandLabels = null;
         WebClient.editLabels = null;
         WebClient.loadingMessages = null;
         WebClient.warningMessages = null;
         WebClient.errorMessages = null;
         WebClient.preferenceLabels = null;
         WebClient.dialogLabels = null;
         WebClient.bookmarkLabels = null;
         WebClient.shortcutLabels = null;
         WebClient.updateLabels = null;
         WebClient.omaLabels = null;
         WebClient.fileManagerLabels = null;
         WebClient.downloadLabels = null;
         WebClient.themeNames = null;
         WebClient.statusMessages = null;
         WebClient.contextMenuLabels = null;
         WebClient.keyHints = null;
         WebClient.keyMenuLabels = null;
         WebClient.bookmarkEditLabels = null;
         WebClient.pageLinkLabels = null;
         WebClient.websiteNames = null;
         WebClient.websiteUrls = null;
         WebClient.searchUrlTemplate = null;
         WebClient.searchUrls = null;
         WebClient.countryNames = null;
         WebClient.countryCodes = null;
         WebClient.topLevelDomains = null;
         WebClient.countryPrompt = null;
         WebClient.languageCodes = null;
         WebClient.localeNames = null;
         WebClient.webParts = null;
         WebClient.favorStyles = null;
         WebClient.appStarter = null;
         // The last case leaves by break, just as the others leave by return.
         break;
      // Unknown indices are ignored, so calling clears with a value outside 0 to 27 changes
      // nothing and raises no error.
      default:
         break;
      }
   }

}
