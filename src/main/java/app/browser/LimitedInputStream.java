/*
 * Caps how many bytes can be read through a wrapped stream: both read methods count the bytes they
 * return and report end of stream once the count reaches maxBytes, which callers may change
 * between reads.
 */
package app.browser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most maxBytes bytes from the wrapped stream, then reports the end of the stream.
 */
public final class LimitedInputStream extends InputStream {
    public int maxBytes = Integer.MAX_VALUE;
    private final InputStream in;
    private int count = 0;

    public LimitedInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (count >= maxBytes) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (count >= maxBytes) {
            return -1;
        }
        // The request shrinks to the bytes left, so with maxBytes 10 and count 7 a 100-byte read
        // asks for at most 3.
        int n = in.read(b, off, Math.min(len, maxBytes - count));
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
