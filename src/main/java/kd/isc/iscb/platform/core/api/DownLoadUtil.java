/*
 * Opens the URL, reads the whole reply into memory and decodes it as UTF-8; a connect or read
 * failure leaves getData as an exception.
 */
package kd.isc.iscb.platform.core.api;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/** Reads an uploaded file, by the URL its upload gave, as UTF-8 text. */
public class DownLoadUtil {

    public static String getData(String url) throws Exception {
        URLConnection conn = new URL(url).openConnection();
        // Connecting may take up to 10 s, and each read up to 30 s, before a timeout exception.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try (InputStream in = conn.getInputStream()) {
            String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // a byte order mark is not part of the text
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        }
    }
}
