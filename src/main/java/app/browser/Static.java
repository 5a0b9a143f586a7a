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

@SuppressWarnings("rawtypes")
public final class Static extends Stack {
   /**
    * One vector is shared by every instance of this class and grows for the life of the class;
    * nothing here removes entries.
    */
   private static Vector staticvector = new Vector();

   /**
    * The index is boxed in an Integer because Vector holds only objects. addElement does not check
    * for repeats, so registering the same index twice stores it twice.
    */
   public static void regClass(int i) {
      staticvector.addElement(new Integer(i));
   }

   /**
    * Every instance hands the same shared vector to Stack, not a vector of its own.
    */
   public Static() {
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
      // The null casts only pick the class. They work only while the initializer copy (cinitclone,
      // initStatics or initKeyTable) is static on each class: a static call ignores the null
      // target, but an instance method would throw NullPointerException here.
      switch(i) {
      case 0:
         ((StringUtil) null).cinitclone();
         // Each case returns at once. Without the return, control would fall into the next case
         // and also re-run the initializer of the following class.
         return;
      case 1:
         ((BookmarkScreen) null).cinitclone();
         return;
      case 2:
         return;
      case 3:
         ((FileBrowser) null).initStatics();
         return;
      case 4:
         return;
      case 5:
         ((ClipPainter) null).cinitclone();
         return;
      case 6:
         ((DomainPicker) null).cinitclone();
         return;
      case 7:
         ((KeyBindingCanvas) null).initKeyTable();
         return;
      case 8:
         ((TrafficStats) null).cinitclone();
         return;
      case 9:
         return;
      case 10:
         ((ThemeStore) null).initStatics();
         return;
      case 11:
         ((CacheFetcher) null).cinitclone();
         return;
      case 12:
         ((GameCanvas) null).cinitclone();
         return;
      case 13:
         ((SyncManager) null).cinitclone();
         return;
      case 14:
         return;
      case 15:
         ((HttpConnectionImpl) null).cinitclone();
         return;
      case 16:
         ((Navigator) null).cinitclone();
         return;
      case 17:
         ((ShortcutManager) null).cinitclone();
         return;
      case 18:
         ((AppStarter) null).cinitclone();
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
         ((BrowserContext) null).cinitclone();
         return;
      // Index 24 belongs to PageBuilder, the page document class (KeyBindingCanvas registers 7).
      case 24:
         return;
      case 25:
         ((CardStore) null).cinitclone();
         return;
      case 26:
         ((Registry) null).cinitclone();
         return;
      case 27:
         // WebClient is named directly instead of through a null cast; both forms make the same
         // static call.
         WebClient.cinitclone();
         // Using break instead of return changes nothing, because no statement follows the switch.
         break;
      // An index with no case does nothing and raises no error, so a bad registration goes
      // unnoticed.
      default:
         break;
      }
   }

