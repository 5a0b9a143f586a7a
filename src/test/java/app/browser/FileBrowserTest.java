/*
 * Drives the browser's file manager and its folder and file pickers by simulated key presses over
 * a scratch folder c/fbt that each test rebuilds in the emulator's file system. The helpers read
 * the state back from the current PageBuilder, where each listing row is an Object[] in forms
 * whose first element is its label, and from private fields read by reflection. Every wait polls
 * 100 times at 50 ms, so a test gives up after about five seconds. Tests first open the manager
 * from the browser menu and walk from the root list into c/fbt.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Drives the file manager and the pickers over a folder c/fbt of the emulator's file system. */
public class FileBrowserTest {
    /**
     * Key codes passed to keyPressed and keyReleased, all negative like the emulator's soft and
     * navigation keys.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    private WebClient client;
    private BrowserContext engine;
    private File dir;

    @Before
    public void start() throws Exception {
        // c/fbt holds the folder sub (empty) and the files a.txt (5 bytes), big.txt, pic.png and page.html.
        dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/fbt");
        // Removing the folder and everything in it first means files renamed, pasted or deleted by
        // an earlier test cannot change this test's listing.
        delete(dir);
        new File(dir, "sub").mkdirs();
        write("a.txt", "hello");
        write("big.txt", "more than ten bytes");
        write("pic.png", "png");
        write("page.html", "<html><head><title>Local</title></head><body>here</body></html>");
        Navigator.cinitclone();
        engine = HttpConnectionTest.startBrowser();
        // The running MIDlet is the WebClient whose display shows the rename TextBox.
        client = (WebClient) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Depth-first: children are removed before their folder, because File.delete fails on a folder
     * that is not empty; listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++)
            delete(in[i]);
        f.delete();
    }

    private void write(String name, String text) throws Exception {
        OutputStream out = new FileOutputStream(new File(dir, name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * A press without its release would leave the key held for the engine, so each step sends
     * both.
     */
    private void key(int code) {
        engine.keyPressed(code);
        engine.keyReleased(code);
    }

    /** Left soft key, then Down to the item with the label and select: the manager's menu, else the screen's. */
    private void choose(String label) throws Exception {
        key(LEFT_SOFT);
        Screen s = engine.currentScreen();
        // The overlay menu is used only when open (openState 1); otherwise the screen's own menu
        // that the soft key opened.
        Menu m = s.overlay != null && s.overlay.openState == 1 ? s.overlay : s.menu;
        // root is private, so reflection reads the menu's top node to count how far down the label
        // sits.
        Field root = Menu.class.getDeclaredField("root");
        root.setAccessible(true);
        Object[] items = ((Node) root.get(m)).children;
        // The number of Down presses equals the label's index among the root's children; a label
        // that is absent runs past the array and throws.
        for (int i = 0; !label.equals(((Node) items[i]).label); i++)
            key(DOWN);
        key(FIRE);
    }

    private String labels() {
        PageBuilder p = engine.getContent();
        Vector v = new Vector();
        // Only while the page is the listing (url "ext:fls") are rows collected; other pages give
        // "[]", so a wait keeps polling until the listing returns.
        for (int i = 0; p != null && "ext:fls".equals(p.url) && i < p.forms.size(); i++)
            if (p.forms.elementAt(i) instanceof Object[])
                v.addElement(((Object[]) p.forms.elementAt(i))[0]);
        return v.toString();
    }

    /** Waits until the listing shows these rows. */
    private void shows(String... rows) throws InterruptedException {
        String want = Arrays.asList(rows).toString();
        // Polls up to 100 times at 50 ms, as the listing is rebuilt after the key press returns.
        for (int i = 0; i < 100 && !want.equals(labels()); i++)
            Thread.sleep(50);
        assertEquals(want, labels());
    }

    private String focused() {
        PageBuilder p = engine.getContent();
        byte[] r = PageBuilder.nodeBytes(p.currentNode, p.currentIndex);
        // The focused record points through Screen.marker to its row in forms; focus on anything
        // other than a row with that type byte gives null.
        return r == null || r[0] != 57 ? null : (String) ((Object[]) p.forms.elementAt(Chunk.findValue(r, Screen.marker, 0)))[0];
    }

