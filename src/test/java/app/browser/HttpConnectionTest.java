/*
 * Tests the browser's HTTP client and page loader against a socket server in the same process that
 * plays back scripted replies. Each test builds a Server with its reply strings. It then either
 * opens an HttpConnectionImpl directly through open, get and body, or starts the headless browser
 * with startBrowser and loads pages, waiting on them with shown. The server records every request
 * it reads in requests and counts the sockets it accepts, and the tests check both to prove what
 * went over the wire and how many connections were used. Reply i answers the i-th request overall,
 * across all sockets, so the reply order must match the order of the test's requests.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The loader and its HTTP client against a small server on 127.0.0.1 that each test starts. */
public class HttpConnectionTest {
    /**
     * A status line plus Content-Type with no blank line after it, so callers append more headers
     * and the "\r\n" that ends the head.
     */
    static final String OK = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n";
    /**
     * Sent to the client and also searched for by Server.run to decide whether the socket stays
     * open after that reply.
     */
    static final String KEEP = "Connection: Keep-Alive\r\n";

    /** Answers the requests with replies in order; a connection stays open while its replies say Keep-Alive. */
    static class Server extends Thread {
        final ServerSocket socket;
        final String[] replies;
        /**
         * Each header line read, with CR removed and ending in '\n', followed by any body bytes as
         * chars; the server thread appends while the test thread reads.
         */
        final StringBuffer requests = new StringBuffer();
        /**
         * Counts sockets accepted, so tests can tell a reused connection from a new one.
         */
        volatile int accepted;

        Server(String[] replies) throws IOException {
            this.replies = replies;
            // Port 0 picks a free port, with a backlog of 5, bound to loopback only; host()
            // reports the port that was chosen.
            socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            // A daemon thread, so a server still blocked in accept after its test ends does not
            // keep the JVM alive.
            setDaemon(true);
            start();
        }

        String host() { return "127.0.0.1:" + socket.getLocalPort(); }

        public void run() {
            try {
                // i advances only when a reply is written, so the outer loop accepts new sockets
                // until every reply has been sent.
                for (int i = 0; i < replies.length;) {
                    Socket s = socket.accept();
                    accepted++;
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    boolean open = true;
                    // When readRequest returns false the client has closed, so the socket is
                    // dropped and the same reply index waits for the next socket.
                    while (open && i < replies.length && readRequest(in)) {
                        out.write(replies[i].getBytes("ISO-8859-1"));
                        out.flush();
                        // For replies keep, plain, keep, keep, the first socket serves replies 0
                        // and 1 and closes after 1, and a second socket serves 2 and 3, making
                        // accepted 2.
                        open = replies[i++].indexOf(KEEP) >= 0;
                    }
                    s.close();
                }
            } catch (IOException e) {
            }
        }

        // The header lines up to the blank one, then Content-Length bytes; false at the end of the stream.
        private boolean readRequest(InputStream in) throws IOException {
            StringBuffer line = new StringBuffer();
            int c, length = 0;
            while ((c = in.read()) >= 0) {
                if (c == '\r')
                    continue;
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String l = line.toString();
                line.setLength(0);
                requests.append(l).append('\n');
                // "content-length:" has 15 characters, so substring(15) is the value; the match
                // ignores case, and without the header length stays 0 and no body is read.
                if (l.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(l.substring(15).trim());
                if (l.length() == 0) {
                    // Body bytes are read only after the blank line ends the head, each stored as
                    // one char.
                    for (; length > 0; length--)
                        requests.append((char) in.read());
                    return true;
                }
            }
            // Reached when the stream ends before a blank line, for example when the client closes
            // a kept-alive socket.
            return false;
        }
    }

    static String page(String title, String keep) {
        // The title is used both as <title> and as body text; Content-Length uses the char count,
        // which matches the bytes because the server writes ISO-8859-1, one byte per char.
        String html = "<html><head><title>" + title + "</title></head><body><p>" + title + "</p></body></html>";
        return OK + keep + "Content-Length: " + html.length() + "\r\n\r\n" + html;
    }

