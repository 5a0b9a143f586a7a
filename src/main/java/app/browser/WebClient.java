/*
 * Serves as the MIDlet entry point of a mobile web browser: the platform lifecycle callbacks
 * start, pause, resume and destroy it, and a static initializer fills the English text tables and
 * the per-country search, domain and locale tables as public static arrays. The first startApp
 * builds an AppStarter and later ones resume it. startBrowser creates the BrowserContext engine,
 * applies stored settings through StringUtil, shows a LoadingScreen and opens the start page,
 * falling back to the engine screen on any Throwable. handle chooses the screen to show: its first
 * call opens a DomainPicker, a call after pauseApp restores a screen, and any other call shows the
 * engine. The paused, firstStart and restoring flags are instance state that pauseApp, handle and
 * outside code share, while engine and instance are public statics.
 */
package app.browser;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor publishes the one instance through the static instance field, and the lifecycle
 * methods set the flags that handle reads.
 */
public class WebClient extends MIDlet implements HandlerUIIFace
{
    /**
     * Fetched lazily in startBrowser and then kept, so a later startBrowser call, for example one
     * with fromReboot true, reuses the same Display. handle calls it directly, so it must be set
     * before handle runs.
     */
    public Display display = null;   
    
    /**
     * Set by pauseApp and cleared only on the paused branch of handle, which uses it to pick a
     * restore path instead of the plain engine screen.
     */
    private boolean paused = false;     
    /**
     * True until the first handle call, which opens a DomainPicker and returns without looking at
     * paused.
     */
    private boolean firstStart = true;   
    /**
     * Chooses between the two restore paths in handle while paused. No code in this class sets it.
     */
    public  boolean restoring = false;
    
    /**
     * Written together with browser.secure by the chained assignment in startBrowser.
     */
    public  boolean secureFlag = false; 
    
    
    /**
     * Replaced on every successful startBrowser construction. cinitclone resets it to null, which
     * is why destroyApp and the finally block in startBrowser test it before use.
     */
    public static BrowserContext engine; 
    /**
     * Null until startBrowser passes the profile check, so handle tests it before showing it.
     */
    public LoadingScreen browser = null;
    
    /**
     * Assigned by the constructor. The null assignment in cinitclone runs during static
     * initialization, before any constructor, so it does not clear this value.
     */
    public static WebClient instance;

    /**
     * Every text table from here down is filled by cinitclone. Several hold the same caption at
     * more than one index, so a caption alone does not identify a single slot.
     */
    public static String[] menuText; 
    public static String[] commandLabels;
    public static String[] editLabels;
    public static String[] loadingMessages;
    public static String[] warningMessages;
    public static String[] errorMessages;
    public static String[] preferenceLabels; 
    public static String[] dialogLabels;
    public static String[] bookmarkLabels;
    public static String[] shortcutLabels;
    public static String[] updateLabels;
    public static String[] omaLabels;
    public static String[] fileManagerLabels;
    public static String[] downloadLabels;
    public static String[] themeNames;
    public static String[] statusMessages;
    public static String[] contextMenuLabels;
    public static String[] keyHints;
    public static String[] keyMenuLabels;
    public static String[] bookmarkEditLabels;
    public static String[] pageLinkLabels;
    public static String[] websiteNames;
    public static String[] websiteUrls;
    public static String searchUrlTemplate;
    public static String[] searchUrls;
    public static String[] countryNames;
    public static String[] countryCodes;
    public static String[][] topLevelDomains;
    public static String[] countryPrompt;
    public static short[] languageCodes;
    public static String[] localeNames;
    public static String[] webParts;
    public static int[] favorStyles;
    
    /**
     * Runs once at class load, before the constructor, so the tables exist before any instance
     * method can read them.
     */
    static
    {
        // register this class with the runtime before the tables are filled
        Static.regClass(27);
        cinitclone();
    }
    
