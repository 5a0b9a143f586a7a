/*
 * Implements HttpConnection over a raw socket, and the object is also the input stream for the
 * response body. The first call that needs the response runs connect(), which builds the request
 * line and headers, takes a free pooled Keep-Alive socket for the host or opens a new one, sends
 * the request and any body, then parses the status line and headers. The read methods then return
 * the body, bounded by Content-Length or by chunk sizes. close() checks that the body was drained,
 * then either returns the socket to a static pool keyed by host, holding at most CAPACITY entries,
 * or closes it. open() decides whether this class or the platform Connector handles a URL.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SocketConnection;

import javax.microedition.io.Connector;

public final class HttpConnectionImpl extends InputStream implements HttpConnection {
    private String proxy = null;
    private String host = null;
    private String path = null;
    private String protocol = null;
    private String method = "GET";
    /**
     * Stays -1 until a status line has been parsed.
     */
    private int responseCode = -1;
    private String responseMessage = null;
    /**
     * Stays -1 when the reply has no Content-Length, and the body is then read until the stream
     * ends.
     */
    private int contentLength = -1;
    private Vector requestHeaders = null;
    private Vector responseHeaders = null;
    /**
     * Sent after the headers by connect, which clears it once it has been written.
     */
    protected byte[] body = null;
    private boolean connected = false;
    /**
     * When set, connect does nothing; fromResponse sets it so that no request is ever sent.
     */
    private boolean requestSent = false;
    private StringBuffer LineBuff = null;
    private boolean chunked = false;
    /**
     * Size of the current chunk or of the whole body; -1 means no limit.
     */
    private int chunkRemaining = 0;
    /**
     * Bytes already consumed from the current chunk or body and compared against chunkRemaining.
     */
    private int bytesRead = 0;
    private boolean eof = false;
    private byte[] byteBuf = new byte[1];
    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    private OutputStream resultStream = null;
    private static final byte CAPACITY = 2;
    /**
     * Lets close do its work only once.
     */
    private byte closesLeft = 1;
    /**
     * True when the socket came from the pool, not from a new connection.
     */
    private boolean pooled = false;
    /**
     * Set by an error in connect or by a body that ends early; it stops close from pooling the
     * socket.
     */
    private boolean failed;
    /**
     * Maps a host to Object[5]: socket, input, output, long[1] expiry time in ms, and short[2]
     * holding uses left and an in-use flag (1 when taken).
     */
    public static Hashtable pool;

    static {
        Static.regClass(15);
        cinitclone();
    }

    private HttpConnectionImpl(String protocol, String host, String path, String proxy) {
        this.protocol = protocol;
        this.host = host;
        this.path = path;
        this.proxy = proxy;
        requestHeaders = new Vector(6);
        responseHeaders = new Vector(10);
        LineBuff = new StringBuffer(32);
    }

    private HttpConnectionImpl() {
        this(null, null, null, null);
    }

    /**
     * The first call sends the request; later calls return the stored code.
     */
    public int getResponseCode() throws IOException {
        connect();
        return responseCode;
    }

    public String getResponseMessage() throws IOException {
        connect();
        return responseMessage;
    }

    public long getExpiration() {
        return getHeaderFieldDate("expires", 0);
    }

    public long getDate() {
        return getHeaderFieldDate("date", 0);
    }

    public long getLastModified() {
        return getHeaderFieldDate("last-modified", 0);
    }

    /**
     * The lookup ignores case, and stored response header names are already lower case.
     */
    public String getHeaderField(String key) throws IOException {
        connect();
        return findHeader(key, responseHeaders);
    }

    /**
     * A missing or non-numeric header makes parseInt throw, so def is returned; for example "abc"
     * gives def.
     */
    public int getHeaderFieldInt(String name, int def) throws IOException {
        connect();
        try {
            return Integer.parseInt(getHeaderField(name));
        } catch (Exception e) {
            return def;
        }
    }

    public long getHeaderFieldDate(String name, long def) {
        // Dates are not parsed.
        return 0;
    }

    /**
     * Indices follow the order in which the headers arrived.
     */
    public String getHeaderField(int n) throws IOException {
        connect();
        if (n >= 0 && n < responseHeaders.size())
            return ((String[]) responseHeaders.elementAt(n))[1];
        else
            return null;
    }

    public String getHeaderFieldKey(int n) throws IOException {
        connect();
        if (n >= 0 && n < responseHeaders.size())
            return ((String[]) responseHeaders.elementAt(n))[0];
        else
            return null;
    }

    public String getType() {
        try {
            return getHeaderField("content-type");
        } catch (IOException e) {
            return null;
        }
    }

    public String getEncoding() {
        try {
            return getHeaderField("content-encoding");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A failed connect is ignored here, so the result is -1 when no length is known.
     */
    public long getLength() {
        try {
            connect();
        } catch (IOException e) {
        }
        return contentLength;
    }

    public void setRequestMethod(String m) {
        method = m;
    }

    /**
     * Returns the first entry whose name matches ignoring case, and skips entries that are null or
     * not a pair.
     */
    private static final String findHeader(String header, Vector arr) {
        if (arr == null || arr.isEmpty())
            return null;
        int size = arr.size();
        String[] ss;
        for (int i = 0; i < size; i++)
            if ((ss = (String[]) arr.elementAt(i)) != null && ss.length == 2 && StringUtil.equalsIgnoreCase(ss[0], header))
                return ss[1];
        return null;
    }

    /**
     * Appends instead of replacing, so a repeated key sends two header lines while
     * getRequestProperty returns the first.
     */
    public void setRequestProperty(String key, String value) {
        requestHeaders.addElement(new String[]{key, value});
    }

    public DataInputStream openDataInputStream() throws IOException {
        connect();
        return new DataInputStream(openInputStream());
    }

    /**
     * The body is read through this object's own read methods.
     */
    public InputStream openInputStream() throws IOException {
        connect();
        return this;
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * One ResultStream is created lazily and shared, and connect flushes it before it sends
     * anything.
     */
    public OutputStream openOutputStream() {
        if (resultStream == null)
            resultStream = new ResultStream(this);
        return resultStream;
    }

    public String getURL() {
        return StringUtil.buildUrl(protocol, host, path);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getFile() {
        return "";
    }

    public String getRef() {
        return null;
    }

    public String getQuery() {
        return "";
    }

    public int getPort() {
        return 0;
    }

    public String getRequestMethod() {
        return method;
    }

    public String getRequestProperty(String key) {
        return findHeader(key, requestHeaders);
    }

    /**
     * Runs only once: connected is set before any work, so after a failure later calls return
     * without trying again.
     */
    protected final void connect() throws IOException {
        if (connected)
            return;
        if (requestSent)
            return;
        connected = true;
        // A body written but not yet flushed goes with this request.
        if (resultStream != null)
            resultStream.flush();

        String targetHost;
        if (!StringUtil.notEmpty(proxy))
            targetHost = host;
        else
            targetHost = proxy;
        // The default port 80 is added when the target has no colon; for example "example.org"
        // becomes "example.org:80".
        if (targetHost.indexOf(":") == -1)
            targetHost = StringUtil.concat(targetHost, ":80");

        StringBuffer rb = new StringBuffer(256);
        String s;
        // For HTTPS, which goes through a proxy, the request line carries the full URL; otherwise
        // it carries only the path, and an empty path becomes "/".
        if (StringUtil.equalsIgnoreCase("https://", protocol))
            s = getURL();
        else
            s = path;
        if (StringUtil.isEmpty(s))
            s = "/";
        rb.append(method).append(" ").append(s).append(" HTTP/1.1\r\n");

        try {
            // Host is added on every send, and Content-Length is taken from the body only if the
            // caller did not set it.
            setRequestProperty("Host", host);
            if (body != null && StringUtil.isEmpty(findHeader("Content-Length", requestHeaders)))
                setRequestProperty("Content-Length", Integer.toString(body.length));
            int size = requestHeaders.size();
            String[] ss;
            for (int i = 0; i < size; i++) {
                ss = (String[]) requestHeaders.elementAt(i);
                rb.append(ss[0]).append(": ").append(ss[1]).append("\r\n");
            }
            rb.append("\r\n");

            String conn = findHeader("Connection", requestHeaders);
            // A pooled socket is used only without a proxy and only when the request asked for
            // Keep-Alive.
            if (StringUtil.isEmpty(proxy) && StringUtil.equalsIgnoreCase(conn, "Keep-Alive")) {
                String objectKey = host;
                Object[] pack;
                if (!StringUtil.isEmpty(objectKey) && (pack = getPooled(objectKey)) != null) {
                    short[] usage = (short[]) pack[4];
                    // Reuse needs the entry not in use (takePooled marks it in use), not expired,
                    // and more than one use left. Otherwise the stale entry is closed and dropped.
                    if (takePooled(usage)) {
                        short max = usage[0];
                        long expiry = ((long[]) pack[3])[0];
                        if (System.currentTimeMillis() < expiry && max > 1) {
                            socket = (SocketConnection) pack[0];
                            input = (InputStream) pack[1];
                            output = (OutputStream) pack[2];
                            pooled = true;
                        } else {
                            closeSocket(pack);
                            pool.remove(objectKey);
                        }
                    }
                }
            }

            // A new socket is opened whenever no pooled one was taken, including when the host's
            // entry was busy.
            if (socket == null) {
                socket = (SocketConnection) Connector.open(NetConfig.rewriteUrl(StringUtil.concat("socket://", targetHost)), Connector.READ_WRITE, true);
                // A linger time of 0 makes close drop the connection at once, without waiting for
                // unsent data.
                socket.setSocketOption(SocketConnection.LINGER, 0);
            }
            // A pooled socket already brings its streams, and a new socket gets fresh ones.
            if (input == null)
                input = socket.openInputStream();
            if (output == null)
                output = socket.openOutputStream();

            // Set before writing, so a write that fails still counts as sent.
            requestSent = true;
            // The request line and headers are encoded with the platform default charset.
            output.write(rb.toString().getBytes());
            output.flush();

            if (body != null && body.length > 0) {
                output.write(body);
                body = null;
                output.flush();
            }
            // Only the status line and headers are read here; the body is left for read().
            readResponse();
        } catch (IOException e) {
            // Marking failure keeps this socket out of the pool when it is closed.
            failed = true;
            throw e;
        } catch (RuntimeException e) {
            failed = true;
            throw e;
        }
    }

    private final void readResponse() throws IOException {
        readStatusLine();
        readHeaders();
        // One interim 100 reply is skipped by reading a second status line and header block.
        if (responseCode == 100) {
            readStatusLine();
            readHeaders();
        }
    }

    private final void readHeaders() throws IOException {
        String header = null;
        String value = null;
        String lower = null;
        int pos = 0;

        while (true) {
            try {
                header = readLine(input);
            } catch (IOException e) {
                throw new IOException(e.getMessage());
            }
            if (StringUtil.isEmpty(header))
                break;
            pos = header.indexOf(':');
            // A line without a colon, or with an empty name before it, makes the whole response
            // invalid.
            if (pos < 0)
                throw new IOException("");
            // Names are lower-cased and values trimmed; for example "Content-Length: 42" is stored
            // as {"content-length", "42"}.
            lower = header.substring(0, pos).toLowerCase();
            if (lower.length() == 0)
                throw new IOException("");
            if (header.length() > pos + 1)
                value = header.substring(pos + 1).trim();
            else
                value = "";
            if (lower.equals("transfer-encoding") && StringUtil.equalsIgnoreCase(value, "chunked"))
                chunked = true;
            // When the header repeats, the last value wins.
            if (lower.equals("content-length"))
                contentLength = StringUtil.toInt(value);
            responseHeaders.addElement(new String[]{lower, value});
        }

        // Body length is the first chunk size, 0 for HEAD, 204 and 304, or Content-Length. A zero
        // length ends the stream at once.
        if (chunked)
            chunkRemaining = readChunkSize();
        else if (method.equals("HEAD") || responseCode == HTTP_NO_CONTENT || responseCode == HTTP_NOT_MODIFIED)
            chunkRemaining = 0;
        else
            chunkRemaining = contentLength;
        // A zero length means read() returns -1 at once.
        if (chunkRemaining == 0)
            eof = true;
    }

    private final void readStatusLine() throws IOException {
        String statusLine = readLine(input);
        String[] ss = null;
        int len = 0;

        // Leading empty lines, and lines that are just "0", are skipped before the status line.
        if (StringUtil.isEmpty(statusLine)) {
            do {
                statusLine = readLine(input);
            } while (statusLine != null && ("0".equals(statusLine) || StringUtil.isEmpty(statusLine)));
        }
        if (statusLine == null)
            throw new IOException("");
        len = (ss = StringUtil.split(statusLine, " ")).length;
        // The line needs at least two space-separated parts, and the first must start with "HTTP".
        if (len < 2 || !ss[0].startsWith("HTTP"))
            throw new IOException(statusLine);
        // For example "HTTP/1.1 404 Not Found" gives code 404, and the whole line becomes
        // responseMessage.
        responseCode = StringUtil.toInt(ss[1]);
        responseMessage = statusLine;
    }

    private final String readLine(InputStream in) throws IOException {
        LineBuff.setLength(0);
        try {
            int ch;
            while ((ch = in.read()) >= 0) {
                // A CR is dropped wherever it appears, and only an LF ends the line.
                if (ch == '\r')
                    continue;
                if (ch == '\n')
                    return LineBuff.toString();
                else
                    LineBuff.append((char) ch);
            }
            // At end of stream a partly read line is dropped and null is returned.
            return null;
        } finally {
            // The shared buffer is emptied even when a read throws.
            LineBuff.setLength(0);
        }
    }

    private final int readChunkSize() throws IOException {
        try {
            String line;
            try {
                line = readLine(input);
            } catch (IOException e) {
                throw new IOException(e.getMessage());
            }
            if (line == null)
                throw new IOException("");

            int i = 0;
            int len = line.length();
            // Only the leading hex digits count, so a size line "1a;ext" gives 26.
            while (i < len) {
                if (Character.digit(line.charAt(i), 16) == -1)
                    break;
                i++;
            }
            // A line with no leading hex digit makes parseInt fail on "", which becomes an
            // IOException.
            return Integer.parseInt(line.substring(0, i), 16);
        } catch (NumberFormatException e) {
            throw new IOException("");
        }
    }

    public int read() throws IOException {
        if (read(byteBuf, 0, 1) > 0)
            return byteBuf[0] & 0xff;
        else
            return -1;
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte b[], int off, int len) throws IOException {
        if (eof)
            return -1;

        // When a chunk is used up, its trailing CRLF must follow, and then the next size line is
        // read.
        if (bytesRead == chunkRemaining) { // current chunk or body fully consumed
            if (!chunked) {
                eof = true;
                return -1;
            }
            if (input.read() != 13 || input.read() != 10)
                throw new IOException("");
            chunkRemaining = readChunkSize();
            // A zero-size chunk ends the body, and any trailer lines after it are not read.
            if (chunkRemaining == 0) {
                eof = true;
                return -1;
            } else
                bytesRead = 0;
        }

        // Reads are capped at what is left; for example with chunkRemaining 10, bytesRead 4 and
        // len 100, at most 6 bytes are read.
        if (chunkRemaining >= 0)
            len = Math.min(len, chunkRemaining - bytesRead);
        int bytes = input.read(b, off, len);
        bytesRead += bytes;
        // A stream that ends before the declared length counts as a failure; with no known length,
        // -1 is returned as a normal end.
        if (bytes == -1 && chunkRemaining >= 0) {
            eof = true;
            failed = true;
            throw new IOException("");
        } else
            return bytes;
    }

    public int available() {
        return 0;
    }

    /**
     * Reads one more byte to check that the body was fully consumed; a read that fails counts as
     * unread data. Only a fully drained, non-failed Keep-Alive response returns its socket to the
     * pool.
     */
    public void close() throws IOException {
        if (closesLeft <= 0)
            return;
        boolean endStream;
        try {
            // This consumes one byte; any byte left over means the body was not fully read.
            endStream = read() == -1;
        } catch (IOException e) {
            endStream = false;
        }
        // The Connection header of the reply, not of the request, decides whether the socket is
        // pooled.
        String conn = findHeader("Connection", responseHeaders);
        closesLeft--;
        eof = true;

        boolean closeSocket = true;
        // On failure, unread data or a reply that is not Keep-Alive, a pooled entry for this host
        // is removed, and the socket is closed below.
        if (failed || !endStream || !StringUtil.equalsIgnoreCase("Keep-Alive", conn)) {
            if (pooled)
                pool.remove(host);
        } else
            if (pooled) {
                Object[] pack = getPooled(host);
                parseKeepAlive(pack);
                releasePooled(pack);
                closeSocket = false;
            } else if (socket != null && !pool.containsKey(host)) {
                String objectKey;
                for (Enumeration e = pool.keys(); e.hasMoreElements();) {
                    objectKey = (String) e.nextElement();
                    Object[] pack = (Object[]) pool.get(objectKey);
                    short[] usage = (short[]) pack[4];
                    // Entries that are in use are left alone, and the others are dropped when they
                    // have expired or have one use or fewer left.
                    if (1 != usage[1]) {
                        long expiry = ((long[]) pack[3])[0];
                        short max = usage[0];
                        if (System.currentTimeMillis() < expiry && max > 1)
                            continue;
                        closeSocket(pack);
                        pool.remove(objectKey);
                    }
                }
                // When the pool is still full after this, the socket is closed below.
                if (pool.size() < CAPACITY) {
                    Object[] pack = new Object[5];
                    pack[0] = socket;
                    pack[1] = input;
                    pack[2] = output;
                    pack[3] = new long[1];
                    // A fresh short[2] starts with zero uses, so a reply without max gives the
                    // entry 100 uses.
                    pack[4] = new short[2];
                    parseKeepAlive(pack);
                    releasePooled(pack);
                    closeSocket = false;
                    putPooled(host, pack);
                }
            }

        // Every field is cleared, so the object is not meant to be used after close.
        byteBuf = null;
        responseHeaders.removeAllElements();
        responseHeaders = null;
        requestHeaders.removeAllElements();
        requestHeaders = null;
        LineBuff = null;
        proxy = host = path = protocol = null;
        method = responseMessage = null;
        responseCode = -1;
        contentLength = -1;
        body = null;
        failed = false;

        // The socket, then the output, then the input are closed, and the nested finally blocks
        // make each step run even when an earlier one throws.
        if (closeSocket)
            try {
                if (socket != null) socket.close();
            } finally {
                socket = null;
                try {
                    if (output != null) output.close();
                } finally {
                    output = null;
                    try {
                        if (input != null) input.close();
                    } finally {
                        input = null;
                    }
                }
            }
        else {
            // A pooled socket's streams stay open, and only this object's references to them are
            // dropped.
            socket = null;
            output = null;
            input = null;
        }
    }

    public synchronized void mark(int rl) {
    }

    public synchronized void reset() {
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Returns null if url, host or path is empty. url is the scheme prefix and is compared
     * case-insensitively. This class handles HTTPS via proxy, or plain HTTP when ownSocket is set;
     * everything else goes to the platform Connector.
     */
    public static HttpConnection open(String url, String host, String path, String proxy, boolean ownSocket) throws IOException {
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(host) || StringUtil.isEmpty(path))
            return null;

        HttpConnection obj;
        boolean secure = StringUtil.equalsIgnoreCase("https://", url);
        // HTTPS goes through this class only with a proxy, and plain HTTP only when ownSocket is
        // set.
        if (StringUtil.notEmpty(proxy) && secure)
            obj = new HttpConnectionImpl(url, host, path, proxy);
        else if (ownSocket && !secure)
            obj = new HttpConnectionImpl(url, host, path, proxy);
        else {
            // On the Connector path the proxy, when one is set, takes the place of the host in the
            // URL.
            String remote = StringUtil.buildUrl(url, StringUtil.notEmpty(proxy) ? proxy : host, path);
            if (secure)
                obj = (HttpsConnection) Connector.open(NetConfig.rewriteUrl(remote), Connector.READ_WRITE, true);
            else
                obj = (HttpConnection) Connector.open(NetConfig.rewriteUrl(remote), Connector.READ_WRITE, true);
        }
        // Every connection that is returned is configured, whichever path made it.
        NetConfig.configure(obj);
        return obj;
    }

    /**
     * Parses a stored raw reply as a response with no socket, and the body is then read from the
     * byte array.
     */
    public static final HttpConnection fromResponse(byte[] rawReply) throws IOException {
        HttpConnectionImpl obj = new HttpConnectionImpl();
        obj.input = new ByteArrayInputStream(rawReply);
        obj.readResponse();
        // Setting requestSent afterwards makes connect return without sending anything.
        obj.requestSent = true;
        return obj;
    }

    private synchronized boolean putPooled(String h, Object[] pack) {
        // Refuses an empty host, a host that already has an entry, or a full pool.
        if (StringUtil.isEmpty(h) || pack == null || pool.containsKey(h) || pool.size() >= CAPACITY)
            return false;
        pool.put(h, pack);
        return true;
    }

    /**
     * The pool stays null after this until cinitclone creates it again.
     */
    public static final void closeAll() {
        if (pool == null)
            return;
        for (Enumeration en = pool.elements(); en.hasMoreElements();)
            closeSocket((Object[]) en.nextElement());
        pool.clear();
        pool = null;
    }

    /**
     * Only the socket is closed, any close error is ignored, and the stored streams are left as
     * they are.
     */
    private static void closeSocket(Object[] pack) {
        SocketConnection sc = (SocketConnection) pack[0];
        try {
            sc.close();
        } catch (IOException e) {
        }
    }

    /**
     * For example "timeout=5, max=100" sets the expiry to now plus 5000 ms and the uses to 100;
     * key names must match exactly.
     */
    private void parseKeepAlive(Object[] pack) {
        String keep_alive = findHeader("Keep-Alive", responseHeaders);
        long timeout = 30000;
        short max = 0;
        String[] parts = StringUtil.split(keep_alive, ",");
        try {
            String[] vars;
            for (int i = 0; i < parts.length; i++)
                if ((vars = StringUtil.split(parts[i].trim(), "=")).length == 2)
                    if ("timeout".equals(vars[0])) {
                        // The timeout is capped at 60 s, so "timeout=90" gives 60000; the default
                        // is 30000.
                        if ((timeout = Long.parseLong(vars[1]) * 1000L) > 60000)
                            timeout = 60000;
                    } else if ("max".equals(vars[0]))
                        max = Short.parseShort(vars[1]);
        } catch (Exception e) {
        }
        ((long[]) pack[3])[0] = System.currentTimeMillis() + timeout;
        short[] usage = (short[]) pack[4];
        // With no max, a new entry gets 100 uses and an existing one loses one use per reply.
        if (max <= 0)
            if (usage[0] <= 0)
                usage[0] = 100;
            else
                usage[0]--;
        else
            usage[0] = max;
    }

    private static Object[] getPooled(String h) {
        // Returns null when the host has no entry.
        return (Object[]) pool.get(h);
    }

    /**
     * Checks and sets the in-use flag in one step, so two connections cannot take one socket.
     */
    private static synchronized boolean takePooled(short[] usage) {
        if (usage[1] == 1)
            return false;
        usage[1] = 1;
        return true;
    }

    /**
     * Clears the in-use flag so another connection can take the entry.
     */
    private static void releasePooled(Object[] pack) {
        if (pack == null) {
            return;
        }
        short[] usage = (short[]) pack[4];
        usage[1] = 0;
    }

    // Creates the static connection pool; also registered with Static for re-initialisation.
    public static void cinitclone() {
        pool = new Hashtable(CAPACITY);
    }
}
