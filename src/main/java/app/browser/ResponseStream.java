package app.browser;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response as the markup parsers read it. It counts the bytes delivered, and once
 * stopped it reports the end of the stream, so a parser reading it winds down at its next read.
 */
public final class ResponseStream extends InputStream {
    int count = 0;
    boolean stopped = false;
    private final InputStream in;

    public ResponseStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        int b = stopped ? -1 : in.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = stopped ? -1 : in.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public void close() throws IOException {
        stopped = true;
        in.close();
    }
}
