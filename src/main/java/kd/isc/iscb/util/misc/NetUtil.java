/*
 * Sends HTTP requests over HttpURLConnection and reads text fully into memory. open sets up each
 * connection: decorator URL and headers, fixed timeouts, no caches. response turns the status into
 * either the body text or an IscBizException. Every request method disconnects in finally, after
 * the body has been read. asyncHttpInvoke runs httpPost on another thread with an overall wait
 * limit and parses the reply as JSON. getLocalAddress finds an address once and keeps it in a
 * volatile field for all later calls.
 */
package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.isc.iscb.util.except.IscBizException;

/**
 * HTTP calls and text reading. Failures are raised unchecked: IO errors as UncheckedIOException,
 * HTTP error statuses as IscBizException carrying the status and the response text.
 */
public final class NetUtil {

    /**
     * Milliseconds: 10 s to connect and 120 s per read wait. The read limit applies to each read,
     * not to the whole call; only asyncHttpInvoke limits the whole call.
     */
    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 120_000;
    private static final long INVOKE_TIMEOUT_SECONDS = 300;

    /**
     * Filled on first use; volatile so every thread sees the stored text. Two threads may both
     * search at first, and the last write stays.
     */
    private static volatile String localAddress;

    private NetUtil() {
    }

    /**
     * Posts the body and returns a reader over the response, decoded with the charset. The caller
     * reads it to the end, for example with readText, which also closes it.
     */
    public static Reader httpPost(String url, String body, String charset, HttpConnectionDecorator decorator) {
        // Resolved before connecting, so an unknown charset name throws before any request is
        // sent.
        Charset cs = charset(charset);
        HttpURLConnection cn = open(url, "POST", decorator);
        try {
            // Default JSON content type only when the decorator has none, in any letter case;
            // asyncHttpInvoke relies on this to send text/plain.
            if (decorator == null || !decorator.hasHeader("Content-Type")) {
                cn.setRequestProperty("Content-Type", "application/json;charset=" + cs.name());
            }
            // With a null body no output stream is opened and the request goes out with no body.
            if (body != null) {
                cn.setDoOutput(true);
                try (OutputStream out = cn.getOutputStream()) {
                    // The body is encoded in the same charset named in the default Content-Type.
                    out.write(body.getBytes(cs));
                }
            }
            // The whole response is read into a string before the finally disconnects, so the
            // returned StringReader no longer needs the connection.
            return new StringReader(response(cn, cs));
        } catch (IOException e) {
            throw new UncheckedIOException("POST " + url + " failed: " + e.getMessage(), e);
        } finally {
            cn.disconnect();
        }
    }

    /**
     * Gets the URL and returns the response text.
     */
    public static String httpGet(String url, String charset, HttpConnectionDecorator decorator) {
        HttpURLConnection cn = open(url, "GET", decorator);
        try {
            return response(cn, charset(charset));
        } catch (IOException e) {
            throw new UncheckedIOException("GET " + url + " failed: " + e.getMessage(), e);
        } finally {
            cn.disconnect();
        }
    }

