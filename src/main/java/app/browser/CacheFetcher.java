package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Loads one document for a Screen on its own thread (TaskThread kind 3) and hands it to
 * WmlDeckHandler or HtmlRenderer; a second thread (kind 4) serves the resources the parsers queue
 * (images, style sheets, ads, proxy directives). Built from a request descriptor (connect, post)
 * and request info (request). Without a descriptor it only serves queued resources, until finish.
 *
 * Descriptor: {String url, byte[] body, String charset, String[] names, String[] values,
 * int[] {tries, method (1 = POST), encType (1 = multipart)}}; the browser may set the body.
 * Request info: {Screen, PageBuilder previous page, Integer mode, PageBuilder target}; mode 2 and
 * above load in the background: the page is not shown and the Screen keeps its loader.
 */
public final class CacheFetcher {
    /** Reset by ThemeStore when it restores defaults or saves fresh state. */
    public static int assignState;

    /** Charset of the document, from its Content-Type; null when none is named. */
    public String encoding = null;
    /** True while the document is being parsed. */
    public boolean loading = false;
    /** URL of the document, after redirects. */
    public String documentUrl = null;
    /** Data and tree position of the page's access-key link, set by the parsers. */
    public byte[] data = null;
    public Object linkCursor = null;
    public PageBuilder previousPage;

    private final BrowserContext browser;
    private final Object[] descriptor;
    private final Screen screen;
    private final PageBuilder page;
    private final boolean background;
    private Vector queue = new Vector();
    private Thread worker = null;
    private boolean done = false;
    private boolean stopped = false;
    private ResponseStream body = null;
    // Set by an ExtraProxy directive: the hosts or URL prefixes in proxied go through proxy.
    private String proxy = null;
    private String[] proxied = null;

    static {
        Static.regClass(11);
        cinitclone();
    }

    public static void cinitclone() {
        assignState = 0;
    }

    /**
     * Starts loading at once. A foreground load replaces, and finishes, the Screen's loader.
     */
    public CacheFetcher(BrowserContext browser, Object[] descriptor, Object[] info) {
        this.browser = browser;
        this.descriptor = descriptor;
        screen = (Screen) info[0];
        previousPage = (PageBuilder) info[1];
        background = ((Integer) info[2]).intValue() >= 2;
        page = (PageBuilder) info[3];
        if (descriptor != null) {
            if (!background && screen != null) {
                if (screen.loader != null) {
                    screen.loader.finish(false);
                }
                screen.loader = this;
            }
            new TaskThread(3, this).start();
        }
    }

    /**
     * A GET of url (the scheme may be left out) with up to tries connection attempts. cmd names
     * the protocol command; the browser supplies its body.
     */
    public static Object[] connect(String url, int cmd, int tries) {
        return new Object[] {url, null, null, null, null, new int[] {tries, 0, 0}};
    }

    /**
     * A form submission: names and values are sent with charset, urlencoded or (encType 1, POST
     * only) multipart; a byte[] body is sent as it is. method 1 is POST, else GET.
     */
    public static Object[] post(String url, int method, int encType, String charset, Object body, int cmd,
            int tries, String[] names, String[] values, Object a, Object b, Object c) {
        return new Object[] {url, body instanceof byte[] ? body : null, charset, names, values,
                new int[] {tries, method, encType}};
    }

    public static PageBuilder createPage(int type) {
        PageBuilder p = PageBuilder.create();
        p.mode = type;
        return p;
    }

    public static Object[] request(Screen screen, PageBuilder previous, int mode, PageBuilder page) {
        return new Object[] {screen, previous, new Integer(mode), page};
    }

    /**
     * The queue request of an ExtraProxy directive {proxy URL, comma-separated hosts or URLs}.
     */
    public static Object[] wrapData(String[] proxyAndUrls) {
        return new Object[] {new int[] {5}, proxyAndUrls[0], proxyAndUrls[1]};
    }

