/*
 * Stand-in for the browser's sync server (the product's own backend, which can't be had): a small
 * HTTP server on 127.0.0.1 that answers the requests SyncManager builds, in the binary form that
 * InputHandler writes and reads. Its answers are computed from the request and from the plain
 * files in its folder:
 *   search.txt    "key|title" a line: the start page's search engines (icon: key.png if present)
 *   messages.txt  "html|button|link" a line (button and link optional): broadcast messages
 *   settings.txt  "name=value" a line: the server's settings; %SERVER% stands for this server
 *   sidebar.txt   "key|title" a line: the sidebar tabs; a title ends with ":page", the page's key
 *   lp_*.html     the page of that key: e.g. lp_navi a tab, lp_help shown once a version
 *   slots.txt     "title|link" a line: the rotating slots of page 1 (image: title.png if present)
 *   verdicts.txt  "text code" a line: the URL-safety code of an address holding text (else 0)
 *   host.png      the shortcut icon of the addresses on host
 * It keeps what the browser reports in received.txt, a line each: "stats host=count ..." (pages
 * loaded by host), "state n", "register platform" and "report address" (a page complained of).
 * Start: java -cp target/classes sync.SyncServer <folder> [port]   (port 0 picks a free one)
 */
package sync;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class SyncServer implements HttpHandler {
    // Seconds until the browser asks for an entry again.
    private static final int INTERVAL = 60;
    private final File dir;

    private SyncServer(File dir) {
        this.dir = dir;
    }

    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
        server.createContext("/", new SyncServer(dir));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("sync server on 127.0.0.1:" + server.getAddress().getPort());
    }

    public void handle(HttpExchange x) throws IOException {
        byte[] request = readAll(x.getRequestBody());
        String server = "127.0.0.1:" + x.getLocalAddress().getPort();
        String form = new String(request, "ISO-8859-1");
        byte[] answer;
        if (form.startsWith("web_url=") && form.contains("&web_name=")) {
            answer = receive("report " + URLDecoder.decode(form.substring(8, form.indexOf('&')), "UTF-8"));
        } else if (form.startsWith("web_url=")) {
            answer = verdict(URLDecoder.decode(form.substring(8), "UTF-8"));
        } else if (request.length > 16 && (request[0] == 91 || request[0] == 93 || request[0] == 95 || request[0] == 97)) {
            answer = binary(request[0], fields(request, 16, request.length), server);
        } else {
            answer = null;
        }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(answer == null ? 400 : 200, answer == null ? -1 : answer.length);
        OutputStream out = x.getResponseBody();
        if (answer != null) {
            out.write(answer);
        }
        out.close();
    }

    // Every resource of the folder, in the group of the items the browser asks for (label, text).
    // The messages entry's text counts the messages sent, so only later lines of messages.txt go.
    private byte[] sync(List<Object[]> request, String server) throws IOException {
        String group = "null";
        int sent = 0;
        for (Object[] f : request) {
            if ((Integer) f[0] == 4) {
                group = text(fields((byte[]) f[2]), 1, group);
                String text = text(fields((byte[]) f[2]), 2, "");
                sent = text.startsWith("messages=") ? Integer.parseInt(text.substring(9)) : sent;
            }
        }
        Out answer = new Out();
        Out list = new Out();
        for (String[] s : lines("search.txt", "\\|")) {
            list.struct(1, new Out().text(1, s[0]).text(2, s[1]).bytes(3, file(s[0] + ".png")));
        }
        item(answer, "sl_start_search", group, list, "");
        list = new Out();
        List<String[]> messages = lines("messages.txt", "\\|");
        for (int id = sent; id < messages.size(); id++) {
            String[] m = messages.get(id);
            Out msg = new Out().struct(1, new Out().bytes(1, m[0].getBytes("UTF-8"))).num(2, id);
            if (m.length > 2) {
                msg.text(5, m[1]).text(6, m[2]);
            }
            list.struct(1, msg);
        }
        item(answer, "bc_msg", group, list, "messages=" + messages.size());
        list = new Out();
        for (String[] s : lines("settings.txt", "=")) {
            list.struct(1, new Out().text(2, s[0]).text(3, s[1].replace("%SERVER%", server)));
        }
        // The settings entry goes under the key that SyncManager.applyUcSettings reads.
        item(answer, "", group, list, "");
        list = new Out();
        for (String[] s : lines("sidebar.txt", "\\|")) {
            list.struct(1, new Out().text(1, s[0]).text(2, s[1]).bytes(3, file(s[0] + ".png")));
        }
        for (String name : dir.list()) {
            if (name.startsWith("lp_") && name.endsWith(".html")) {
                item(answer, name.substring(0, name.length() - 5), group, new Out().bytes(1, file(name)), "");
            }
        }
        item(answer, "sl_side_bar", group, list, "");
        list = new Out();
        for (String[] s : lines("slots.txt", "\\|")) {
            list.struct(1, new Out().text(1, s[0]).text(2, s[1]).bytes(4, file(s[0] + ".png")));
        }
        // The slot-key prefix SyncManager reads is empty, so the rotating slots of page 1 go under "1".
        item(answer, "1", group, list, "");
        return frame(answer);
    }

    // One entry of a sync answer: key, label, interval, flags 0, two unused numbers, text, payload.
    private static void item(Out answer, String key, String group, Out payload, String text) throws IOException {
        if (payload.size() > 0) {
            answer.struct(1, new Out().text(1, key).text(2, group).num(3, INTERVAL).num(4, 0).num(5, 0).num(6, 0)
                    .text(7, text).bytes(8, payload.toByteArray()));
        }
    }

    // The requests the browser writes with InputHandler, by the type in the first byte of their head.
    private byte[] binary(byte type, List<Object[]> request, String server) throws IOException {
        if (type == 91) {
            return sync(request, server);
        } else if (type == 93) {
            String hosts = "stats";
            for (Object[] f : fields(field(request, 5))) {
                if ((Integer) f[0] == 5) {
                    List<Object[]> host = fields((byte[]) f[2]);
                    hosts += " " + text(host, 1, "") + "=" + number(host, 2);
                }
            }
            return receive(hosts);
        } else if (type == 95) {
            return receive("state " + number(request, 3));
        }
        // An upload (a struct under tag 3) is a registration; else the icons asked for.
        byte[] upload = field(request, 3);
        return upload == null ? icons(request) : receive("register " + text(fields(field(fields(upload), 3)), 7, ""));
    }

    // A report kept as a line of received.txt; the answer is an empty one.
    private byte[] receive(String line) throws IOException {
        synchronized (SyncServer.class) {
            Files.write(new File(dir, "received.txt").toPath(), (line + "\n").getBytes("UTF-8"),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        return frame(new Out());
    }

    // Code, text, and the key the browser files it under: the address's path without its first '/'.
    private byte[] verdict(String url) throws IOException {
        int code = 0;
        for (String[] v : lines("verdicts.txt", " ")) {
            if (code == 0 && url.contains(v[0])) {
                code = Integer.parseInt(v[1]);
            }
        }
        String path = url.replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("[?#].*", "");
        return frame(new Out().num(1, code).text(2, "").text(3, path.length() > 0 ? path.substring(1) : ""));
    }

    // The icons asked for (field 6) at the size asked (fields 3 and 4), from host.png.
    private byte[] icons(List<Object[]> request) throws IOException {
        Out answer = new Out();
        for (Object[] f : request) {
            String url = (Integer) f[0] == 6 ? new String((byte[]) f[2], "UTF-8") : null;
            byte[] icon = url == null ? new byte[0] : file(url.replaceFirst("^[a-z]+://", "").replaceFirst("[/:?].*", "") + ".png");
            if (icon.length > 0) {
                answer.struct(1, new Out().num(1, number(request, 3)).num(2, number(request, 4)).text(4, url).bytes(5, icon));
            }
        }
        return frame(answer);
    }

    // The 16-byte head (answer type, unpacked), the body, and 2 closing bytes: the body's sum.
    private static byte[] frame(Out body) throws IOException {
        byte[] b = body.toByteArray();
        int sum = 0;
        for (byte c : b) {
            sum += c & 0xFF;
        }
        Out out = new Out();
        out.write(141);
        out.write(new byte[15]);
        out.write(b);
        out.writeShort(sum);
        return out.toByteArray();
    }

    private List<String[]> lines(String name, String separator) throws IOException {
        List<String[]> result = new ArrayList<String[]>();
        for (String line : new String(file(name), "UTF-8").split("\n")) {
            if (line.trim().length() > 0) {
                result.add(line.trim().split(separator, -1));
            }
        }
        return result;
    }

    private byte[] file(String name) throws IOException {
        File f = new File(dir, name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
    }

    // The fields of a struct: {tag, type, Integer or byte[]}.
    private static List<Object[]> fields(byte[] b, int from, int to) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b, from, to - from));
        List<Object[]> result = new ArrayList<Object[]>();
        while (in.available() > 0) {
            int tag = in.readByte();
            int type = in.readByte();
            Object value;
            if (type == 1) {
                value = in.readInt();
            } else {
                byte[] v = new byte[in.readInt()];
                in.readFully(v);
                value = v;
            }
            result.add(new Object[] {tag, type, value});
        }
        return result;
    }

    private static List<Object[]> fields(byte[] b) throws IOException {
        return fields(b, 0, b.length);
    }

    // The bytes of the field of that tag: a struct's, a text's or a byte field's.
    private static byte[] field(List<Object[]> fields, int tag) {
        for (Object[] f : fields) {
            if ((Integer) f[0] == tag && f[2] instanceof byte[]) {
                return (byte[]) f[2];
            }
        }
        return null;
    }

    private static String text(List<Object[]> fields, int tag, String absent) throws IOException {
        for (Object[] f : fields) {
            if ((Integer) f[0] == tag) {
                return new String((byte[]) f[2], "UTF-8");
            }
        }
        return absent;
    }

    private static int number(List<Object[]> fields, int tag) {
        for (Object[] f : fields) {
            if ((Integer) f[0] == tag && f[2] instanceof Integer) {
                return (Integer) f[2];
            }
        }
        return 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    // Writes fields: a tag, a type, then an int (1) or a length and bytes (12 text, 13 bytes, 14 fields).
    private static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        Out num(int tag, int value) throws IOException {
            writeByte(tag);
            writeByte(1);
            writeInt(value);
            return this;
        }

        Out text(int tag, String value) throws IOException {
            return field(tag, 12, value.getBytes("UTF-8"));
        }

        Out bytes(int tag, byte[] value) throws IOException {
            return field(tag, 13, value);
        }

        Out struct(int tag, Out fields) throws IOException {
            return field(tag, 14, fields.toByteArray());
        }

        private Out field(int tag, int type, byte[] value) throws IOException {
            writeByte(tag);
            writeByte(type);
            writeInt(value.length);
            write(value);
            return this;
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