    /** Moves the focus down to the row, from the top when it is above. */
    private void to(String row) {
        // Up stops on the target, on the ".." row at the top, or where nothing is focused, so a
        // row above the focus is reached by going back to the top.
        for (int i = 0; i < 10 && focused() != null && !"..".equals(focused()) && !row.equals(focused()); i++)
            key(UP);
        // Then at most ten Down presses look for the row; the assert reports the row reached if it
        // is not found.
        for (int i = 0; i < 10 && !row.equals(focused()); i++)
            key(DOWN);
        assertEquals(row, focused());
    }

    /** From the roots into c/fbt. */
    private void intoTheFolder() throws InterruptedException {
        for (int i = 0; i < 100 && !labels().contains("c"); i++)
            Thread.sleep(50);
        to("c");
        key(FIRE);
        for (int i = 0; i < 100 && !labels().contains("fbt"); i++)
            Thread.sleep(50);
        to("fbt");
        key(FIRE);
        inFolder();
    }

    /** Waits until c/fbt is listed: the folder first, then the files. */
    private void inFolder() throws InterruptedException {
        // Folders are listed before files, so once ".." and sub lead the list, the files follow
        // and a.txt must be present.
        for (int i = 0; i < 100 && !labels().startsWith("[.., sub, "); i++)
            Thread.sleep(50);
        assertTrue(labels(), labels().startsWith("[.., sub, ") && labels().contains("a.txt"));
    }

    private void openManager() throws Exception {
        // Entry 39 of the browser menu opens the manager at the root list.
        choose(WebClient.menuText[39]);
        intoTheFolder();
    }

    private Object notice() throws Exception {
        // The private notice field holds the text the engine last showed as a message.
        Field f = BrowserContext.class.getDeclaredField("notice");
        f.setAccessible(true);
        return f.get(engine);
    }

    private void waitFor(File f, boolean exists) throws InterruptedException {
        for (int i = 0; i < 100 && f.exists() != exists; i++)
            Thread.sleep(50);
        assertEquals(f.getName(), exists, f.exists());
    }

    /** The text of the page, its rows run together. */
    private static String text(Object node) {
        // Only type-1 records carry text: from byte 35 each two bytes form one big-endian char,
        // e.g. 0x00 0x68 gives 'h'. A Chunk concatenates its items in order.
        if (node instanceof byte[]) {
            byte[] r = (byte[]) node;
            String s = "";
            for (int i = 35; r[0] == 1 && i + 1 < r.length; i += 2)
                s += (char) ((r[i] & 0xFF) << 8 | r[i + 1] & 0xFF);
            return s;
        }
        String s = "";
        for (int i = 0; i < ((Chunk) node).count; i++)
            s += text(((Chunk) node).items[i]);
        return s;
    }

    private PageBuilder page(String title) throws InterruptedException {
        // Waits for the title and for the engine to be idle, so the page is read after loading
        // finishes.
        for (int i = 0; i < 100 && !(title.equals(engine.getContent().getTitle()) && !engine.isBusy()); i++)
            Thread.sleep(50);
        assertEquals(title, engine.getContent().getTitle());
        return engine.getContent();
    }

    @Test
    public void theListingPutsFoldersFirstAndSelectAndBackEnterAndLeave() throws Exception {
        openManager();
        to("sub");
        key(FIRE);
        // sub is empty, so its listing holds only "..".
        shows("..");
        // Select on ".." goes up; the right soft key below does the same.
        key(FIRE);
        inFolder();
        to("sub");
        key(FIRE);
        shows("..");
        key(RIGHT_SOFT);
        inFolder();
    }

    @Test
    public void selectOnAFileOpensItInTheBrowser() throws Exception {
        openManager();
        to("page.html");
        key(FIRE);
        assertEquals("here", text(page("Local").treeCursor));
        // Opening a file records its folder in Navigator.recentPath.
        assertEquals("/c/fbt/", Navigator.recentPath);
    }

