/*
 * Runs CacheFetcher.parseHtml on HTML strings and byte arrays and checks the page it builds by
 * walking its Chunk tree of blocks and its byte-array records. A local HTTP server started once
 * for the class serves stylesheets and images from the files table and logs each requested path in
 * asked, so tests can check what the parser fetched. Records are decoded by fixed offsets: the
 * type byte at 0, font, colour, flags and link index in the header, and UTF-16 text from byte 35.
 * Form, link and refresh results are read from page.forms, collectFields and the parser's return
 * value.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** HtmlRenderer run as CacheFetcher.parseHtml runs it, read back through the page it writes. */
public class HtmlRendererTest {
    // PageBuilder record layout and types.
    private static final int FONT = 13, COLOR = 14, FLAGS = 22, LINK = 23, HDR = 35;
    /**
     * Values of a record's type byte (byte 0) or a chunk's data[0] for breaks, links, and table,
     * row and cell blocks.
     */
    private static final int T_BREAK = 3, T_LINK_TEXT = 4, T_LINK_IMAGE = 5, T_TABLE = 12, T_ROW = 15, T_CELL = 16;

    private static ServerSocket server;
    /** Served files by path; the paths asked for, in order. */
    private static final Hashtable files = new Hashtable();
    private static final Vector asked = new Vector();
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        KeyBindingTest.reset();
        // Starts the emulator without a window and runs WebClient in it, which sets up
        // WebClient.engine for the loaders below.
        Headless.main(new String[] { "--appclassloader", "system", "app.browser.WebClient" });
        // Loopback only, on a free port; base ends in /dir/ so relative addresses in the pages
        // resolve under it.
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + server.getLocalPort() + "/dir/";
        // Accepts connections forever, each on its own thread; closing the socket in stop makes
        // accept throw, which ends the loop. As a daemon it cannot keep the JVM alive.
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        new Thread() {
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    }
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    // One connection: requests are answered with their file (or 404) and a Content-Length, kept
    // alive until the client closes.
    private static void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                StringBuffer head = new StringBuffer();
                int c = 0;
                // Each request head is read byte by byte to its blank line; requests carry no body
                // here.
                while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
                    head.append((char) c);
                }
                // End of stream before a full head means the client closed the connection.
                if (c < 0) {
                    break;
                }
                // The second space-separated token of the request line is the path, e.g. "GET
                // /dir/s.css HTTP/1.1" gives "/dir/s.css".
                String path = head.toString().split(" ")[1];
                asked.addElement(path);
                byte[] body = (byte[]) files.get(path);
                String status = body == null ? "404 Not Found" : "200 OK";
                // An unknown path gets 404 with an empty body, still with Content-Length 0, so a
                // kept-alive client knows where the reply ends.
                body = body == null ? new byte[0] : body;
                out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                out.write(body);
                out.flush();
            }
            s.close();
        } catch (Exception e) {
        }
    }

    private Vector refresh;

    private PageBuilder parse(byte[] html, String charset) throws Exception {
        PageBuilder page = PageBuilder.create();
        // The page claims base + page.html as its address, so "img/one.png" resolves to
        // /dir/img/one.png on the test server.
        page.setUrl(base + "page.html");
        CacheFetcher loader = new CacheFetcher(WebClient.engine, null, CacheFetcher.request(null, null, 0, page));
        // The parser's return value holds the meta refresh entries; it is kept for the refresh
        // test.
        refresh = loader.parseHtml(new ByteArrayInputStream(html), charset, page, null);
        return page;
    }

    private PageBuilder parse(String html) throws Exception {
        return parse(html.getBytes("UTF-8"), null);
    }

    private static String text(byte[] r) {
        StringBuffer t = new StringBuffer();
        // From offset 35 every byte pair is one big-endian char; e.g. bytes 0x25 0xCF give the
        // bullet U+25CF.
        for (int k = HDR; k + 1 < r.length; k += 2) {
            t.append((char) ((r[k] & 0xFF) << 8 | r[k + 1] & 0xFF));
        }
        return t.toString();
    }

    /** The records of c and its blocks in document order; blocks go into chunks. */
    private static void walk(Chunk c, Vector records, Vector chunks) {
        for (int i = 0; i < c.count; i++) {
            if (c.items[i] instanceof Chunk) {
                chunks.addElement(c.items[i]);
                walk((Chunk) c.items[i], records, chunks);
            } else {
                records.addElement(c.items[i]);
            }
        }
    }

    private static Vector records(PageBuilder page) {
        Vector v = new Vector();
        walk(page.treeCursor, v, new Vector());
        return v;
    }

    /**
     * Returns the first record whose whole text matches; a missing text fails the test with that
     * text in the message.
     */
    private static byte[] record(PageBuilder page, String text) {
        Vector v = records(page);
        for (int i = 0; i < v.size(); i++) {
            if (text.equals(text((byte[]) v.elementAt(i)))) {
                return (byte[]) v.elementAt(i);
            }
        }
        throw new AssertionError("no text " + text);
    }

    private static Chunk blockOf(PageBuilder page, String text) {
        byte[] r = record(page, text);
        Vector chunks = new Vector();
        // The root is added first because walk lists only nested chunks, and top-level records
        // must still find their block.
        chunks.addElement(page.treeCursor);
        walk(page.treeCursor, new Vector(), chunks);
        for (int i = 0; i < chunks.size(); i++) {
            Chunk c = (Chunk) chunks.elementAt(i);
            for (int k = 0; k < c.count; k++) {
                // Identity, not content, is compared, so the record found is the exact one from
                // record.
                if (c.items[k] == r) {
                    return c;
                }
            }
        }
        return null;
    }

    private static int color(PageBuilder page, String text) {
        return StringUtil.readInt(record(page, text), COLOR);
    }

    @Test
    public void textKeepsItsFontsAndColours() throws Exception {
        PageBuilder page = parse("<p>a <b>bold</b> <font color=\"#ff0000\">red</font> <small>small</small> <del>gone</del></p>end");
        // The assertions take font bit 1 as bold and 8 as small, with bit 1 of the flags marking
        // deleted text.
        assertEquals(0, record(page, "a ")[FONT]);
        assertEquals(1, record(page, "bold")[FONT]);
        assertEquals(0xff0000, color(page, "red"));
        assertEquals(8, record(page, "small")[FONT]);
        assertEquals(1, record(page, "gone")[FLAGS] & 1);
        assertEquals(0, record(page, "end")[FLAGS] & 1);
    }

    @Test
    public void headingsAreBigAndBoldBlocksLikeParagraphs() throws Exception {
        PageBuilder page = parse("<h1>Top</h1><h5>Low</h5><p>Para</p>");
        // Here h1 gets bold plus 16 and h5 bold plus 8, while a paragraph keeps font 0.
        assertEquals(1 | 16, record(page, "Top")[FONT]);
        assertEquals(1 | 8, record(page, "Low")[FONT]);
        assertEquals(0, record(page, "Para")[FONT]);
        Chunk top = blockOf(page, "Top");
        // Each heading and paragraph sits in its own block, not directly in the root.
        assertTrue(top != page.treeCursor && top != blockOf(page, "Para"));
    }

    @Test
    public void listItemsGetBulletsOrNumbersAndEndTheLine() throws Exception {
        PageBuilder page = parse("<ul><li>a</li><li>b</li></ul><ol><li>x</li><li>y</li></ol>");
        Vector v = records(page);
        // Line breaks show as records with empty text; each item carries its bullet or number,
        // "1." and "2." for the ordered list, before its text.
        String[] texts = {"", "\u25cfa", "", "\u25cfb", "", "", "1.x", "", "2.y", ""};
        assertEquals(texts.length, v.size());
        for (int i = 0; i < texts.length; i++) {
            byte[] r = (byte[]) v.elementAt(i);
            assertEquals(texts[i], text(r));
            assertEquals(texts[i].length() == 0, r[0] == T_BREAK);
        }
    }

    @Test
    public void tablesAreRowsOfCellsFramedByTheirBorder() throws Exception {
        PageBuilder page = parse("<table border=\"2\"><tr><td>A</td><td>B</td></tr><tr><td>C</td></tr></table>after<br>");
        Chunk cell = blockOf(page, "A");
        // The block of a cell's text is the cell; its parent is the row and the row's parent is
        // the table.
        Chunk table = cell.parent.parent;
        assertEquals(T_CELL, cell.data[0]);
        assertEquals(T_ROW, cell.parent.data[0]);
        assertEquals(T_TABLE, table.data[0]);
        // The border width is kept in the low byte of the table's flags.
        assertEquals(2, table.flags & 0xFF);
        assertEquals(2, table.count);
        assertTrue(blockOf(page, "B") == cell.parent.items[1]);
        assertTrue(blockOf(page, "C").parent == table.items[1]);
        // Text after the table lands in the block that holds the table.
        assertTrue(blockOf(page, "after") == table.parent);
    }

    @Test
    public void linksCoverTheirTextAndKeepTheirAddress() throws Exception {
        PageBuilder page = parse("<a href=\"next.html?q=1\">go</a> after <a href=\"/top.html\">up</a>");
        byte[] go = record(page, "go");
        assertEquals(T_LINK_TEXT, go[0]);
        // A LINK value of 0 marks text outside any link; a link's value indexes the Field holding
        // its resolved address.
        assertEquals(0, StringUtil.readInt(record(page, " after "), LINK));
        assertEquals(base + "next.html?q=1", ((PageBuilder.Field) page.forms.elementAt(StringUtil.readInt(go, LINK))).value);
        String up = ((PageBuilder.Field) page.forms.elementAt(StringUtil.readInt(record(page, "up"), LINK))).value;
        assertEquals(base.substring(0, base.length() - 4) + "top.html", up);
    }

    @Test
    public void imagesAreAddedAndQueuedOnTheLoader() throws Exception {
        files.put("/dir/img/one.png", new byte[] {1, 2, 3});
        PageBuilder page = parse("<p><img src=\"img/one.png\" alt=\"one\"></p>");
        Vector v = records(page);
        assertEquals(1, v.size());
        assertEquals(T_LINK_IMAGE, ((byte[]) v.elementAt(0))[0]);
        // The image is fetched by the loader after parsing returns, so the request log is polled
        // for up to about five seconds.
        for (int i = 0; i < 100 && !asked.contains("/dir/img/one.png"); i++) {
            Thread.sleep(50);
        }
        assertTrue(asked.contains("/dir/img/one.png"));
    }

    @Test
    public void theTitleIsThePageTitle() throws Exception {
        assertEquals("Fish & Chips", parse("<head><title> Fish  &amp; Chips </title></head><body>x</body>").getTitle());
    }

    @Test
    public void styleSheetsLinkedEmbeddedAndInlineStyleText() throws Exception {
        files.put("/dir/s.css", ".l { color: #ff0000; text-align: center }".getBytes());
        PageBuilder page = parse("<link rel=\"stylesheet\" type=\"text/css\" href=\"s.css\">"
                + "<style>.e { color: #00ff00; font-weight: bold }</style>"
                + "<div class=\"l\">linked</div><span class=\"e\">embedded</span><span style=\"color: #0000ff; font-size: large\">inline</span>");
        assertEquals(0xff0000, color(page, "linked"));
        // The assertion takes style[8] equal to 4 for the linked rule's text-align: center on the
        // div's block.
        assertEquals(4, blockOf(page, "linked").style[8]);
        assertEquals(0x00ff00, color(page, "embedded"));
        assertEquals(1, record(page, "embedded")[FONT]);
        assertEquals(0x0000ff, color(page, "inline"));
        assertEquals(16, record(page, "inline")[FONT]);
    }

    @Test
    public void aLinkedSheetAfterAnImageStillStylesWhatFollows() throws Exception {
        // The image is done while the parser waits for the sheet; only the sheet lets it go on.
        files.put("/dir/after.css", ".m { color: #ff0000 }".getBytes());
        files.put("/dir/img/before.png", new byte[] {1, 2, 3});
        PageBuilder page = parse("<img src=\"img/before.png\"><link rel=\"stylesheet\" type=\"text/css\" href=\"after.css\">"
                + "<div class=\"m\">linked</div>");
        // The colour shows the linked sheet applied to the div that follows it.
        assertEquals(0xff0000, color(page, "linked"));
    }

    @Test
    public void cssSelectionGoesTagClassIdInlineAndDescendant() throws Exception {
        PageBuilder page = parse("<style>span { color: #000001 } .c { color: #000002 } #i { color: #000003 }"
                + " div span { font-weight: bold } .box .c { background-color: #000009 }</style>"
                + "<div class=\"box\"><span>t</span><span class=\"c\">c</span><span id=\"i\" class=\"c\">i</span>"
                + "<span id=\"i\" class=\"c\" style=\"color: #000004\">s</span></div><span class=\"c\">out</span>");
        // t matches only the tag rule; c also matches the class rule, i the id rule, and s's
        // inline style beats all three.
        assertEquals(1, color(page, "t"));
        assertEquals(2, color(page, "c"));
        assertEquals(3, color(page, "i"));
        assertEquals(4, color(page, "s"));
        assertEquals(1, record(page, "t")[FONT]);
        // The int at offset 18 holds the background colour, 9 from the ".box .c" rule, and -1
        // where no rule sets one.
        assertEquals(9, StringUtil.readInt(record(page, "c"), 18));
        // "out" lies outside the box div, so the class rule applies but neither descendant rule
        // does.
        assertEquals(2, color(page, "out"));
        assertEquals(0, record(page, "out")[FONT]);
        assertEquals(-1, StringUtil.readInt(record(page, "out"), 18));
    }

    @Test
    public void metaRefreshGivesTheLoaderItsDelayAndAddress() throws Exception {
        parse("<head><meta http-equiv=\"Refresh\" content=\"3; URL='../next.html'\"></head>x");
        assertEquals(1, refresh.size());
        // The refresh entry is "Refresh|" then the delay, a semicolon and the address;
        // "../next.html" from /dir/ resolves to the host root.
        assertEquals("Refresh|3;" + base.substring(0, base.length() - 4) + "next.html", refresh.elementAt(0));
    }

    @Test
    public void aMetaCharsetSwitchesTheDecodingOfWhatFollows() throws Exception {
        String chinese = "\u4e2d\u6587";
        byte[] a = ("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\"></head><p>" + chinese + "</p>").getBytes("GB2312");
        assertNotNull(record(parse(a, null), chinese));
        byte[] b = ("<head><meta charset=\"GB2312\"></head><p>" + chinese + "</p>").getBytes("GB2312");
        assertNotNull(record(parse(b, null), chinese));
        // A charset the response named stays.
        byte[] c = ("<meta charset=\"gb2312\"><p>" + chinese + "</p>").getBytes("UTF-8");
        // These bytes are UTF-8 and the caller passes utf-8, so the gb2312 meta must not switch
        // the decoding.
        assertNotNull(record(parse(c, "utf-8"), chinese));
    }

    @Test
    public void formControlsAreRecordedWithTheirValues() throws Exception {
        PageBuilder page = parse("<form action=\"s\" method=\"post\"><input name=\"t\" value=\"tv\" maxlength=\"5\">"
                + "<input type=\"password\" name=\"p\" value=\"pv\"><input type=\"hidden\" name=\"h\" value=\"hv\">"
                + "<input type=\"checkbox\" name=\"c1\" value=\"on1\" checked><input type=\"checkbox\" name=\"c2\" value=\"on2\">"
                + "<input type=\"radio\" name=\"r\" value=\"a\" checked><input type=\"radio\" name=\"r\" value=\"b\" checked>"
                + "<select name=\"s\"><option value=\"1\">One<option value=\"2\" selected>Two</select>"
                + "<textarea name=\"ta\">line 1\nline 2</textarea><input name=\"d\" value=\"dv\" disabled>"
                + "<input type=\"submit\" value=\"Send\"></form>");
        String[][] f = page.collectFields();
        // The unchecked checkbox c2 and the submit button have no entries; of two checked radios
        // named r, the later value b is sent, and the disabled field still counts.
        String[] names = {"t", "p", "h", "c1", "r", "s", "ta", "d"};
        String[] values = {"tv", "pv", "hv", "on1", "b", "2", "line 1\nline 2", "dv"};
        assertEquals(names.length, f[0].length);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], f[0][i]);
            assertEquals(values[i], f[1][i]);
        }
        // Field objects of form 1 in order, including the submit button as the last one.
        Vector fields = page.getFields(1);
        PageBuilder.Field text = (PageBuilder.Field) fields.elementAt(0);
        assertEquals(5, text.limit);
        assertEquals(3, ((PageBuilder.Field) fields.elementAt(1)).type);
        assertEquals("Send", ((PageBuilder.Field) fields.elementAt(fields.size() - 1)).value);
        // Entry 1 of page.forms is the form itself: its value is the resolved action and method 1
        // stands for post.
        PageBuilder.Field form = (PageBuilder.Field) page.forms.elementAt(1);
        assertEquals(base + "s", form.value);
        assertEquals(1, form.method);
    }

    @Test
    public void writeMultipartWritesOnePartPerNamedField() throws Exception {
        PageBuilder page = PageBuilder.create();
        CacheFetcher loader = new CacheFetcher(WebClient.engine, null, CacheFetcher.request(null, null, 0, page));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The parts show which names are skipped: an empty name and clientAction get no part,
        // while b with a null value gets a part with an empty body.
        HtmlRenderer.writeMultipart(new String[] {"a", "", "clientAction", "b"}, new String[] {"1", "x", "y", null},
                "UTF-8", out, page, loader);
        assertEquals("--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
                + "--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n\r\n"
                + "--FlPm4LpSXsE--\r\n", new String(out.toByteArray(), "UTF-8"));
    }
}