    static HttpConnection open(Server s, String path) throws IOException {
        // Goes straight to HttpConnectionImpl and bypasses the browser.
        return HttpConnectionImpl.open("http://", s.host(), path, null, true);
    }

    static String body(HttpConnection c) throws IOException {
        InputStream in = c.openInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to -1, so the result shows where the client ended the body: at its length, at the
        // last chunk or at the end of the stream.
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        in.close();
        return out.toString();
    }

    static String get(Server s, String path) throws IOException {
        return body(open(s, path));
    }

    static BrowserContext startBrowser() throws Exception {
        KeyBindingTest.reset();
        // Starts the WebClient MIDlet in the emulator's headless host using the system class
        // loader.
        Headless.main(new String[] { "--appclassloader", "system", "app.browser.WebClient" });
        WebClient client = (WebClient) MIDletBridge.getCurrentMIDlet();
        // Polls up to 100 times at 50 ms, about five seconds, for the country picker; its first
        // entry is then chosen with Select.
        for (int i = 0; i < 100 && !(client.display.getCurrent() instanceof DomainPicker); i++)
            Thread.sleep(50);
        DomainPicker picker = (DomainPicker) client.display.getCurrent();
        picker.commandAction(WebClientTest.command(picker, "Select"), picker);
        for (int i = 0; i < 100 && client.display.getCurrent() != WebClient.engine; i++)
            Thread.sleep(50);
        return WebClient.engine;
    }

    /** Waits until the window's loader is done and shows the page titled title. */
    private static PageBuilder shown(BrowserContext b, String title) throws InterruptedException {
        CacheFetcher f;
        // Keeps waiting while there is no page, the title differs, or the current screen's loader
        // is still running; the assert after it turns a timeout into a failure with a message.
        for (int i = 0; i < 100 && (b.getContent() == null || !title.equals(b.getContent().getTitle())
                || (f = b.currentScreen().loader) != null && f.isRunning()); i++)
            Thread.sleep(50);
        assertEquals(title, b.getContent().getTitle());
        return b.getContent();
    }

    /** Sends the form {q: "a b", n: "&"} as the loader's callers do and waits for the answer page. */
    private static void submit(BrowserContext b, String url, int method, int encType, String title) throws InterruptedException {
        // As the tests below show, method 1 sends a POST and 0 a GET, while encType 0 is
        // URL-encoded and 1 is multipart.
        b.sendRequest(CacheFetcher.post(url, method, encType, "UTF-8", null, 0, 1, new String[] { "q", "n" },
                new String[] { "a b", "&" }, null, null, null), CacheFetcher.request(b.currentScreen(), null, 0, CacheFetcher.createPage(0)));
        shown(b, title);
    }

    private static String alert(BrowserContext b) throws InterruptedException {
        // Waits for an Alert, takes its text and then makes the browser current again, so later
        // waits see it.
        for (int i = 0; i < 100 && !(WebClient.instance.display.getCurrent() instanceof Alert); i++)
            Thread.sleep(50);
        String text = ((Alert) WebClient.instance.display.getCurrent()).getString();
        WebClient.instance.display.setCurrent(b);
        return text;
    }

    @Test
    public void aBodyWrittenButNotFlushedIsSentWithTheRequestAndTheStatusAndHeadersAreRead() throws Exception {
        Server s = new Server(new String[] { "HTTP/1.1 201 Created\r\nX-Id: 7\r\nContent-Length: 2\r\n\r\nok" });
        HttpConnection c = open(s, "/form");
        c.setRequestMethod(HttpConnection.POST);
        // The body is written but never flushed or closed; getResponseCode must still send it,
        // with a Content-Length of 3 for "a=1".
        c.openOutputStream().write("a=1".getBytes());
        assertEquals(201, c.getResponseCode());
        assertEquals("7", c.getHeaderField("X-Id"));
        assertEquals("ok", body(c));
        assertTrue(s.requests.toString(), s.requests.toString().startsWith("POST /form HTTP/1.1\n"));
        // The request must end with its Content-Length header and then the body right after the
        // blank line.
        assertTrue(s.requests.toString(), s.requests.toString().endsWith("Content-Length: 3\n\na=1"));
    }

