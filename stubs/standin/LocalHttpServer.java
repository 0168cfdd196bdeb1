// Part of the stand-ins for outside servers (see README, "Stand-ins"): how each of them starts
// on this machine.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.bos.host.Settings;

public final class LocalHttpServer {

    private LocalHttpServer() {
    }

    /**
     * Starts an HTTP server on 127.0.0.1 at the port of the URL setting; when that port is taken, on
     * a free port, and the setting follows it. Its thread is a daemon.
     */
    public static HttpServer start(String setting, String defaultUrl, String path, HttpHandler handler) {
        URI url = URI.create(Settings.get(setting, defaultUrl));
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        } catch (IOException e) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e2) {
                throw new IllegalStateException(e2);
            }
        }
        Settings.set(setting, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        server.createContext(path, handler);
        server.setExecutor(null);
        // started from a daemon thread, so that the server's own thread is a daemon too
        Thread t = new Thread(server::start);
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }
}