    @Test
    public void copyThenPasteWritesTheFileIntoAnotherFolder() throws Exception {
        openManager();
        choose(WebClient.fileManagerLabels[6]);
        // Entry 6 chosen before anything was copied only sets notice to label 18.
        assertEquals(WebClient.fileManagerLabels[18], notice());
        to("a.txt");
        // Entry 5 on a.txt, then entry 6 inside sub, puts a copy of a.txt there.
        choose(WebClient.fileManagerLabels[5]);
        to("sub");
        key(FIRE);
        shows("..");
        choose(WebClient.fileManagerLabels[6]);
        shows("..", "a.txt");
        DataInputStream in = new DataInputStream(new java.io.FileInputStream(new File(dir, "sub/a.txt")));
        assertEquals("hello", in.readLine());
        in.close();
    }

    @Test
    public void renameTakesTheNewNameFromItsForm() throws Exception {
        openManager();
        to("a.txt");
        choose(WebClient.fileManagerLabels[7]);
        // Entry 7 leaves the listing for the rename form page.
        assertEquals("ext:fls-rename", engine.getContent().url);
        key(FIRE);
        // Select on the name field opens a TextBox, shown asynchronously, prefilled with the
        // current name.
        for (int i = 0; i < 100 && !(client.display.getCurrent() instanceof TextBox); i++)
            Thread.sleep(50);
        TextBox box = (TextBox) client.display.getCurrent();
        assertEquals("a.txt", box.getString());
        box.setString("b.txt");
        // The TextBox command labelled by entry 5 hands the new text back to the form, and the
        // left soft key then submits it.
        engine.commandAction(WebClientTest.command(box, WebClient.commandLabels[5]), box);
        key(LEFT_SOFT);
        waitFor(new File(dir, "b.txt"), true);
        assertFalse(new File(dir, "a.txt").exists());
    }

    @Test
    public void detailsShowNameLocationSizeDateAndAttributes() throws Exception {
        openManager();
        to("a.txt");
        choose(WebClient.fileManagerLabels[9]);
        // The details page runs label and value pairs together; the date uses
        // StringUtil.formatValue with -1 on the file's own timestamp, so the expectation follows
        // the real file.
        assertEquals("Name:a.txtLocation:/c/fbt/Size:5BModified Date:"
                + StringUtil.formatValue(-1, new File(dir, "a.txt").lastModified()) + "Readable:YesWritable:YesHide:No",
                text(engine.getContent().treeCursor));
        // Leaving the details returns to the listing with the same row focused.
        key(RIGHT_SOFT);
        assertEquals("a.txt", focused());
    }

    @Test
    public void deleteAsksFirstAndTheClearKeyAsksAfterClosingTheManager() throws Exception {
        openManager();
        to("a.txt");
        choose(WebClient.fileManagerLabels[4]);
        // Entry 4 only opens a menu that asks first; the file stays until Select confirms.
        assertEquals(1, engine.currentScreen().menu.openState);
        assertTrue(new File(dir, "a.txt").exists());
        key(FIRE);
        waitFor(new File(dir, "a.txt"), false);
        shows("..", "sub", "big.txt", "pic.png", "page.html");
        to("sub");
        // The clear key on a row closes the manager (handler null) and still asks, so Select then
        // removes sub.
        key(CLEAR);
        assertNull(engine.currentScreen().handler);
        key(FIRE);
        waitFor(new File(dir, "sub"), false);
    }

    @Test
    public void exitRemembersTheLastFolder() throws Exception {
        openManager();
        choose(WebClient.fileManagerLabels[20]);
        assertNull(engine.currentScreen().handler);
        // Entry 20 closes the manager and keeps the folder, so opening it again lands directly in
        // c/fbt.
        assertEquals("/c/fbt/", FileBrowser.lastPath);
        choose(WebClient.menuText[39]);
        inFolder();
    }