    public final synchronized boolean isRunning() {
        return !stopped && (descriptor == null || !done || worker != null);
    }

    /**
     * Queues a request of owner, at the end when last is set, else next in line: {int[]{1, id}, url}
     * an image, {int[]{2}, url} a style sheet for an HtmlRenderer, {int[]{3 or 4}, "v;ad"} an ad
     * put into the page at the parser's position, or a wrapData request. owner is notified when
     * its style sheet or ad is done, or when any request is dropped. False when nothing was
     * queued: the loader is finished, images are off, or a parser on the resource thread would
     * wait for itself.
     */
    public final synchronized boolean enqueue(Object[] request, Object owner, boolean last) {
        int kind = ((int[]) request[0])[0];
        if (stopped || kind == 1 && ThemeStore.imageMode == 0 || kind > 1 && kind < 5 && Thread.currentThread() == worker) {
            return false;
        }
        Object[] item = new Object[] {request, owner};
        if (last) {
            queue.addElement(item);
        } else {
            queue.insertElementAt(item, 0);
        }
        if (worker == null) {
            worker = new TaskThread(4, this);
            worker.start();
        }
        return true;
    }

    /**
     * A new document begins: loading is set and the access-key link cleared.
     */
    public final void beginLoad() {
        loading = true;
        data = null;
        linkCursor = null;
    }

    /**
     * Stops the loader: nothing more is queued or served, waiting owners are woken, and the
     * parser stops at its next check, or with abort at its next read.
     */
    public final void finish(boolean abort) {
        Vector dropped;
        synchronized (this) {
            stopped = true;
            dropped = queue;
            queue = new Vector();
        }
        loading = false;
        ResponseStream b = body;
        if (abort && b != null) {
            b.stopped = true;
        }
        for (Enumeration e = dropped.elements(); e.hasMoreElements();) {
            wake(((Object[]) e.nextElement())[1]);
        }
    }

    /**
     * Shows the page as far as it is loaded, marks the Screen idle and tells the browser that
     * loading is over (state 99). Without a page it returns when quiet, else throws.
     */
    public final void flush(boolean quiet) {
        loading = false;
        if (page == null) {
            if (quiet) {
                return;
            }
            throw new IllegalStateException();
        }
        if (!background) {
            Screen.show(screen, page);
            if (screen != null) {
                screen.setState(0);
            }
            browser.notifyState(99);
        }
    }

    /**
     * Progress text of a running transfer, shown in the status line.
     */
    public final void setMessage(String text) {
        StringUtil.clearBuffer(BrowserContext.statusBuffer);
        StringUtil.appendText(BrowserContext.statusBuffer, text);
        if (screen != null) {
            screen.requestRepaint();
        }
    }