   // Resets the static fields of the class registered under the given index
   public final void clears(int i) {
      // Writes each listed field back to its Java default: 0, 0L, false or null. That is the value
      // a field holds before any initializer runs. Clearing a reference lets its object be garbage
      // collected once nothing else refers to it.
      switch(i) {
      case 0:
         ((StringUtil) null).deviceType = 0;
         ((StringUtil) null).renderMode = 0;
         ((StringUtil) null).platform = 0;
         ((StringUtil) null).deviceName = null;
         ((StringUtil) null).fileApiMode = 0;
         ((StringUtil) null).fileApiVersion = 0;
         ((StringUtil) null).netId = null;
         ((StringUtil) null).netName = null;
         ((StringUtil) null).netIp = null;
         ((StringUtil) null).netGateway = null;
         ((StringUtil) null).fonts = null;
         ((StringUtil) null).baselineOffsets = null;
         // Returning here keeps the reset from spilling into the next class's fields.
         return;
      case 1:
         ((BookmarkScreen) null).entries = null;
         ((BookmarkScreen) null).maxId = 0;
         ((BookmarkScreen) null).pageBuffer = null;
         return;
      case 2:
         return;
      case 3:
         ((FileBrowser) null).lastPath = null;
         return;
      case 4:
         return;
      case 5:
         ((ClipPainter) null).palette = null;
         ((ClipPainter) null).patterns = null;
         return;
      case 6:
         ((DomainPicker) null).suffixes = null;
         return;
      case 7:
         ((KeyBindingCanvas) null).keyEntries = null;
         ((KeyBindingCanvas) null).keyTable = null;
         return;
      case 8:
         ((TrafficStats) null).counters = null;
         ((TrafficStats) null).tables = null;
         return;
      case 9:
         return;
      case 10:
         ((ThemeStore) null).storeNames = null;
         ((ThemeStore) null).mode = 0;
         ((ThemeStore) null).colorDepth = 0;
         ((ThemeStore) null).fontSize = 0;
         ((ThemeStore) null).layoutMode = 0;
         ((ThemeStore) null).iconSize = 0;
         ((ThemeStore) null).tileSize = 0;
         ((ThemeStore) null).cursorMode = 0;
         ((ThemeStore) null).selectedSlot = 0;
         ((ThemeStore) null).menuStyle = 0;
         ((ThemeStore) null).scrollMode = 0;
         ((ThemeStore) null).flags = 0;
         ((ThemeStore) null).sortMode = 0;
         ((ThemeStore) null).soundEnabled = false;
         ((ThemeStore) null).vibrateEnabled = false;
         ((ThemeStore) null).activeSlot = 0;
         ((ThemeStore) null).fallbackSlot = 0;
         ((ThemeStore) null).borderStyle = 0;
         ((ThemeStore) null).paletteIndex = 0;
         ((ThemeStore) null).fontStyle = 0;
         ((ThemeStore) null).lineSpacing = 0;
         ((ThemeStore) null).autoSave = false;
         ((ThemeStore) null).showHints = false;
         ((ThemeStore) null).zoomLevel = 0;
         ((ThemeStore) null).gridMode = 0;
         ((ThemeStore) null).textMode = 0;
         ((ThemeStore) null).hasBackground = false;
         ((ThemeStore) null).hasIcons = false;
         ((ThemeStore) null).animMode = 0;
         ((ThemeStore) null).userName = null;
         ((ThemeStore) null).userTag = null;
         ((ThemeStore) null).lastCheckTime = 0L;
         ((ThemeStore) null).checkInterval = 0L;
         ((ThemeStore) null).defaultFlags = null;
         ((ThemeStore) null).timeoutSeconds = 0;
         ((ThemeStore) null).navMode = 0;
         ((ThemeStore) null).inputMode = 0;
         ((ThemeStore) null).dirty = false;
         ((ThemeStore) null).locked = false;
         ((ThemeStore) null).visible = false;
         ((ThemeStore) null).errorCode = 0;
         ((ThemeStore) null).themeFields = null;
         ((ThemeStore) null).slots = null;
         ((ThemeStore) null).managerPage = null;
         ((ThemeStore) null).themesUrl = null;
         ((ThemeStore) null).slotCount = 0;
         ((ThemeStore) null).palette = null;
         ((ThemeStore) null).iconData = null;
         ((ThemeStore) null).objectClass = null;
         ((ThemeStore) null).screenProfile = null;
         ((ThemeStore) null).launchMode = 0;
         ((ThemeStore) null).netType = 0;
         ((ThemeStore) null).safeEnabled = false;
         ((ThemeStore) null).codes = null;
         return;
      case 11:
         ((CacheFetcher) null).assignState = 0;
         return;
      case 12:
         ((GameCanvas) null).renderer = null;
         ((GameCanvas) null).buffer = null;
         ((GameCanvas) null).snapshotPending = false;
         ((GameCanvas) null).lastKey = 0;
         ((GameCanvas) null).repeatTimer = null;
         ((GameCanvas) null).useBuffer = false;
         return;
      case 13:
         ((SyncManager) null).lastUrl = null;
         ((SyncManager) null).homeUrl = null;
         ((SyncManager) null).statsMode = 0;
         ((SyncManager) null).defaultUrl = null;
         ((SyncManager) null).csiPrefix = null;
         ((SyncManager) null).maxAdCount = 0;
         ((SyncManager) null).downsafeFlag = 0;
         ((SyncManager) null).adviseMenu = null;
         ((SyncManager) null).weiboIndex = null;
         ((SyncManager) null).pendingEntry = null;
         ((SyncManager) null).lastSyncTime = 0L;
         ((SyncManager) null).needReload = false;
         ((SyncManager) null).currentPage = null;
         ((SyncManager) null).blockedPrefixes = null;
         ((SyncManager) null).sidebarDomains = null;
         ((SyncManager) null).acceptMark = null;
         ((SyncManager) null).hostCache = null;
         ((SyncManager) null).cacheDuration = 0L;
         ((SyncManager) null).safeServers = null;
         ((SyncManager) null).lastFailTime = 0L;
         ((SyncManager) null).failCount = 0;
         ((SyncManager) null).retryCount = 0;
         return;
      case 14:
         return;
      case 15:
         ((HttpConnectionImpl) null).pool = null;
         return;
      case 16:
         ((Navigator) null).rootPath = null;
         ((Navigator) null).recentPath = null;
         return;
      case 17:
         ((ShortcutManager) null).instance = null;
         ((ShortcutManager) null).imageExtensions = null;
         ((ShortcutManager) null).iconPadding = 0;
         return;
      case 18:
         ((AppStarter) null).settings = null;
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
         ((BrowserContext) null).sidebarHeight = 0;
         ((BrowserContext) null).defaultFont = 0;
         ((BrowserContext) null).callCount = 0;
         ((BrowserContext) null).historyNodes = null;
         ((BrowserContext) null).version = null;
         ((BrowserContext) null).requests = null;
         ((BrowserContext) null).smsCount = 0;
         ((BrowserContext) null).timer = null;
         ((BrowserContext) null).themeList = null;
         ((BrowserContext) null).languageCode = 0;
         ((BrowserContext) null).screenWidth = 0;
         ((BrowserContext) null).screenHeight = 0;
         ((BrowserContext) null).viewWidth = 0;
         ((BrowserContext) null).viewHeight = 0;
         ((BrowserContext) null).themeColor = 0;
         ((BrowserContext) null).productId = null;
         ((BrowserContext) null).channel = null;
         ((BrowserContext) null).buildSeq = null;
         ((BrowserContext) null).encoding = null;
         ((BrowserContext) null).platform = null;
         ((BrowserContext) null).deviceModel = null;
         ((BrowserContext) null).buildId = null;
         ((BrowserContext) null).countryCode = null;
         ((BrowserContext) null).localeName = null;
         ((BrowserContext) null).savedText = null;
         ((BrowserContext) null).savedValue = null;
         ((BrowserContext) null).savedNote = null;
         ((BrowserContext) null).pendingText = null;
         ((BrowserContext) null).pendingValue = null;
         ((BrowserContext) null).secureSetting = null;
         ((BrowserContext) null).statusBuffer = null;
         ((BrowserContext) null).cache = null;
         return;
      case 24:
         return;
      case 25:
         ((CardStore) null).registry = null;
         return;
      case 26:
         ((Registry) null).instance = null;
         return;
      case 27:
         // WebClient's fields are assigned directly by name, the same static access the null casts
         // make above.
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
         break;
      // As in cinitclones, an unknown index leaves every field untouched.
      default:
         break;
      }
   }

}
