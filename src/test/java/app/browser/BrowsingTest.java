/*
 * Serves pages from a small HTTP server on a loopback port in a background thread, starts the
 * browser MIDlet headless, and loads pages through engine.openUrl or with keys and menu choices.
 * The server records each request as "METHOD path\nbody" in requests, so tests can check by
 * arrival index exactly what the browser sent. page(), shown() and request() poll about five
 * seconds for results that come from other threads. Other helpers paint the canvas to count
 * pixels, build PNGs, read form values as a query, and find which CacheFetcher method a TaskThread
 * is in. stop() closes the server, which ends its accept loop.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Browses pages that the test serves on 127.0.0.1, driving the browser with keys and commands as the host does. */
public class BrowsingTest {
    // Raw key codes of the emulated device: they translate to the logical 1, 6, 8, -6 and -7.
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

    private WebClient client;
    BrowserContext engine;
    private ServerSocket server;
    String base;
    /**
     * pages maps a path without its query to HTML text or PNG bytes; Hashtable and Vector are
     * synchronized, which suits the server thread and the test thread sharing them.
     */
    final Hashtable pages = new Hashtable();
    final Vector requests = new Vector();

    @Before
    public void start() throws Exception {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        // base ends with "/", so tests append relative paths such as "keys.html".
        base = "http://127.0.0.1:" + server.getLocalPort() + "/";
        new Thread() {
            public void run() {
                try {
                    // Any exception, including the one accept throws when stop() closes the
                    // socket, ends this loop.
                    while (true)
                        serve(server.accept());
                } catch (Exception e) {
                }
            }
        }.start();
        KeyBindingTest.reset();
        Headless.main(new String[] { "--appclassloader", "system", "app.browser.WebClient" });
        client = (WebClient) MIDletBridge.getCurrentMIDlet();
        DomainPicker picker = (DomainPicker) shown(DomainPicker.class);
        picker.commandAction(WebClientTest.command(picker, "Select"), picker);
        engine = (BrowserContext) shown(BrowserContext.class);
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    // One request a connection, "METHOD path\nbody" recorded; the page put under the path without
    // its query is sent (a byte[] as a PNG), else 404.
    private void serve(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        String h = "";
        // The header is read one byte at a time up to the blank line, so no byte of the body is
        // consumed early.
        while (!h.endsWith("\r\n\r\n"))
            h += (char) in.read();
        String[] line = h.substring(0, h.indexOf('\r')).split(" ");
        int i = h.toLowerCase().indexOf("content-length:");
        // 15 is the length of "content-length:", so the number starts right after the colon; the
        // search runs on the lower-cased header, so any case matches, and with no such header the
        // body is empty.
        byte[] body = new byte[i < 0 ? 0 : Integer.parseInt(h.substring(i + 15, h.indexOf('\r', i)).trim())];
        // read may return fewer bytes than asked for, so it repeats until the body is full.
        for (int n = 0; n < body.length;)
            n += in.read(body, n, body.length - n);
        requests.addElement(line[0] + " " + line[1] + "\n" + new String(body, "UTF-8"));
        // The query is cut off, so "/dir/next.html?x=1" looks up "/dir/next.html"; an unknown path
        // gives null, which is answered as 404 with the text "null".
        Object page = pages.get(line[1].split("\\?")[0]);
        byte[] out = page instanceof byte[] ? (byte[]) page : String.valueOf(page).getBytes("UTF-8");
        OutputStream o = s.getOutputStream();
        // byte[] pages go as image/png, paths holding ".wml" after their first character as WML,
        // and the rest as UTF-8 HTML; Connection: close keeps it to one request a connection.
        o.write(("HTTP/1.1 " + (page == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: "
                + (page instanceof byte[] ? "image/png" : line[1].indexOf(".wml") > 0 ? "text/vnd.wap.wml" : "text/html; charset=utf-8") + "\r\nContent-Length: " + out.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        o.write(out);
        s.close();
    }

    Displayable shown(Class type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(client.display.getCurrent()); i++)
            Thread.sleep(50);
        // The type's name is the message, so a timeout says which screen never came.
        assertTrue(type.getName(), type.isInstance(client.display.getCurrent()));
        return client.display.getCurrent();
    }

    /** Waits until the window shows a loaded page with the title. */
    PageBuilder page(String title) throws InterruptedException {
        // Waiting for !isBusy as well keeps a test from acting on a page whose title is known but
        // which is still loading.
        for (int i = 0; i < 100 && !(engine.getContent() != null && title.equals(engine.getContent().getTitle()) && !engine.isBusy()); i++)
            Thread.sleep(50);
        assertEquals(title, engine.getContent().getTitle());
        return engine.getContent();
    }

    private PageBuilder open(String path, String html) throws InterruptedException {
        pages.put("/" + path, html);
        engine.openUrl(base + path, 0, 0, null);
        // The title is cut from between the first <title> and </title>, so any html given here
        // must contain both.
        return page(html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")));
    }

    void key(int code) {
        engine.keyPressed(code);
        engine.keyReleased(code);
    }

    private String request(int i) throws InterruptedException {
        // Waits until request i has arrived, i counting from 0 in arrival order; after a timeout,
        // elementAt throws.
        for (int n = 0; n < 100 && requests.size() <= i; n++)
            Thread.sleep(50);
        return (String) requests.elementAt(i);
    }

    /** Runs the main-menu entry with the label as the user does: left soft key, Down to it, select. */
    private void menu(String label) throws Exception {
        key(LEFT_SOFT);
        Menu m = engine.currentScreen().menu;
        // Only the root level's items are searched, so this reaches top-level entries only; Down
        // is pressed once per index, from the first item.
        Field root = Menu.class.getDeclaredField("root");
        root.setAccessible(true);
        Object[] items = ((Node) root.get(m)).children;
        int i = 0;
        while (!label.equals(((Node) items[i]).label))
            i++;
        while (i-- > 0)
            key(DOWN);
        key(FIRE);
    }

    /** The canvas as the host paints it. */
    private int[] screen() {
        Image im = Image.createImage(engine.getWidth(), engine.getHeight());
        engine.paint(im.getGraphics());
        int[] rgb = new int[im.getWidth() * im.getHeight()];
        // getRGB fills ARGB ints, row by row, for the whole canvas.
        im.getRGB(rgb, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
        return rgb;
    }

    private static int count(int[] rgb, int color) {
        int n = 0;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) == color)
                n++;
        return n;
    }

    /** A PNG of w x h pixels of one colour. */
    private static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++)
            b.setRGB(i % w, i / w, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(b, "png", out);
        return out.toByteArray();
    }

    /** The values the page's forms would send, as a query. */
    static String fields(PageBuilder p) {
        // f[0] holds the names and f[1] the values, joined unescaped as "name=value" pairs with
        // '&', e.g. "t=bob&p=pw".
        String[][] f = p.collectFields();
        String q = "";
        for (int i = 0; i < f[0].length; i++)
            q += (i > 0 ? "&" : "") + f[0][i] + "=" + f[1][i];
        return q;
    }

    /** Select on the focused control, then waits for the edit it opens or makes. */
    private void fire(PageBuilder p, String changed) throws InterruptedException {
        String before = fields(p);
        key(FIRE);
        // With a non-empty changed, the loop waits while the fields still equal their state before
        // Fire; with "", it stops at once unless they differ, and the assertion compares "" with
        // "".
        for (int i = 0; i < 100 && fields(p).equals(before) == changed.length() > 0; i++)
            Thread.sleep(50);
        assertEquals(changed, changed.length() > 0 ? fields(p) : "");
    }

    void type(String text) throws Exception {
        TextBox box = (TextBox) shown(TextBox.class);
        box.setString(text);
        // The box is confirmed with its command labelled commandLabels[5], which hands the text to
        // the engine.
        engine.commandAction(WebClientTest.command(box, WebClient.commandLabels[5]), box);
    }

    @Test
    public void keysMoveTheFocusAlongTheLinksAndScrollWhereThereIsNoneNear() throws Exception {
        String lines = "";
        // Forty lines push the "end" link well below the first screen.
        for (int i = 0; i < 40; i++)
            lines += "line " + i + "<br>";
        PageBuilder p = open("keys.html", "<html><head><title>Keys</title></head><body>Top <a href=\"one.html\">one</a> "
                + "<a href=\"two.html\"><b>two</b> parts</a><br>" + lines + "<a href=\"end.html\">end</a></body></html>");
        int[] plain = screen();
        // KEY_NUM8 puts the focus on the first link; getSelection gives the link's address
        // resolved against base.
        key(Canvas.KEY_NUM8);
        assertEquals(base + "one.html", p.getSelection());
        int[] framed = screen();
        // Comparing whole painted frames shows that a focus frame was drawn.
        assertFalse("focus frame drawn", Arrays.equals(plain, framed));
        key(DOWN);
        assertEquals(base + "two.html", p.getSelection());
        assertFalse("the frame moved", Arrays.equals(framed, screen()));
        // "end" is far below: Down scrolls first, the focus stays until it comes near.
        key(DOWN);
        assertEquals(base + "two.html", p.getSelection());
        assertTrue(p.scrollY > 0);
        for (int i = 0; i < 10 && !(base + "end.html").equals(p.getSelection()); i++)
            key(DOWN);
        assertEquals(base + "end.html", p.getSelection());
        key(Canvas.KEY_NUM2);
        // KEY_NUM2 leaves the focus on "end" here.
        assertEquals(base + "end.html", p.getSelection());
        for (int i = 0; i < 10 && !(base + "two.html").equals(p.getSelection()); i++)
            key(UP);
        // Up stops on "two" in the loop; one press more reaches "one".
        key(UP);
        assertEquals(base + "one.html", p.getSelection());
    }

    @Test
    public void selectFollowsTheFocusedLinkResolvedAgainstThePageBase() throws Exception {
        pages.put("/dir/next.html", "<html><head><title>Next</title></head><body>n</body></html>");
        // Opening "dir/" makes the page's base a directory, so the relative href resolves to
        // /dir/next.html with its query kept.
        open("dir/", "<html><head><title>Dir</title></head><body><a href=\"next.html?x=1\">next</a></body></html>");
        key(DOWN);
        key(FIRE);
        page("Next");
        // Request 0 was the directory page, so request 1 is the followed link.
        assertEquals("GET /dir/next.html?x=1\n", request(1));
    }

    @Test
    public void theMenuOpensAnAddressAndBackForwardAndReloadWalkTheWindowsHistory() throws Exception {
        open("a.html", "<html><head><title>A</title></head><body>a</body></html>");
        pages.put("/b.html", "<html><head><title>B</title></head><body>b</body></html>");
        menu(WebClient.menuText[7]);
        // menuText[7] opens the address box, where the full address of B is typed.
        type(base + "b.html");
        PageBuilder b = page("B");
        menu(WebClient.menuText[22]);
        page("A");
        menu(WebClient.menuText[21]);
        // Forward gives back the very same page object; requests 0 and 1 are A and B, so the
        // reload's GET at index 2 shows that Back and Forward sent nothing.
        assertSame(b, page("B"));
        menu(WebClient.menuText[13]);
        assertEquals("GET /b.html\n", request(2));
        // A reload builds a new page object.
        assertNotSame(b, page("B"));
        // The right soft key is Back: the reloaded page took the old one's place.
        assertEquals(WebClient.commandLabels[7], engine.currentScreen().getRightAction().getLabel());
        key(-7);
        page("A");
    }

    @Test
    public void imagesArePaintedWhenTheLoaderHasThem() throws Exception {
        // 20 x 20 red pixels, 400 in all, the count checked once the image is in the cache.
        pages.put("/red.png", png(20, 20, 0xFF0000));
        open("img.html", "<html><head><title>Img</title></head><body><img src=\"red.png\" alt=\"picture\"></body></html>");
        // The test waits for the image to reach the cache before painting.
        for (int i = 0; i < 100 && BrowserContext.getCache(base + "red.png") == null; i++)
            Thread.sleep(50);
        // Whole: the page is laid out again for the image's own size.
        assertEquals(400, count(screen(), 0xFF0000));
        // The image is focusable in its own "img" link, which is no address to open.
        key(DOWN);
        assertNull(engine.getContent().getSelection());
    }

    @Test
    public void formControlsAreEditedAndSubmittedWithPostAndGet() throws Exception {
        pages.put("/post", "<html><head><title>Posted</title></head><body>ok</body></html>");
        pages.put("/find", "<html><head><title>Found</title></head><body>ok</body></html>");
        PageBuilder p = open("form.html", "<html><head><title>Form</title></head><body><form action=\"post\" method=\"post\">"
                + "<input type=\"text\" name=\"t\" value=\"a\"><input type=\"password\" name=\"p\">"
                + "<input type=\"checkbox\" name=\"c\" value=\"1\" checked><input type=\"radio\" name=\"r\" value=\"x\" checked>"
                + "<input type=\"radio\" name=\"r\" value=\"y\"><select name=\"s\"><option value=\"1\">One</option>"
                + "<option value=\"2\">Two</option></select><textarea name=\"ta\">old</textarea>"
                + "<input type=\"hidden\" name=\"h\" value=\"hid\"><input type=\"submit\" name=\"go\" value=\"Send\"></form>"
                + "<form action=\"find\"><input type=\"hidden\" name=\"q\" value=\"w x\"><input type=\"submit\" value=\"Find\"></form></body></html>");
        key(DOWN);
        // Down focuses the text field t, and Fire opens its edit box.
        key(FIRE);
        type("bob");
        key(DOWN);
        key(FIRE);
        // The password field's box carries the PASSWORD constraint.
        assertEquals(TextField.PASSWORD, ((TextBox) shown(TextBox.class)).getConstraints() & TextField.PASSWORD);
        type("pw");
        key(DOWN);
        // Fire on the checked checkbox clears it, so c leaves the query; the field values of the
        // second form (q) also appear, since fields() covers every form on the page.
        fire(p, "t=bob&p=pw&r=x&s=1&ta=old&h=hid&q=w x");
        key(DOWN);
        key(DOWN);
        // Two Down presses reach radio y, and Fire moves the choice from x to y.
        fire(p, "t=bob&p=pw&r=y&s=1&ta=old&h=hid&q=w x");
        key(DOWN);
        key(FIRE);
        // Fire on the select opens a menu of its options; Down and Fire then pick Two, so s
        // becomes 2.
        for (int i = 0; i < 100 && engine.currentScreen().menu == null; i++)
            Thread.sleep(50);
        key(DOWN);
        key(FIRE);
        assertEquals("t=bob&p=pw&r=y&s=2&ta=old&h=hid&q=w x", fields(p));
        key(DOWN);
        key(FIRE);
        // The newline typed here is sent as %0A in the posted body.
        type("two\nlines");
        key(DOWN);
        key(FIRE);
        page("Posted");
        // Only the pressed submit's name and value (go=Send) join the body, and the second form's
        // q is not sent with it.
        assertEquals("POST /post\nt=bob&p=pw&r=y&s=2&ta=two%0Alines&h=hid&go=Send", request(1));
        key(-7);
        page("Form");
        key(DOWN);
        // Back restores the form page; Down and Fire then submit the second form.
        key(FIRE);
        page("Found");
        // A GET query encodes the space in "w x" as '+'.
        assertEquals("GET /find?q=w+x\n", request(2));
    }

    @Test
    public void anUnreachableHostAndAnHttpErrorShowTheirMessages() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        // The port is bound and closed again, so nothing listens on it when the browser connects.
        closed.close();
        engine.openUrl(url, 0, 0, null);
        String text = ((Alert) shown(Alert.class)).getString();
        assertTrue(text, text.startsWith(WebClient.errorMessages[0]) && text.indexOf(url) > 0 && text.endsWith(WebClient.errorMessages[3]));
        // The window stays on the page it had.
        assertEquals(WebClient.menuText[6], engine.getContent().getTitle());
        // The display goes back to the engine, and the test waits for it, so the wait for the next
        // alert starts from the canvas.
        client.display.setCurrent(engine);
        for (int i = 0; i < 100 && client.display.getCurrent() != engine; i++)
            Thread.sleep(50);
        engine.openUrl(base + "gone.html", 0, 0, null);
        for (int i = 0; i < 100 && client.display.getCurrent() == engine; i++)
            Thread.sleep(50);
        text = ((Alert) shown(Alert.class)).getString();
        // The missing page is answered with 404, whose code is part of the alert text.
        assertTrue(text, text.indexOf(WebClient.errorMessages[2] + "404\n" + WebClient.errorMessages[4]) > 0);
    }

    @Test
    public void theStartPageShowsTheAddressBoxAndMyShortcuts() throws Exception {
        PageBuilder start = engine.getContent();
        assertEquals(WebClient.menuText[6], start.getTitle());
        // The start page comes with no loader.
        assertNull(engine.getLoader());
        assertEquals(52, PageBuilder.nodeBytes(start.currentNode, start.currentIndex)[0]);
        Chunk[] nodes = { start.currentNode };
        int[] indexes = { start.currentIndex };
        // The fetch asks with bits 53 and 54 set and must find a result on the start page.
        assertNotNull("shortcut slots", start.fetch(1L << 53 | 1L << 54, nodes, indexes, 1));
        key(FIRE);
        assertEquals(WebClient.dialogLabels[2], shown(TextBox.class).getTitle());
        // Fire opens a text box titled dialogLabels[2], and no request reaches the server: the
        // start page is not fetched.
        assertTrue(requests.isEmpty());
    }

    /** A WML deck served at path, opened as typed; waits for the card with the title. */
    private PageBuilder deck(String path, String cards, String title) throws InterruptedException {
        pages.put("/" + path, "<?xml version=\"1.0\"?><wml>" + cards + "</wml>");
        engine.openUrl(base.substring(7) + path, 0, 0, null);
        return page(title);
    }

    @Test
    public void aWmlDeckShowsItsFirstCardALinkTheNamedCardAndPrevComesBack() throws Exception {
        deck("deck.wml", "<card id=\"one\" title=\"One\"><p>Hi <b>you</b></p><p><a href=\"#two\">To two</a></p></card>"
                + "<card id=\"two\" title=\"Two\"><p>two<br/><anchor>Back<prev/></anchor></p></card>", "One");
        key(DOWN);
        key(FIRE);
        page("Two");
        // Following "#two" fetches the deck again, and <prev/> does too, as request 2 shows.
        assertEquals("GET /deck.wml\n", request(1));
        key(DOWN);
        key(FIRE);
        page("One");
        assertEquals("GET /deck.wml\n", request(2));
    }

    @Test
    public void aWmlTimerMovesOnAndCardEventsRunTheirTasks() throws Exception {
        pages.put("/two.wml", "<wml><card title=\"Two\"><p>2</p></card></wml>");
        pages.put("/back.wml", "<wml><card title=\"Went back\"><p>b</p></card></wml>");
        // The timer card moves on by itself.
        deck("timer.wml", "<card title=\"Timer\" ontimer=\"two.wml\"><timer value=\"10\"/><p>wait</p></card>", "Two");
        pages.put("/three.wml", "<wml><card title=\"Three\"><p>3</p></card></wml>");
        // The onenterforward onevent runs its go as soon as the card is entered.
        deck("fw.wml", "<card title=\"Forward\"><onevent type=\"onenterforward\"><go href=\"three.wml\"/></onevent></card>", "Three");
        deck("bw.wml", "<card title=\"Backward\" onenterbackward=\"back.wml\"><p><a href=\"two.wml\">on</a></p></card>", "Backward");
        key(DOWN);
        key(FIRE);
        page("Two");
        // Back from Two re-enters Backward, whose onenterbackward opens back.wml instead.
        key(-7);
        page("Went back");
    }

    @Test
    public void aWmlGoPostsTheVariablesOfInputsAndSelectsAndSetvarAndRefreshRedrawTheCard() throws Exception {
        pages.put("/post.wml", "<wml><card title=\"Posted\"><p>ok</p></card></wml>");
        PageBuilder p = deck("form.wml", "<card title=\"Form\"><p><input name=\"who\" value=\"bob\"/><select name=\"col\">"
                + "<option value=\"r\">Red</option><option value=\"g\">Green</option></select>"
                + "<anchor>Send<go href=\"post.wml\" method=\"post\"><postfield name=\"who\" value=\"$(who)\"/>"
                + "<postfield name=\"col\" value=\"$(col)\"/></go></anchor></p></card>", "Form");
        key(DOWN);
        key(FIRE);
        // The first field is the input who; its box takes the new value.
        type("bob smith");
        key(DOWN);
        key(FIRE);
        // Fire on the select opens its option menu; the loop waits until its openState is 1,
        // before Down and Fire pick Green.
        for (int i = 0; i < 100 && (engine.currentScreen().menu == null || engine.currentScreen().menu.openState != 1); i++)
            Thread.sleep(50);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        page("Posted");
        // The postfields take their values from $(who) and $(col); in this WML post the space goes
        // as %20.
        assertEquals("POST /post.wml\nwho=bob%20smith&col=g", request(1));
        // An option's onpick opens its address when it is picked.
        deck("pick.wml", "<card title=\"Pick\"><p><select name=\"s\"><option value=\"a\">A</option>"
                + "<option onpick=\"post.wml?picked\">B</option></select></p></card>", "Pick");
        key(DOWN);
        key(FIRE);
        for (int i = 0; i < 100 && (engine.currentScreen().menu == null || engine.currentScreen().menu.openState != 1); i++)
            Thread.sleep(50);
        key(DOWN);
        key(FIRE);
        page("Posted");
        // Request 2 was pick.wml, so request 3 is the onpick address, fetched with GET and its
        // query kept.
        assertEquals("GET /post.wml?picked\n", request(3));
        deck("set.wml", "<card title=\"Set\"><p>x=$(x)</p><do type=\"refresh\" label=\"Set\"><refresh><setvar name=\"x\" value=\"5\"/>"
                + "</refresh></do><p><anchor>Nothing<noop/></anchor></p></card>", "Set");
        // Down to the Set button, then to the noop anchor.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        // Select runs on a thread of its own: give it the time a request would take.
        Thread.sleep(500);
        // Five requests are form.wml, post.wml, pick.wml, post.wml?picked and set.wml; the noop
        // anchor added none.
        assertEquals(5, requests.size());
        key(UP);
        key(FIRE);
        // The refresh button sets x and fetches the card again, the sixth request.
        for (int i = 0; i < 100 && requests.size() < 6; i++)
            Thread.sleep(50);
        // The reloaded card puts the variable into its text.
        Chunk[] nodes = { page("Set").treeCursor };
        int[] at = { -1 };
        byte[] r = engine.getContent().fetch(1L << 1, nodes, at, 1);
        // The text past the first 35 bytes of the fetched record, decoded as UTF-16BE, is the
        // card's paragraph after substitution.
        assertEquals("x=5", new String(r, 35, r.length - 35, "UTF-16BE").trim());
    }

    /** A connection to held, accepted with its request read, which the test answers itself. */
    private static Socket accept(ServerSocket held) throws Exception {
        // Only the request header is read and no answer is sent, so the browser stays waiting
        // while the test looks at its threads.
        held.setSoTimeout(5000);
        Socket s = held.accept();
        InputStream in = s.getInputStream();
        for (String h = ""; !h.endsWith("\r\n\r\n");)
            h += (char) in.read();
        return s;
    }

    private static void answer(Socket s, String type, byte[] body) throws Exception {
        OutputStream o = s.getOutputStream();
        o.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        o.write(body);
        s.close();
    }

    /** True while a TaskThread runs the CacheFetcher method. */
    private static boolean running(String method) {
        // Scans every live thread's stack for a TaskThread with a CacheFetcher frame of that
        // method name.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : e.getValue())
                if (e.getKey() instanceof TaskThread && f.getClassName().equals(CacheFetcher.class.getName())
                        && f.getMethodName().equals(method))
                    return true;
        return false;
    }

    @Test
    public void aPageLoadsOnTaskThreadKind3() throws Exception {
        ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The held server accepts but leaves the page unanswered, so the loading thread is caught
        // inside CacheFetcher.perform.
        engine.openUrl("http://127.0.0.1:" + held.getLocalPort() + "/held.html", 0, 0, null);
        Socket s = accept(held);
        assertTrue(running("perform"));
        answer(s, "text/html", "<html><head><title>Held</title></head><body>h</body></html>".getBytes("UTF-8"));
        page("Held");
        held.close();
    }

    @Test
    public void theImagesAPageQueuesLoadOnTaskThreadKind4() throws Exception {
        ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String image = "http://127.0.0.1:" + held.getLocalPort() + "/blue.png";
        // The page comes from the main server while its image points at the held one, so the image
        // request can be caught in progress.
        open("queue.html", "<html><head><title>Queue</title></head><body><img src=\"" + image + "\"></body></html>");
        Socket s = accept(held);
        // While the image request waits, a TaskThread is inside CacheFetcher.performFollowUp.
        assertTrue(running("performFollowUp"));
        answer(s, "image/png", png(10, 10, 0x0000FF));
        for (int i = 0; i < 100 && BrowserContext.getCache(image) == null; i++)
            Thread.sleep(50);
        // After the answer, the image is in the cache under its absolute address.
        assertNotNull(BrowserContext.getCache(image));
        held.close();
    }
}
