/*
 * Runs one network check on a background thread. opKey picks ping, telnet or curl, and any other
 * value, null included, runs the speed test. Every Throwable is turned into a failure message, so
 * exactly one "check_result" is always written, and only at the end. Network waits are bounded by
 * TIMEOUT, except the speed test, which has no limit of its own here.
 */
package kd.isc.iscb.platform.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * One network check from this server, run in the background: ping (is the host reachable),
 * telnet (does the port accept a TCP connection), curl (the HTTP reply of the URL) or speed
 * test (how long the system connection's test takes). The report is put in the page cache under
 * "check_result", which the form polls.
 */
public class CheckNetWorkThread implements Runnable {
    /**
     * Milliseconds. Used for the ping, the telnet connect and the curl connect; the curl read
     * waits twice as long (10 s).
     */
    private static final int TIMEOUT = 5000;
    /**
     * At most this many bytes of the reply body are put in the report.
     */
    private static final int MAX_BODY = 2048;
    private final String ip;
    private final int port;
    private final String url;
    private final IPageCache pageCache;
    private final String opKey;
    private final long dblinkId;

    public CheckNetWorkThread(String ip, int port, String url, IPageCache pageCache, String opKey, long dblinkId) {
        this.ip = ip;
        this.port = port;
        this.url = url;
        this.pageCache = pageCache;
        this.opKey = opKey;
        this.dblinkId = dblinkId;
    }

    @Override
    public void run() {
        String result;
        try {
            if ("check_ping".equals(opKey)) {
                result = ping();
            } else if ("check_telnet".equals(opKey)) {
                result = telnet();
            } else if ("check_curl".equals(opKey)) {
                result = curl();
            } else {
                result = speedTest();
            }
        } catch (Throwable e) {
            result = ResManager.loadKDString("检查失败：", "CheckNetWorkThread_0", "isc-iscb-platform-core") + e;
        }
        // A single write at the end: the form sees nothing until the check has finished.
        pageCache.put("check_result", result);
    }

    private String ping() throws IOException {
        // An unknown host throws here and is reported through the generic failure text in run.
        InetAddress address = InetAddress.getByName(ip);
        long start = System.nanoTime();
        boolean reachable = address.isReachable(TIMEOUT);
        // Nanoseconds to milliseconds, truncated, for example 12,345,678 ns gives 12 ms. Name
        // resolution above is not included.
        long ms = (System.nanoTime() - start) / 1000000;
        return reachable ? String.format("ping %s (%s): reachable, %d ms", ip, address.getHostAddress(), ms)
                : String.format("ping %s (%s): no reply within %d ms", ip, address.getHostAddress(), TIMEOUT);
    }

    private String telnet() {
        long start = System.nanoTime();
        // The socket is closed as soon as the connect succeeds, so only whether the port accepts a
        // connection is tested. Connect errors are reported here as "failed", not through run's
        // catch.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
            return String.format("telnet %s %d: connected, %d ms", ip, port, (System.nanoTime() - start) / 1000000);
        } catch (IOException e) {
            return String.format("telnet %s %d: failed, %s", ip, port, e);
        }
    }

    private String curl() throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(TIMEOUT);
        http.setReadTimeout(TIMEOUT * 2);
        try {
            StringBuilder sb = new StringBuilder("curl ").append(url).append('\n');
            // Sends the request. Failures to connect or read propagate to run's catch.
            int code = http.getResponseCode();
            sb.append("HTTP ").append(code).append(' ').append(http.getResponseMessage()).append('\n');
            for (Map.Entry<String, List<String>> h : http.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key; it is skipped because
                // it was appended above.
                if (h.getKey() != null) {
                    sb.append(h.getKey()).append(": ").append(String.join(", ", h.getValue())).append('\n');
                }
            }
            // For codes of 400 and above getInputStream throws, so the error stream is read
            // instead, and it may be null.
            InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream();
            if (in != null) {
                try (InputStream body = in) {
                    // The body is decoded as UTF-8 whatever its declared charset. A multi-byte
                    // character cut at the limit appears as a replacement character.
                    byte[] bytes = body.readNBytes(MAX_BODY);
                    sb.append('\n').append(new String(bytes, StandardCharsets.UTF_8));
                }
            }
            return sb.toString();
        } finally {
            // In finally, so the connection is released even when reading fails.
            http.disconnect();
        }
    }

    private String speedTest() {
        final int times = 3;
        long total = 0;
        // Paired with the pop in finally, so the two stay balanced even when getting the
        // connection or a test throws.
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(dblinkId)) {
            for (int i = 0; i < times; i++) {
                long start = System.nanoTime();
                cn.getFactory().test(cn);
                total += System.nanoTime() - start;
            }
        } finally {
            ConnectionManager.popResLicense();
        }
        // Average in milliseconds with integer division, for example 45,000,000 ns in total over 3
        // runs gives 15 ms.
        return String.format("speed test: %d round trips, %d ms on average", times, total / times / 1000000);
    }
}