	/**
	 * The platform creates the MIDlet through this public no-argument constructor.
	 */
	public WebClient()
	{
		instance = this;
	}
	/**
	 * Built on the first startApp call and reused on every later one.
	 */
	public static AppStarter appStarter;

	
    /**
     * Builds the engine, loads settings, shows the loading screen and opens the start page, in
     * that order. Three exits: a failed profile check destroys the MIDlet, any Throwable shows the
     * engine screen, and success leaves the loading screen current. endStartup runs on all three.
     */
    public final void startBrowser(boolean fromReboot)
    {
        try
        {          
            // getDisplay runs only on the first call; later calls keep the stored Display.
            if (display == null)
                display = Display.getDisplay(this);
            // readSettings below takes this engine, so the context must exist before the settings
            // steps.
            engine = new BrowserContext(this);
            
            // Startup settings, theme and resources load first. Startup mode is then switched off
            // before the stored settings, read through the new engine, are applied.
            StringUtil.loadStartupSettings();
            StringUtil.loadTheme();
            StringUtil.initializeResources();
            StringUtil.setStartupMode(false);
            StringUtil.applySetting(StringUtil.readSettings(engine));
            
            // A negative result ends the MIDlet. The return inside try still runs the finally
            // block, so endStartup is called on this path too.
            if (engine.checkProfile(ThemeStore.screenProfile, 5)<0)
			{
				notifyDestroyed();
				return;
			}
			
			// Built only after the profile check passes, so browser stays null when startup stops
			// there.
			browser=new LoadingScreen(this);

    		// A chained assignment: the result of applying BrowserContext.secureSetting goes into
    		// secureFlag, browser.secure and the local secure all at once. The three values are
    		// always equal right after this line.
    		boolean secure = browser.secure = ( secureFlag  = StringUtil.applySetting(BrowserContext.secureSetting) ) ;  
    		
    		// The loading screen is made current before setState and prepare run.
    		display.setCurrent(browser);
    		
            browser.setState(1); 
            engine.prepare();
				
            // The argument is true when the secure setting applied, when called with fromReboot,
            // or when SyncManager.lastVersion differs from BrowserContext.version. A null
            // lastVersion throws here, and the catch below then shows engine.
            engine.openStartPage(
            		secure ||
            		fromReboot
            		||
            		!SyncManager.lastVersion.equals(BrowserContext.version)

            		);
        }
        catch (Throwable th)
        {
            // Reached on any Throwable from the steps above, including openStartPage; the engine
            // screen is shown in place of the loading screen.
            display.setCurrent(engine);
        }
        finally
        {
            // engine is null here only when no context was ever assigned, for example when the
            // first construction throws. A construction that throws on a later call leaves the
            // previous engine in place, and that engine gets endStartup.
            if (engine != null)
                engine.endStartup();
        }
    }

    
    /**
     * Example with restoring false: after start and pauseApp, the next call shows browser if it
     * was built, otherwise leaves the display alone, and then clears paused; the call after that
     * shows engine.
     */
    public final void handle()
    {

        // This branch returns without clearing paused, so a pause that arrived before the first
        // call is handled on the next one.
        if(firstStart)
        {
    		firstStart = false;
            new DomainPicker(this);
            return;
        }
        
        if(paused)
        {
            if(restoring)
            {
	            	// A browser in mode 1 takes priority over whatever screen is current.
	            	if (browser != null && browser.mode == 1)
		                {
		                		display.setCurrent(browser);
		                }
	            	 	else if( display.getCurrent()!=null &&   !(
    				(display.getCurrent() instanceof LoadingScreen))
    				)
					{
	            			// Re-sets the screen that is already current when it is not a
	            			// LoadingScreen. No current screen, or a LoadingScreen not in mode 1,
	            			// falls through to engine.
	            			display.setCurrent(display.getCurrent());
	                }
	                else
	            {
	            	display.setCurrent(engine);
	            }                
            }
            else
            {
                // Without restoring, only browser is brought back. When it is null the display is
                // left unchanged.
                if(browser != null)
                   {
                	display.setCurrent(browser);
                   }
                }
            // Cleared after either restore path, so without a new pauseApp the next call shows
            // engine.
            paused = false;


        }                
        
        else
        	display.setCurrent(engine);

    }

    /**
     * Only records the pause; the screen choice happens in the next handle call. Nothing is
     * released here.
     */
    public void pauseApp() 
    {
        paused = true;
    }     
    
    /**
     * The unconditional flag is not consulted. engine is shut down whenever it exists, and nothing
     * happens if startBrowser never built one.
     */
    public void destroyApp(boolean unconditional) {
    	if(engine != null) engine.shutdown();       
    }
    