    /** TaskThread kind 3: loads the document and hands it to its parser. */
    public final void perform() {
        String url = (String) descriptor[0];
        if (url.indexOf("://") < 0 && !url.startsWith("file:")) {
            // a typed address without a scheme, so that the page's links resolve against it
            url = StringUtil.concat("http://", url);
        }
        int[] opt = (int[]) descriptor[5];
        long start = System.currentTimeMillis();
        StreamConnection c = null;
        Vector refresh = null;
        String error = null;
        if (!background && screen != null) {
            screen.setState(1);
        }
        try {
            byte[] payload = (byte[]) descriptor[1];
            if (payload == null && page.mode > 60) {
                // a sync request: the sync manager writes its body
                payload = browser.getSyncManager().buildSyncRequest();
            }
            String payloadType = opt[1] == 1 ? "application/x-www-form-urlencoded" : "application/octet-stream";
            String[] names = (String[]) descriptor[3];
            if (names != null) {
                if (opt[1] == 1 && opt[2] == 1) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    HtmlRenderer.writeMultipart(names, (String[]) descriptor[4], (String) descriptor[2], out, page, this);
                    payload = out.toByteArray();
                    payloadType = "multipart/form-data; boundary=FlPm4LpSXsE";
                } else {
                    String query = encodeForm(names, (String[]) descriptor[4], (String) descriptor[2]);
                    if (opt[1] == 1) {
                        payload = StringUtil.toBytes(query);
                        payloadType = "application/x-www-form-urlencoded";
                    } else {
                        int hash = url.indexOf('#');
                        String fragment = hash < 0 ? "" : url.substring(hash);
                        url = cut(url, '#');
                        url = new StringBuffer(url).append(url.indexOf('?') < 0 ? '?' : '&').append(query).append(fragment).toString();
                    }
                }
            }
            for (int tries = Math.max(opt[0], 1);;) {
                try {
                    c = open(url, payload, payloadType, true);
                    break;
                } catch (IOException e) {
                    if (--tries <= 0 || stopped) {
                        throw e;
                    }
                }
            }
            String[] type = StringUtil.splitContentType(c instanceof HttpConnection ? ((HttpConnection) c).getType()
                    : cut(documentUrl, '#').toLowerCase().endsWith(".wml") ? "text/vnd.wap.wml" : "text/html");
            encoding = type[1];
            boolean wml = type[0] != null && type[0].toLowerCase().indexOf("wml") >= 0;
            int wait = (int) (System.currentTimeMillis() - start);
            ResponseStream in = body = new ResponseStream(c.openInputStream());
            page.setUrl(documentUrl);
            page.parsedUrl = documentUrl;
            if (cut(documentUrl, '#').toLowerCase().endsWith(".uct")) {
                // A theme file goes into a free theme slot and the Theme Manager shows it; one that
                // is no theme gets ThemeStore's message. The window keeps its page.
                finish(false);
                if (screen != null) {
                    screen.setState(0);
                }
                if (ThemeStore.addTheme(StringUtil.readAll(in, -1, 1024), documentUrl.substring(documentUrl.lastIndexOf('/') + 1)) >= 0) {
                    browser.showThemes();
                }
                return;
            }
            if (page.mode > 60) {
                // the answer to a protocol request goes to the sync manager
                browser.getSyncManager().readAnswer(page.mode, in, (String) descriptor[0]);
            } else if (wml) {
                int hash = documentUrl.indexOf('#');
                WmlDeckHandler deck = new WmlDeckHandler(browser, this, page);
                deck.parseStream(in, hash < 0 ? null : documentUrl.substring(hash + 1));
                page.tasks = deck.tasks;
                page.timeout = deck.timeout;
                deck.release();
            } else {
                beginLoad();
                if (!background) {
                    Screen.show(screen, page);
                }
                refresh = parseHtml(in, encoding, page, null);
            }
            if (!stopped && page.mode <= 60) {
                // pages count in the usage report; the protocol requests do not
                TrafficStats.addPage(wml, wait, (int) (System.currentTimeMillis() - start), in.count);
                TrafficStats.count(0, hostOf(documentUrl));
            }
        } catch (Throwable e) {
            if (!stopped) {
                TrafficStats.counters[6]++;
                TrafficStats.count(1, hostOf(url));
                String m = e.getMessage();
                error = m != null && m.startsWith(WebClient.errorMessages[2])
                        ? StringUtil.concat3(m, "\n", WebClient.errorMessages[4])
                        : new StringBuffer(WebClient.errorMessages[1]).append(e.toString()).append('\n').append(WebClient.errorMessages[3]).toString();
            }
        } finally {
            close(body);
            close(c);
            synchronized (this) {
                done = true;
            }
        }
        if (stopped) {
            return;
        }
        if (error == null) {
            flush(true);
            if (!background) {
                // a page shown: its URL-safety verdict, and the warning when it is flagged
                browser.getSyncManager().checkUrl(documentUrl);
            }
        } else {
            // A failed load leaves the window on the page it had.
            loading = false;
            if (screen != null) {
                screen.setState(0);
            }
        }
        // A WML card entered forward runs its onenterforward task, else its timer runs out unless
        // another load has replaced this one or the window has left the card.
        if (error == null && !background && !browser.runEvent(page, "onenterforward") && page.timeout >= 0) {
            StringUtil.sleep(1000L * page.timeout);
            if (!stopped && screen != null && screen.currentItemResolved() == page) {
                browser.runEvent(page, "ontimer");
            }
        }
        if (error != null && !background) {
            browser.showAlert(WebClient.errorMessages[0], StringUtil.concat3("\n", url, StringUtil.concat("\n", error)));
        }
        // A meta refresh entry is "refresh|<seconds>;<url>"; the first one reloads after its delay
        // unless another load has replaced this one.
        if (refresh != null && !refresh.isEmpty()) {
            String entry = (String) refresh.firstElement();
            int semi = entry.indexOf(';');
            StringUtil.sleep(1000L * Math.max(0, StringUtil.parseInt(entry.substring(entry.indexOf('|') + 1, semi))));
            if (!stopped) {
                browser.openUrl(entry.substring(semi + 1), 0, 0, screen);
            }
        }
    }

    /**
     * Parses HTML from in into target at its current position; returns the page's meta refresh
     * entries (or null). handler receives the page's ucf directives.
     */
    final Vector parseHtml(InputStream in, String charset, PageBuilder target, InputHandler handler) throws IOException {
        HtmlRenderer r = new HtmlRenderer(browser, this, target);
        HtmlTokenizer t = new HtmlTokenizer(0);
        t.setCharset(in, charset);
        t.next();
        r.tokenizer = t;
        r.baseUrl = target.parsedUrl;
        r.inputHandler = handler;
        try {
            r.parse();
            return r.refreshUrls;
        } finally {
            r.dispose();
        }
    }

    /** TaskThread kind 4: serves the requests the parsers queue, until the queue is empty. */
    public final void performFollowUp() {
        Object[] item;
        while ((item = next()) != null) {
            try {
                process((Object[]) item[0], item[1]);
            } catch (Throwable e) {
                // A resource that fails is left out of the page.
            }
            // A parser waits only on its style sheet or ad; a done image must not wake it early.
            int kind = ((int[]) ((Object[]) item[0])[0])[0];
            if (kind > 1 && kind < 5) {
                wake(item[1]);
            }
        }
    }

    private synchronized Object[] next() {
        if (stopped || queue.isEmpty()) {
            worker = null;
            return null;
        }
        Object[] item = (Object[]) queue.firstElement();
        queue.removeElementAt(0);
        return item;
    }

    // Images go to the browser's cache under their URL; a cached one is not fetched again. An ad
    // (csiPrefix followed by "v;ad") is parsed as HTML into the waiting parser's page.
    private void process(Object[] request, Object owner) throws IOException {
        int kind = ((int[]) request[0])[0];
        if (kind == 5) {
            proxy = hostOf((String) request[1]);
            proxied = StringUtil.split((String) request[2], ",");
            return;
        }
        String url = (String) request[1];
        if (kind == 1) {
            if (BrowserContext.getCache(url) == null) {
                byte[] b = fetch(url);
                BrowserContext.putCache(url, StringUtil.createImage(b, b.length));
            }
            if (screen != null) {
                screen.requestRepaint();
            }
        } else if (kind == 2) {
            ((HtmlRenderer) owner).loadStyleSheet(StringUtil.decodeBytes(fetch(url)));
        } else if (StringUtil.isNotEmpty(SyncManager.csiPrefix)) {
            byte[] b = fetch(StringUtil.concat(SyncManager.csiPrefix, url));
            synchronized (owner) {
                parseHtml(new ByteArrayInputStream(b), "UTF-8", owner instanceof HtmlRenderer ? ((HtmlRenderer) owner).pageWriter : page, null);
            }
        }
    }

    private byte[] fetch(String url) throws IOException {
        StreamConnection c = open(url, null, null, false);
        InputStream in = null;
        try {
            in = c.openInputStream();
            return StringUtil.readAll(in, -1, 1024);
        } finally {
            close(in);
            close(c);
        }
    }

    /**
     * Opens url (a file: URL through JSR-75, http over HttpConnectionImpl's own socket), following
     * up to five redirects. A response of 400 or more throws "Response Code: <code>". For the
     * document the final URL goes to documentUrl and the previous page is sent as Referer.
     */
    private StreamConnection open(String url, byte[] payload, String payloadType, boolean doc) throws IOException {
        for (int hop = 0; hop < 5; hop++) {
            String address = cut(url, '#');
            if (address.startsWith("file:")) {
                if (doc) {
                    documentUrl = url;
                }
                return (StreamConnection) Connector.open(address, Connector.READ);
            }
            int s = address.indexOf("://");
            String host = hostOf(address);
            String path = address.substring((s < 0 ? 0 : s + 3) + host.length());
            HttpConnection c = HttpConnectionImpl.open(s < 0 ? "http://" : address.substring(0, s + 3), host,
                    path.length() == 0 ? "/" : path, proxyFor(address), true);
            if (c == null) {
                throw new IOException(address);
            }
            try {
                if (doc && previousPage != null && previousPage.url != null) {
                    c.setRequestProperty("Referer", previousPage.url);
                }
                if (payload != null) {
                    c.setRequestMethod(HttpConnection.POST);
                    c.setRequestProperty("Content-Type", payloadType);
                    OutputStream out = c.openOutputStream();
                    out.write(payload);
                    out.close();
                }
                int code = c.getResponseCode();
                String location = c.getHeaderField("location");
                if (code / 100 == 3 && location != null) {
                    url = UrlUtil.resolve(address, location);
                    payload = null;
                    c.close();
                    continue;
                }
                if (code >= 400) {
                    throw new IOException(StringUtil.concat(WebClient.errorMessages[2], String.valueOf(code)));
                }
                if (doc) {
                    documentUrl = url;
                }
                return c;
            } catch (IOException e) {
                close(c);
                throw e;
            }
        }
        throw new IOException(WebClient.errorMessages[4]);
    }

    private String proxyFor(String url) {
        String[] list = proxied;
        String host = hostOf(url);
        for (int i = 0; list != null && i < list.length; i++) {
            String p = list[i].trim();
            if (p.length() > 0 && (p.equals(host) || url.startsWith(p))) {
                return proxy;
            }
        }
        return null;
    }

    private static String hostOf(String url) {
        int s = url.indexOf("://");
        String rest = s < 0 ? url : url.substring(s + 3);
        int p = rest.indexOf('/');
        return p < 0 ? rest : rest.substring(0, p);
    }

    private static String cut(String s, char c) {
        int i = s.indexOf(c);
        return i < 0 ? s : s.substring(0, i);
    }

    // application/x-www-form-urlencoded, skipping unnamed fields and clientAction as the
    // multipart writer does.
    private static String encodeForm(String[] names, String[] values, String charset) {
        StringBuffer q = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            if (StringUtil.isEmpty(names[i]) || "clientAction".equals(names[i])) {
                continue;
            }
            if (q.length() > 0) {
                q.append('&');
            }
            escape(q, names[i], charset);
            q.append('=');
            escape(q, values[i] == null ? "" : values[i], charset);
        }
        return q.toString();
    }

    private static void escape(StringBuffer q, String s, String charset) {
        byte[] b = StringUtil.encodeString(s, StringUtil.isEmpty(charset) ? "UTF-8" : charset);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                q.append((char) c);
            } else if (c == ' ') {
                q.append('+');
            } else {
                q.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
    }

    private static void wake(Object owner) {
        synchronized (owner) {
            owner.notifyAll();
        }
    }

    private static void close(Object o) {
        try {
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof Connection) {
                ((Connection) o).close();
            }
        } catch (Exception e) {
        }
    }
}