    /**
     * Posts the body as UTF-8 text on a worker thread and waits for the reply, which is parsed as
     * JSON. A call still running after five minutes is abandoned with an IscBizException.
     */
    public static Object asyncHttpInvoke(String url, String body) {
        // supplyAsync with no executor runs on ForkJoinPool.commonPool(). readText drains and
        // closes the reader on that thread.
        CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
            HttpConnectionDecorator decorator = new HttpConnectionDecorator(null,
                    Collections.<String, Object>singletonMap("Content-Type", "text/plain;charset=UTF-8"));
            return readText(httpPost(url, body, "UTF-8", decorator));
        });
        try {
            // A blank reply gives null; any other text must be valid JSON.
            return Json.toObject(future.get(INVOKE_TIMEOUT_SECONDS, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so callers up the stack still see it.
            Thread.currentThread().interrupt();
            future.cancel(true);
            throw new IscBizException("Call to " + url + " was interrupted.", e);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new IscBizException("Call to " + url + " timed out.", e);
        } catch (ExecutionException e) {
            // Unchecked failures from httpPost, such as UncheckedIOException or an IscBizException
            // for an error status, reach the caller unchanged; anything else is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IscBizException(cause);
        }
    }

    /**
     * Reads the reader to its end and closes it.
     */
    public static String readText(Reader reader) {
        // A null reader gives null, not an empty string.
        if (reader == null) {
            return null;
        }
        // The try-with-resources closes the reader even when a read fails; read returns -1 at the
        // end.
        try (Reader r = reader) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n = r.read(buffer); n >= 0; n = r.read(buffer)) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the stream to its end as UTF-8. The stream is left open.
     */
    public static String readText(InputStream in) {
        return readText(in, "UTF-8");
    }

    /**
     * Reads the stream to its end with the charset. The stream is left open.
     */
    public static String readText(InputStream in, String charset) {
        if (in == null) {
            return null;
        }
        try {
            // A null or blank charset name means UTF-8.
            return new String(readBytes(in), charset(charset));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The first IPv4 address of an active, non-loopback interface, preferring site-local
     * addresses; "127.0.0.1" when there is none.
     */
    public static String getLocalAddress() {
        // The found address is kept for the life of the class, even if interfaces change later.
        String address = localAddress;
        if (address == null) {
            address = findLocalAddress();
            localAddress = address;
        }
        return address;
    }

    private static String findLocalAddress() {
        String candidate = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                        if (a.isSiteLocalAddress()) {
                            return a.getHostAddress();
                        }
                        if (candidate == null) {
                            candidate = a.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // falls back below
        }
        if (candidate != null) {
            return candidate;
        }
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (local instanceof Inet4Address) {
                return local.getHostAddress();
            }
        } catch (UnknownHostException e) {
            // falls back below
        }
        return "127.0.0.1";
    }

    /**
     * The URL is decorated before the connection is made, because it cannot change afterwards.
     * Headers are set before anything connects: the connection is made later, at getOutputStream
     * or getResponseCode. A bad URL (MalformedURLException) and a non-HTTP URL
     * (ClassCastException) both surface as IscBizException.
     */
    private static HttpURLConnection open(String url, String method, HttpConnectionDecorator decorator) {
        String target = decorator == null ? url : decorator.decorate(url);
        try {
            HttpURLConnection cn = (HttpURLConnection) new URL(target).openConnection();
            cn.setRequestMethod(method);
            cn.setConnectTimeout(CONNECT_TIMEOUT);
            cn.setReadTimeout(READ_TIMEOUT);
            // No cached response is used, so every call reaches the server.
            cn.setUseCaches(false);
            if (decorator != null) {
                decorator.decorate(cn);
            }
            return cn;
        } catch (IOException | ClassCastException e) {
            throw new IscBizException("Cannot open " + method + " connection to " + target + ": " + e.getMessage(), e);
        }
    }

    private static String response(HttpURLConnection cn, Charset cs) throws IOException {
        // getResponseCode sends the request, if not yet sent, and waits for the status line.
        int status = cn.getResponseCode();
        if (status >= 400) {
            // The error stream can be null when the server sent no body; the message then ends
            // after the URL.
            InputStream err = cn.getErrorStream();
            String text = "";
            if (err != null) {
                try (InputStream in = err) {
                    text = new String(readBytes(in), cs);
                }
            }
            throw new IscBizException("HTTP " + status + " from " + cn.getURL() + (text.isEmpty() ? "" : ": " + text));
        }
        try (InputStream in = cn.getInputStream()) {
            return new String(readBytes(in), cs);
        }
    }

    /**
     * Reads until read returns -1, with no size limit; the caller owns and closes the stream.
     */
    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The name is trimmed first, so " gbk " finds GBK; an unknown name throws an unchecked charset
     * exception.
     */
    private static Charset charset(String name) {
        return name == null || name.trim().isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(name.trim());
    }
}