    /**
     * Resets engine and instance to null and assigns new arrays to each table it names. A call
     * after startup therefore drops the static references to the running engine and instance.
     */
    public static void cinitclone()
    {
    engine=null;
    instance=null;
    
        // "Reload", "Forward", "Save As" and "Settings" each appear twice, at different indexes.
        menuText = new String[] {"Open", "Navigation", "Tools", "Phone", "Settings", "Exit", "Start Page", "URL", "Quick Search", "Bookmarks","Search","My Zone","Help", "Reload","Damaged",
            "Forward","Save As","Preferences","Display","Network","Browser","Forward","Back","Window","Switch to Right",
            "Switch to Left","New Window","Close Current",
            "Open in Backgd","No memory space"," Don't move or delete uct files with *.","Add Bookmark","Reload","SMS",
            "Settings","Copy","Selected Text","Selected Link","Current Screen","File Manager","File","Downloads","Save As","Shortcuts","Reset to Default","Clear History","Find in Page",
            "Image View","Whole Page","Save to NetDisk","Dial","Themes","Unknown","Rotate Screen","Check Network","Run in Backgd","Close Others","Save Image","Close","History",
            "Shortcut Menu", "Font Size", "Large", "Medium", "Small", "About", "Auto-Refresh", "Share", 
        
    			"Operation Mode", "Common", "Cursor Mode", 			
    			"Help Contents", "Share by Website","Share by SMS", 
    			"Complaints", "Unstick", "Stick", "Add",
    			"Edit", "Delete", "Free Copy", "Feedback"};
          
        // Index 6 is an empty string, and "Back" and "Select" each occur twice.
        commandLabels = new String[] {"Menu", "Cancel", "Save", "Forward", "Back", "OK", "", "Back", "Switch", "Select", "Select", "Zoom Out", "Capture", "Again", "Start", "Use", "Close", "Next"};
        
        editLabels = new String[] {"OK", "Cancel", "Clear", "Paste", "Input History"};
        
        // Only the first five entries and the last one have text; the slots between them are empty
        // strings.
        loadingMessages = new String[] {"Connecting",
            "Receiving", "Loading Images ", "Opening",
            "Reloading", "","","","","","","","","","Loading"};
        
        // Indexes 1 and 2 hold the same text.
        warningMessages = new String[] {"The website",
                "may charge indiscriminately.", "may charge indiscriminately.", 
                "may exists risk!", ""};
        // The trailing comma after "Search" adds no element, since Java array initializers allow
        // it, so the array has ten entries.
        errorMessages =  new String[] {"Error when Open",
                "Error Code:", "Response Code: ",
                " *Please check your network configuration",
                " *Web site not available or too busy",
                "You can:",
                "Back", 
                "Retry",
                "Check Network", 
                "Search",};  
        
        // "No" occurs twice and two slots are empty strings. The last seven entries are the
        // proxy-setting prompt and example texts.
        preferenceLabels = new String[]{
        		"Font Size", 
        		"Small", 
        		"Medium", 
        		"Large",
        		 "Image Quality", 
                "No Image ", 
                "Micro", 
                "Low", 
                "Normal ", 
                "High",                 
                "Network",
                "Monternet",
                 "Direct to Network",
                 "Cached page", "Page Segmentation","Block Size","Built-in Browser","Resume form break point", 
                 "WAP Pre-load",
                 "WWW Pre-load", 
                 "On", "",
                 "Smooth Scrolling", "Full Screen","Preferences", "Saved",
                 "Twi-request","Save login records","AutoLogin","Browser Type","Browser UA","WAP Access via Server","Browser", "Page Optimized","Contents Folding","No Segmentation", "No", 
                 "UA",
                 "Shadow Connection(Sony-Ericsson untouchscreen phones are strongly recommended to turn it on)","Backlight", "Rotate Setting", "Rotate to Left", "Rotate to Right", "Scrolling bar", "No", "Proxy Server", "Default", "Pop-ups", "Block up", "Allow", 
                 "URL Auto-completion", "PC View", "Sound Clip", "",
                 "Security", "Security notification for URL", "Security notification when download", "Already turn off the download security scanning!",
                 "Record most visited websites", "My Shortcuts",
                 "One row","Two rows", 
                 "Enabled WWW preload!", 
                 "Disabled WWW preload!",
                 "Proxy address:Port",
                 "E.g. 10.0.0.186:8080", 
                 "If you use proxy server to connect network, wrong proxy address will lead to disconnection. Not recommend for beginners. ",
                 "Use proxy to visit domains below ", 
                 "Use \",\" to separate different domains",
                 "E.g. webclient.example, forum.webclient.example", 
                 "If you don't set the domains, the default proxy server will be invalid."};
        
        // The three entries starting with ": " follow the "Install", "Open" and "Save" captions in
        // that order. Several slots near the end are empty strings.
        dialogLabels = new String[] {"Submit", "Reset", "Enter URL", "Search", "Magnification",
                "Please select", "Network Normal", 
                "Network connection failed, please contact local operators to check network configuration.", "You can exit and reinitialize Web Client",
                "Bookmarks", "History", "More", 
                "Reserved Key","Notice:Not enough memory, please clear your phone memory and delete the unwanted files!", "Theme Manager", "Use ",  
                "Theme Download>>", "Exceeds the limit", "Press 'OK' to use built-in browser to download. Notice: Nokia s40v3 need to exit the application and click the link to download.", "Untitled", "Enter keywords", "Traffic Statistics", "The theme is incompatible, please try others",
            	"Phone Number", "SMS contents", "Send", "Tell a friend", "Using now",
            	"Send SMS", "Notice", "Sure to exit Web Client?", "Pixels",  "Tips",      
            	"Copy failed", "Clipboard is empty!", "Clipboard", "OK", "Edit", "Delete", "Delete All", "Back",  
                "Register", "Page Info", "Page URL", "Link URL", "Image URL",  
                "Available Memory", "Physical Memory", "Succeed!", "Sure to proceed?",  
                "Failed! ", "Browse...", "No input record!", "Page URL:", "Image URL:",  
                "Link URL:", "Page Title:", "Image(s):", "Object(s):", "Physical Memory:",
            	"Available Memory:","Upload",  "Download", "Cache",        
                "Input History", "Browsing History", "Traffic Statistics",  
                "COOKIES", "Succeed!","Edit", "Error",      
                "Search Engines", "Maximum windows:",        
                "Click 'OK' to call built-in browser to download and install immediately; Notice that Nokia s40 v3 phones need to exit the application after clicking continued. Click 'Cancel' to resume from break point but cannot install automatically.",
                "Hey! I'm using Web Client, a popular mobile browser, surfing the Internet, reading novels, downloading favorites. It's free & fast! I strongly recommend you to try it! http://wap.webclient.example",
                "Original Image", "Mobile View",
                "Name", "Install", "Open", "Save", "Cancel",
                ": Use built-in browser to download and install the file.", 
                ": Use built-in browser to download and open the file.",
                ": Use Web Client to download and save the file.",
                "Tips:", "Failed to install", 
                "Theme Download", "Preview: view files directly",
                ": Not recommended, only for advanced users.", "(Recommended)", "(Not recommended)",
                "Please enter interval(s)", "Interval must between 10 and 999",
                "Sure to restore Web Client to default settings and clear all the data?",
                "Key 1 to view large image(default)",
                "Copied", "Fail to copy, too much content.", "Fail to paste, too much content.", "", "",
                "Please enter", "Not supported", "Only use SMS function.", 
                "Capture and Upload","Initializing...", "Size:",
                "Capture and Upload", "Initialization failed!", "Processing...",	
                "Fail to activate the camera, recommend you to restart the browser.", "[Tips]",
                "1.The first time you use Capture and Upload functions by Sony Ericsson, you need to restart the browser.",
                "2.When it asks you whether to invoke the camera, please choose yes.",
            	"","Updating data, please wait...","Scan failed!", "Sure to delete all the items?",  
            	"File Upload", "Capture and Upload", "Yes", "No", "Continued", "Stop", "URL:", "Content:", "Flip to select text",
                "Move the cursor to select the start point", "Use Key[1] to manage My Shortcuts", "Long press to activate shortcut menu to manage My Shortcuts.",
                "Exceed maximum upload size"," The website does not support this file type, please try others.",
                "UCWEBjghlfea",
                "Switch to No Image","Switch to Micro Quality","Switch to Low Quality", 
                "Switch to Normal Quality","Switch to High Quality"};
        // "New Bookmark" appears twice, and one entry is the single character "/".
        bookmarkLabels = new String[]{"Bookmarks", "Menu", "Back", "Open", "New", "New Bookmark",  
                "New Folder", "Management", "Edit", "Move Up", "Move Down", "Move to Folder",
            	"Sync Manager",        
            	"Delete", "Delete All", "Export", "Import", "New Bookmark", "Folder", "Title", "URL", "Save",       
                "Edit Bookmark", "Edit Folder", "OK", "Sure to delete the bookmark?",       
                "Catalog", "/", "Sure to delete all bookmarks?", "Please fill out the uncompleted content to continue.", 
                "Bookmarks Sync", "Open in Backgd", "Same bookmark already exists, overwrite it?",        
                "Move to Top","Move to Bottom","Share","Add to My Shortcuts","Already exists","Sure to delete the folder and all the bookmarks in it?"};
        shortcutLabels = new String[] {"Default", "Reserved Key", "This shortcut cannot be changed!", "Saved!"};
        // Index 4 is an empty string.
        updateLabels = new String[] { "Check for Updates", "Details", "The server is busy now, please update later!", 
                "Update package URL(with built-in browser):", "", "Download Address(URL)",
            	"Application Update"};
        // The title and confirmation come first, then the field captions from "Type" to
        // "InstallParam", then one error message.
        omaLabels = new String[] {"OMA Download", "Sure to download by oma?",   
            	"Type", "Name", "Size", "Vendor", "ObjectURI", "InstallNotifyURI",    
            	"NextURI", "InstallParam", "OMA description error, ObjectURI does not exist."};    
        // "Name" and "Save" each occur twice.
        fileManagerLabels = new String[] {"File System", "Back", "Menu", "Open", "Delete", "Copy",        
            	"Paste", "Rename", "Operation", "Details", "Location", "Size",        
            	"Modified Date", "Readable", "Writable", "Hide", "Name", "Succeed, please select a folder to paste.",
            	"Please copy the file first!",
            	"Save","Exit Manager","Select File", "Operation Failed!",        
            	"Download", "Name", "Please enter filename", "Download Path",         
            	"Please select folder", "Save", "*Please check if the filename is too long",
            	"*Please check if the filename contains special characters",
            	"File already exists, please modify the filename!", "Fail to create the file",
            	"Suggest to modify the permissions of the files.",
            	"Try other folders", "*Web Client will change the filename by the limitation of devices.",
            	"Modify '_' into '.' of the file in the download path of memory card or gallery.",
                "Succeed",        
                "Download Succeed",        
                "This file doesn't support resuming from break point. It will restart after you stop, sure to stop?",        
                "Some tasks are in progress, sure to exit?",
                "Image", "Music", "Ringtone", "Photograph", "Video",
                "Undo", "Save Page", "Saved Page",
                "*Tips*",
                "*Some handsets set length limits on filename.",
                "*Some handsets not support Chinese filename.",
                "*Some handsets not support using special characters in filename.",
                "*Please make sure the save path is not the root folder.",
                "Succeed, select Menu>Open>Save Page to open",
                "Sorry, the version is incompatible with the saved page of the old version. "
    		};
        // "Pause" occurs twice and one slot is empty. The trailing comma after "Comment" adds no
        // element.
        downloadLabels = new String[] {"Switch", "Exit Manager",  "Downloads", "Pause", "Resume", "Restart", "Remove",
                "Wait","Pause","Finished","Error","Delete source file","Downloaded Task",
                "Downloading Task","","Details","Download Path",
                "File Size","Completed","Speed","File Manager","Resume from break point","Delete All","Fail to new file","Upload","Not enough disk space","Left","New Task", "Downloading", 
                "Downloaded","Start All","Pause All", "Web Client","Built-in Browser",
                "Download finished! Do you want to install now?",
                "Install the theme",
                "Finish download, you can switch to download manager and install the theme",
                "Finished, do you want to open now?",
                "Open", "Show tips when finish downlaods.","Optimized Tips","Tip Off","Tip On",
                "Comment",};
        // Three entries; the trailing comma adds none.
        themeNames = new String[] {"Themes", "Classic", "Night", };
        // Several slots are empty strings. Three Unicode-escaped captions are followed by three
        // tel: URIs in the same order.
        statusMessages = new String[] {"Init:", " Web Client ", " Loading", 
        		" Dynamic data", " Checking for update", " Updating data", " Loading",
        		" Cancel...", " Testing Network", " Welcome to Web Client ", " Starting: ", 
        		" Complete",
                "Checking device fonts, please wait...",""
                ,""
                ,"", "Connection failed", "Recommend to contact local operators to join a mobile data plan","\u79fb\u52a8\u5361: ", "\u8054\u901a\u5361: ", "\u7535\u4fe1\u5361\uff1a", "tel:10086", "tel:10010", "tel:10000", "Click to call", "Click to enter Start Page" 
                };  
        
        contextMenuLabels = new String[] {"OK", "Open in New",
        		"Symbol/Paste(*)",     
        		"Clear",
        		"Back",
        		"Delete"}; 
        // The hints name keys '0', '9', '7', '*', '1', '3' and '#+2' as plain text only; no key
        // mapping is defined here.
        keyHints = new String[] {"Key '0' to Start Page", "Key '9' to move forward", "Key '7' to go back",
            "Key '*' to Reload",  "Key '1' to New Window", "Key '3' to Switch",
            "Key '#+2' switch to Bookmarks", "Key '1' can New Window",  
            "Key '1' can Add Bookmark"};
        
        // The last entry, "(Press 5)", is a suffix rather than an action name.
        keyMenuLabels = new String[] {"Start Page", "Shortcut Menu", "Up", "Switch Window", "Left/Page Up",
            "OK", "Right/Page Down", "Back", "Down", "Forward",
            "Reload", "Enter URL", "Open in Backgd", "Bookmarks", "Previous Window", "Add Bookmark", "Quick Search", "Close Current Window", "File Manager", "Free Copy", "Top/Bottom",
            "Image Mode", "Full Screen", "Preferences", "Pop-up Menu", "Page Info", "Clear History",
            "Downloads", "Themes", "Auto Rotate", "Save Image", "Pre-load Link",
            "(Press 5)"};
        bookmarkEditLabels = new String[]{"Title:", "URL:", 
                "Select from bookmarks", "Select from history",
                "Already exists", 
                "Title or URL must be non-empty", 
                "Operation failed"}; 
        // The entries form three runs, and each run repeats "[->>]", ">>", "[>>]", ">" and "[>]",
        // so those five markers occur three times. English words appear in several letter cases,
        // such as "Next", "NEXT" and "next".
        pageLinkLabels = new String[] {"\u4e0b\u9875", "[\u4e0b\u9875]", "\u4e0b\u4e00\u9875", "[\u4e0b\u4e00\u9875]", "\u4e0b\u9875|", ">>\u4e0b\u9875", ">>\u4e0b\u9875|", "\u4e0b\u4e00\u5f20", "[\u4e0b\u4e00\u5f20]", "[->>]", ">>", "[>>]", ">", "[>]", "\u4e0b\u7ae0", "[\u4e0b\u7ae0]", "\u4e0b\u4e00\u7ae0", "[\u4e0b\u4e00\u7ae0]", "\u4e0b\u8282", "[\u4e0b\u8282]", "Next", "NEXT", "next", "More", "MORE", "more", "Next>", "NEXT>", "next>", "Next>>", "NEXT>>", "next>>", "Next part", "Next Part", "NEXT PART", "next part", "See more", "See More", "SEE MORE", "see more", "Next page", "Next Page", "NEXT PAGE", "next page", "Next topic", "Next Topic", "NEXT TOPIC", "next topic", "Last", "LAST", "last", "Last topic", "Last Topic", "LAST TOPIC", "last topic",
        		"\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f", "[\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f]", "\u041f\u0435\u0440\u0432\u0430\u044f ", "[\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f]", "\u0415\u0449\u0451|", ">>\u0414\u0430\u043b\u0435\u0435", ">>\u041d\u0430\u0437\u0430\u0434|", "\u041f\u043e\u0445\u043e\u0436\u0438\u0435", "[\u041f\u043e\u0434\u0440\u043e\u0431\u043d\u0435\u0435]", "[->>]", ">>", "[>>]", ">", "[>]", "\u0414\u0440\u0443\u0433\u0438\u0435", "[\u0414\u0420\u0423\u0413\u0418\u0415]", "\u041f\u0440\u0435\u0434.", "[\u041f\u0440\u0435\u0434]", "\u0421\u043b\u0435\u0434.", "[\u0421\u043b\u0435\u0434]", "\u0414\u0430\u043d\u044c\u0448\u0435", "\u0421\u0442\u0440.", "\u041f\u043e\u0441\u043b\u0435\u0434.", "\u041f\u043e\u0441\u043b", "\u0412\u043f\u0435\u0440\u0451\u0434",
        		"Selanjutnya", "Lainnya...", "Lainnya >", "Ti\u1ebfp theo", "[Trang sau]", "Trang ti\u1ebfp theo", "[Trang k\u1ebf]", "Ch\u01b0\u01a1ng ti\u1ebfp|", ">>Ch\u01b0\u01a1ng sau", ">>Ch\u01b0\u01a1ng k\u1ebf|", "\u0110o\u1ea1n ti\u1ebfp", "[\u0110o\u1ea1n sau]", "[->>]", ">>", "[>>]", ">", "[>]", "\u0110o\u1ea1n k\u1ebf", "[Nhi\u1ec1u h\u01a1n]", "Ti\u1ebfp theo>", "[Ti\u1ebfp theo>>]", "Ph\u1ea7n ti\u1ebfp theo", "[Ph\u1ea7n sau]"};
        // Index-paired with websiteUrls. Both arrays hold two entries, and their trailing commas
        // add none.
        websiteNames = new String[] { "Official Website", "Official Forum",
        		};
        websiteUrls = new String[] {"wap.webclient.example", "http://forum.webclient.example",
        		};
     
        // Same text as the US and Others entries of searchUrls. The q parameter holds a literal %s
        // marker.
        searchUrlTemplate = "http://mw.webclient.example/s?e=g_en&q=%s";
        // searchUrls, countryNames, countryCodes, topLevelDomains, languageCodes and localeNames
        // each have four entries in the country order India, Indonesia, US, Others, so one index
        // picks matching entries across all six.
        searchUrls = new String[] { 

            		// India
            	    "http://mw.webclient.example/s?e=g_in&q=%s",  
            		 // Indonesia  
            	     "http://mw.webclient.example/s?e=g_id&q=%s",
            	     
            	     // US
            	     "http://mw.webclient.example/s?e=g_en&q=%s",
            	     // Others
            	     "http://mw.webclient.example/s?e=g_en&q=%s"
           		};

        // In every paired table, the Others slot holds the same entry as the U.S slot.
        countryNames= new String[] { "India","Indonesia","U.S","Others" };
		countryCodes= new String[] { "351","350","352","352" };
        
        // Rows differ in length: six for India and Indonesia, five for US and Others. Any loop
        // over a row needs that row's own length.
        topLevelDomains= new String[][] { 

        				 // India
        	{"com", "net", "org", "mobi", "in", "co.in"},        			 
     
        				 // Indonesia
            {"com", "net",  "org", "mobi", "id", "co.id"},     
       
        				 // US
            {"com", "us", "net", "org", "mobi"},  
        				 // Others
            {"com", "us", "net", "org", "mobi"}  
            };
        // A one-element array.
        countryPrompt = new String[]{"Please select country:"};
		// Hex short values, one per country slot; the last two are equal.
		languageCodes = new short[] { 0x4009, 0x3809, 0x0409, 0x0409 };
		localeNames = new String[] { "en-in","en-id","en-us","en-us" };
    }
	
	/**
	 * MIDP calls startApp at launch and again on each resume after pauseApp. The first call builds
	 * the AppStarter and each later one calls its resume. paused is not cleared here; only handle
	 * clears it.
	 */
	public void startApp()
	{
		if(appStarter == null)
			appStarter = new AppStarter(this);
		else
			appStarter.resume();
	}
}
