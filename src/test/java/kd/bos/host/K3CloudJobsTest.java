/*
 * Runs the k3_event_queue job against K3CloudConnectorServer. The server is started if needed,
 * cleared, and loaded with the job's peer bindings. Then the script and a copy of its data, with
 * the server_port field rewritten, are placed in a temporary folder and passed to
 * RunnerJobsTest.run.
 */
package kd.bos.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import standin.k3cloud.K3CloudConnectorServer;

/**
 * The K3Cloud event screens against the connector stand-in, started here on a free port; the
 * job's link data name the setting's default port, which is replaced by the one it got.
 */
class K3CloudJobsTest {
    private static final String DEFAULT_PORT = "8097";

    @Test
    void eventQueue() throws Exception {
        K3CloudConnectorServer.ensureStarted();
        K3CloudConnectorServer.reset();
        Path job = Paths.get("src/test/resources/jobs-k3/k3_event_queue.txt");
        K3CloudConnectorServer.load(Files.readString(Paths.get("src/test/resources/jobs-k3/k3_event_queue.peer.json")));
        Path dir = Files.createTempDirectory("k3-jobs");
        // When k3cloud.peer.port is unset the default is used, and the replacement below then
        // changes nothing.
        String port = Settings.get("k3cloud.peer.port", DEFAULT_PORT);
        Files.copy(job, dir.resolve(job.getFileName()));
        Files.writeString(dir.resolve("k3_event_queue.json"), Files.readString(Paths.get("src/test/resources/jobs-k3/k3_event_queue.json"))
                .replace("\"server_port\": \"" + DEFAULT_PORT + "\"", "\"server_port\": \"" + port + "\""));
        RunnerJobsTest.run(dir.resolve(job.getFileName()));
    }
}