    @Test
    public void theLoaderFollowsARedirectOverItsOwnSocketAndSendsForms() throws Exception {
        // Reply order: the redirect closes, Here and Got keep the socket, and Found and Sent close
        // it.
        Server s = new Server(new String[] { "HTTP/1.1 302 Found\r\nLocation: /here\r\nContent-Length: 0\r\n\r\n",
                page("Here", KEEP), page("Got", KEEP), page("Found", ""), page("Sent", "") });
        BrowserContext b = startBrowser();
        b.openUrl("http://" + s.host() + "/", 0, 0, null);
        // The page's url is the redirect target, resolved from Location against the server.
        assertEquals("http://" + s.host() + "/here", shown(b, "Here").url);
        // The page came over HttpConnectionImpl: its Keep-Alive socket is in the pool.
        assertNotNull(HttpConnectionImpl.pool.get(s.host()));
        submit(b, "http://" + s.host() + "/post", 1, 0, "Got");
        submit(b, "http://" + s.host() + "/get?x=1#top", 0, 0, "Found");
        submit(b, "http://" + s.host() + "/multi", 1, 1, "Sent");
        String r = s.requests.toString();
        assertTrue(r, r.indexOf("POST /post HTTP/1.1\n") >= 0 && r.indexOf("Content-Type: application/x-www-form-urlencoded\n") >= 0);
        // URL encoding turns the space into '+' and '&' into %26.
        assertTrue(r, r.indexOf("\n\nq=a+b&n=%26") >= 0);
        // A GET appends the fields to the existing query with '&' and drops the fragment "#top".
        assertTrue(r, r.indexOf("GET /get?x=1&q=a+b&n=%26 HTTP/1.1\n") >= 0);
        assertTrue(r, r.indexOf("multipart/form-data; boundary=FlPm4LpSXsE\n") >= 0);
        // Each multipart part carries its field name in Content-Disposition and its raw value
        // between CRLFs.
        assertTrue(r, r.indexOf("--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"q\"\r\n\r\na b\r\n") >= 0);
        // The redirect closes its socket; "Here" keeps one for the two forms after it; "Found" closes it.
        assertEquals(3, s.accepted);
    }

