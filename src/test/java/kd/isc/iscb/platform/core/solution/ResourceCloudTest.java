/*
 * Drives the resource center through a command script against a local HTTP server standing in for
 * the cloud solution service. Requests whose path ends with query_resources get one solution's
 * resources; every other path gets a list of two solutions; both come wrapped in a status/data
 * envelope. Blank lines and lines starting with # are skipped, other lines run through Runner with
 * their output captured, and a line "? text" requires text to appear in the output of the most
 * recent command.
 */
package kd.isc.iscb.platform.core.solution;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Settings;
import kd.bos.host.Store;

/** The resource center against the cloud's solution service, a local HTTP server here. */
class ResourceCloudTest {

    @Test
    void deployChecksVersionsAndTheCloudUpdateReplacesTheResources() throws Exception {
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", x -> {
            String data = x.getRequestURI().getPath().endsWith("query_resources")
                    ? "{\"version\":\"1.0.3\",\"main_resources\":[{\"type\":\"isc_data_copy\",\"number\":\"DC_ORDER\",\"name\":\"订单同步V3\","
                            + "\"res_pk\":\"501\",\"content\":{\"$entityname\":\"isc_data_copy\",\"id\":501}},{\"type\":\"isc_data_copy\","
                            + "\"number\":\"DC_RETURN\",\"name\":\"退货同步\",\"res_pk\":\"503\",\"content\":{\"id\":503}}],\"ref_resources\":[]}"
                    : "[{\"id\":9001,\"number\":\"SOL_ORDER\",\"version\":\"1.0.3\",\"status\":\"A\"},"
                            + "{\"id\":9002,\"number\":\"SOL_OLD\",\"version\":\"2.0\",\"status\":\"Z\"}]";
            byte[] body = ("{\"status\":true,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        cloud.start();
        Settings.set("public.resource.url", "http://127.0.0.1:" + cloud.getAddress().getPort() + "/");
        try {
            Store.connect();
            Store.reset();
            Host.reset();
            Store.fill(Files.readString(Paths.get("src/test/resources/jobs-cloud/resource_cloud.json")));
            Path script = Paths.get("src/test/resources/jobs-cloud/resource_cloud.txt");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            Runner runner = new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8));
            // last keeps the output of the most recent command, so several ? lines in a row all
            // check the same output.
            String last = "";
            int n = 0;
            for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
                // n counts every script line, skipped ones too, so a failure names the position in
                // the script file.
                n++;
                if (line.startsWith("? ")) {
                    if (!last.contains(line.substring(2))) {
                        fail(script.getFileName() + ":" + n + " " + line + " in:\n" + last);
                    }
                } else if (!line.isBlank() && !line.startsWith("#")) {
                    // Clearing the buffer first means last holds only this command's output.
                    buf.reset();
                    runner.run(line);
                    last = buf.toString(StandardCharsets.UTF_8);
                }
            }
        } finally {
            Settings.set("public.resource.url", "http://localhost:8090/");
            cloud.stop(0);
        }
    }
}
