/*
 * SnapshotThread builds one task per screenshot and calls execute off the paint thread. execute
 * turns the target into a file URL and opens the file, creating it or emptying it. writeBmp then
 * streams a 54-byte header and the scaled pixel rows into it. With report set, an alert shows the
 * saved URL or the failure.
 */
package app.browser;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

/**
 * Writes a screenshot as a 24-bit BMP through JSR-75. The quality level (1 Micro .. 4 High,
 * higher counts as 4) scales both sides to quality/4 of the screen.
 */
public final class SnapshotTask {
    private final GameCanvas canvas;
    private final String target;
    private final Image shot;
    private final int quality;
    private final boolean report;

    public SnapshotTask(GameCanvas canvas, String target, Image shot, int quality, boolean report) {
        this.canvas = canvas;
        this.target = target;
        this.shot = shot;
        this.quality = quality;
        this.report = report;
    }

    /**
     * Saves the shot; with report set, the outcome is shown through canvas.showAlert.
     */
    public void execute() {
        FileConnection fc = null;
        OutputStream out = null;
        try {
            // A bare path becomes a file: URL, an empty one the first root; a folder gets a
            // time-stamped file name.
            String url = target;
            if (!url.startsWith("file:")) {
                while (url.startsWith("/")) {
                    url = url.substring(1);
                }
                url = "file:///" + url;
            }
            if (url.equals("file:///")) {
                // With no roots, nextElement throws, and the catch below reports the failure.
                url = url + FileSystemRegistry.listRoots().nextElement();
            }
            if (url.endsWith("/")) {
                url = url + "snap" + System.currentTimeMillis() + ".bmp";
            }
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // Truncating first stops a shorter image from leaving the old file's tail behind.
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            out = fc.openOutputStream();
            writeBmp(out);
            out.close();
            // Clearing out keeps the finally block from closing the stream a second time.
            out = null;
            if (report) {
                canvas.showAlert(WebClient.dialogLabels[48], " " + url);
            }
        }
        catch (Throwable t) {
            // The failure alert shows the raw target, not the resolved URL.
            if (report) {
                canvas.showAlert(WebClient.dialogLabels[50], target);
            }
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException _ignored) {}
            try {
                if (fc != null) {
                    fc.close();
                }
            }
            catch (IOException _ignored) {}
        }
    }

    private void writeBmp(OutputStream out) throws IOException {
        int sw = shot.getWidth();
        int sh = shot.getHeight();
        // Quality is clamped to 1..4. A 240x320 shot at quality 2 gives 120x160, and Math.max
        // keeps each side at least 1.
        int q = quality < 1 ? 1 : quality > 4 ? 4 : quality;
        int dw = Math.max(1, sw * q / 4);
        int dh = Math.max(1, sh * q / 4);
        // Rows are padded to 4 bytes and stored bottom-up.
        int rowSize = (dw * 3 + 3) & ~3;
        byte[] head = new byte[54];
        head[0] = 'B';
        head[1] = 'M';
        // At dw=121, rowSize is (363+3)&~3 = 364, so the file holds 54 + 364*dh bytes.
        putInt(head, 2, 54 + rowSize * dh, 4);
        putInt(head, 10, 54, 4);
        putInt(head, 14, 40, 4);
        putInt(head, 18, dw, 4);
        putInt(head, 22, dh, 4);
        putInt(head, 26, 1, 2);
        putInt(head, 28, 24, 2);
        putInt(head, 34, rowSize * dh, 4);
        // 2835 pixels per metre is about 72 dpi.
        putInt(head, 38, 2835, 4);
        putInt(head, 42, 2835, 4);
        out.write(head);
        int[] src = new int[sw];
        byte[] row = new byte[rowSize];
        for (int y = dh - 1; y >= 0; y--) {
            // Nearest-neighbour sampling: with sh=320 and dh=160, output row 159 reads source row
            // 318.
            shot.getRGB(src, 0, sw, 0, y * sh / dh, sw, 1);
            for (int x = 0, i = 0; x < dw; x++) {
                int p = src[x * sw / dw];
                // getRGB gives 0xAARRGGBB. BMP stores blue, green, red, and alpha is dropped.
                row[i++] = (byte) p;
                row[i++] = (byte) (p >> 8);
                row[i++] = (byte) (p >> 16);
            }
            out.write(row);
        }
    }

    // Little-endian, n bytes
    private static void putInt(byte[] b, int off, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}