    @Test
    public void startUpAndAPageLoadContactNoExampleHost() throws Exception {
        // Filled from the security manager callback, which may run on another thread, so a
        // synchronized Vector is used.
        final Vector hosts = new Vector();
        // Permits everything but records the host of each connect check.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {}
            public void checkPermission(Permission p, Object context) {}
            public void checkConnect(String host, int port) { hosts.addElement(host); }
        });
        try {
            Server s = new Server(new String[] { page("Local", "") });
            BrowserContext b = startBrowser();
            b.openUrl("http://" + s.host() + "/", 0, 0, null);
            shown(b, "Local");
        } finally {
            // Removed in finally so that later tests do not run under it.
            System.setSecurityManager(null);
        }
        // No recorded host may contain ".example", and the loopback host must appear, which proves
        // the page load itself was seen.
        for (int i = 0; i < hosts.size(); i++)
            assertTrue(hosts.toString(), ((String) hosts.elementAt(i)).indexOf(".example") < 0);
        assertTrue(hosts.toString(), hosts.contains("127.0.0.1"));
    }

    @Test
    public void chunkedBodiesAreJoined() throws Exception {
        // Chunk sizes are hex: 3 with an extension ";x=y" that the client skips, then 1a, which is
        // 26 letters, then 0 to end.
        Server s = new Server(new String[] { OK + "Transfer-Encoding: chunked\r\n\r\n3;x=y\r\nabc\r\n1a\r\nabcdefghijklmnopqrstuvwxyz\r\n0\r\n\r\n" });
        assertEquals("abcabcdefghijklmnopqrstuvwxyz", get(s, "/"));
    }

    @Test
    public void aContentLengthBodyEndsAtItsLength() throws Exception {
        // The server sends extra bytes after the 5 declared ones on a kept-alive socket, and the
        // client must stop at the length.
        Server s = new Server(new String[] { OK + KEEP + "Content-Length: 5\r\n\r\nhello and more" });
        assertEquals("hello", get(s, "/"));
    }

    @Test(timeout = 5000)
    public void aBodyWithNeitherLengthNorChunkingEndsWithTheStream() throws Exception {
        // No length and no Keep-Alive, so the server closes the socket and the body ends there;
        // the timeout catches a client that hangs.
        Server s = new Server(new String[] { OK + "\r\nto the end" });
        assertEquals("to the end", get(s, "/"));
    }

    @Test(timeout = 5000)
    public void aNoContentOrNotModifiedReplyHasNoBody() throws Exception {
        // Both replies keep the socket and have no length; the client must not wait for a body,
        // and both requests share one socket.
        Server s = new Server(new String[] { "HTTP/1.1 204 No Content\r\n" + KEEP + "\r\n", "HTTP/1.1 304 Not Modified\r\n" + KEEP + "\r\n" });
        assertEquals("", get(s, "/"));
        assertEquals("", get(s, "/"));
        assertEquals(1, s.accepted);
    }

    @Test
    public void aChunkedBodyCutOffByTheServerFailsTheReadAndCloseStillClosesTheSocket() throws Exception {
        // The chunk head promises 3 bytes and the server then closes without the 0 chunk, so the
        // read must throw rather than return -1.
        Server s = new Server(new String[] { OK + "Transfer-Encoding: chunked\r\n\r\n3\r\nabc" });
        InputStream in = open(s, "/").openInputStream();
        try {
            while (in.read() >= 0)
                ;
            fail();
        } catch (IOException e) {
        }
        // Closing after the failed read must not throw.
        in.close();
    }

    @Test
    public void aStoredKeepAliveReplyIsReadAndClosed() throws Exception {
        // Parses a stored reply from bytes with no socket behind it.
        HttpConnection c = HttpConnectionImpl.fromResponse((OK + KEEP + "Content-Length: 2\r\n\r\nok").getBytes());
        assertEquals(200, c.getResponseCode());
        assertEquals("ok", body(c));
    }

    @Test
    public void keepAliveReusesOneSocketUntilAReplyWithoutKeepAlive() throws Exception {
        String keep = OK + KEEP + "Content-Length: 1\r\n\r\n";
        Server s = new Server(new String[] { keep + "1", OK + "Content-Length: 1\r\n\r\n2", keep + "3", keep + "4" });
        assertEquals("1", get(s, "/"));
        assertEquals("2", get(s, "/"));
        assertEquals(1, s.accepted);
        // The second reply gave the socket up, so its pool place is free for the next one.
        assertEquals("3", get(s, "/"));
        assertEquals("4", get(s, "/"));
        assertEquals(2, s.accepted);
    }

    @Test(timeout = 5000)
    public void aSocketClosedBeforeTheStatusLineFails() throws Exception {
        // An empty reply: the server writes nothing and closes, because "" lacks KEEP.
        Server s = new Server(new String[] { "" });
        try {
            open(s, "/").getResponseCode();
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void relativeUrlsResolveAgainstThePage() {
        // The base has a port, a query and a fragment, so each case shows which of them carry
        // over.
        String base = "http://h:8/a/b/c.html?q=1#f";
        assertEquals("http://h:8/a/b/d.html", UrlUtil.resolve(base, "d.html"));
        assertEquals("http://h:8/a/x", UrlUtil.resolve(base, "../x"));
        assertEquals("http://h:8/y?z", UrlUtil.resolve(base, "/y?z"));
        // A reference starting with "//" keeps only the base scheme.
        assertEquals("http://o/p", UrlUtil.resolve(base, "//o/p"));
        // A query alone keeps the base path and replaces the query, and a fragment alone keeps the
        // query too.
        assertEquals("http://h:8/a/b/c.html?r", UrlUtil.resolve(base, "?r"));
        assertEquals("http://h:8/a/b/c.html?q=1#g", UrlUtil.resolve(base, "#g"));
        // An absolute URL with another scheme comes back unchanged.
        assertEquals("ftp://x/", UrlUtil.resolve(base, "ftp://x/"));
    }
}