    /** The window shows c/fbt/form.html with the control, focused. */
    private PageBuilder form(String control) throws Exception {
        // The control string is "action|markup": e.g. "x|<input ...>" posts to x with that input,
        // followed by a Send button in a multipart form.
        write("form.html", "<html><head><title>Form</title></head><body><form action=\"" + control.substring(0, control.indexOf('|'))
                + "\" method=\"post\" enctype=\"multipart/form-data\">" + control.substring(control.indexOf('|') + 1)
                + "<input type=\"submit\" value=\"Send\"></form></body></html>");
        engine.openUrl("file:///c/fbt/form.html", 0, 0, null);
        PageBuilder p = page("Form");
        // One Down moves focus from the top of the page to the control.
        key(DOWN);
        return p;
    }

    @Test
    public void theFolderPickerWritesTheFolderIntoTheScreenItWasOpenedFrom() throws Exception {
        PageBuilder p = form("x|<input type=\"text\" name=\"path\">");
        // Opened as the browser opens its list screens, over the window.
        Screen s = new Screen(engine, (byte) 1);
        s.parent = engine.currentScreen();
        engine.pushScreen(s);
        new FileBrowser(engine, s, 1, 0).reload(null);
        intoTheFolder();
        choose(WebClient.fileManagerLabels[19]);
        // collectFields()[1] holds the values in field order; index 0 is the text field named
        // path.
        assertEquals("/c/fbt/", p.collectFields()[1][0]);
        assertEquals("/c/fbt/", Navigator.rootPath);
    }

    /**
     * Select on a focused file control opens the picker at the root list.
     */
    private void pick(String file) throws Exception {
        key(FIRE);
        intoTheFolder();
        to(file);
        key(FIRE);
    }

    @Test
    public void theFilePickerChecksSizeAndTypeAndUndoClearsTheField() throws Exception {
        PageBuilder p = form("x|<input type=\"file\" name=\"doc\" maxlength=\"10\" file_type=\"txt\">");
        pick("big.txt");
        // big.txt is over the 10-byte maxlength, so the notice names the limit "10B" and nothing
        // is written.
        assertEquals(StringUtil.label(WebClient.dialogLabels[130], "10B"), notice());
        pick("pic.png");
        // pic.png fails the txt type rule; the root path stays "/" after a rejected pick.
        assertEquals(WebClient.dialogLabels[131], notice());
        assertEquals("/", Navigator.rootPath);
        pick("a.txt");
        assertEquals("/c/fbt/a.txt", p.collectFields()[1][0]);
        // Opening the picker again starts in c/fbt, since the accepted pick remembered that
        // folder.
        key(FIRE);
        inFolder();
        // Entry 46 empties the field and closes the picker.
        choose(WebClient.fileManagerLabels[46]);
        assertEquals("", p.collectFields()[1][0]);
        assertNull(engine.currentScreen().handler);
    }

    @Test
    public void submittingTheFormUploadsTheChosenFile() throws Exception {
        // Backlog of one on loopback; the five-second timeout makes accept fail instead of hanging
        // when no request comes.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        form("http://127.0.0.1:" + server.getLocalPort() + "/up|<input type=\"file\" name=\"doc\">");
        pick("a.txt");
        // Down moves from the file control to Send, and Select posts the form.
        key(DOWN);
        key(FIRE);
        Socket s = server.accept();
        DataInputStream in = new DataInputStream(s.getInputStream());
        String head = "";
        // The request head is read byte by byte up to the blank line, so the body stays in the
        // stream.
        while (!head.endsWith("\r\n\r\n"))
            head += (char) in.read();
        int i = head.toLowerCase().indexOf("content-length:");
        // Offset 15 is the length of "content-length:", so the digits up to the CR give the body
        // size.
        byte[] body = new byte[Integer.parseInt(head.substring(i + 15, head.indexOf('\r', i)).trim())];
        in.readFully(body);
        // Answering with a page titled Got lets the load finish before page waits for it.
        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><head><title>Got</title></head></html>".getBytes());
        s.close();
        server.close();
        // The browser uses its own fixed multipart boundary, so the body can be compared byte for
        // byte.
        assertTrue(head, head.startsWith("POST /up ") && head.indexOf("multipart/form-data; boundary=FlPm4LpSXsE") > 0);
        assertEquals("--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nhello\r\n--FlPm4LpSXsE--\r\n", new String(body, "UTF-8"));
        page("Got");
    }
}
