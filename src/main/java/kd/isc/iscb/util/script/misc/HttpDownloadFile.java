/*
 * Copies a whole stream through an 8 KB buffer and counts the bytes; the caller keeps both
 * streams.
 */
package kd.isc.iscb.util.script.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for downloading files.
 */
public final class HttpDownloadFile {

    private HttpDownloadFile() {
    }

    /**
     * Copies everything left in the input to the output and returns the number of bytes copied.
     * Neither stream is closed.
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        // read returns -1 only at the end of the stream, so every non-negative count is written;
        // the long total can count past 2 GB.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
            total += n;
        }
        // Flushes so any buffered output goes out before the count is returned.
        out.flush();
        return total;
    }
}
