/*
 * Runs each connection job under jobs-connector through RunnerJobsTest.run after
 * RemoteConnectorServer is prepared. The server is emptied and then loaded with the job's peer
 * bindings, and the job's script and data are copied to a temporary folder with every "8093"
 * replaced by the server's real port. The version test wraps one job in a changed
 * connector.peer.version setting and restores the earlier value in finally, so later tests see the
 * default.
 */
package kd.bos.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import standin.connector.RemoteConnectorServer;

/**
 * The connection jobs that reach a remote system with the connector on it (src/test/resources/
 * jobs-connector): the stand-in server runs on the port it got, which replaces the default port
 * 8093 that the jobs' data names; each job starts with the stand-in emptied, then given the
 * bindings of its NAME.peer.json when there is one.
 */
class ConnectorJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.list(Paths.get("src/test/resources/jobs-connector"))) {
            // Only .txt files are jobs; the .json and .peer.json files beside them are read by
            // run, and sorting keeps the dynamic tests in a fixed order.
            files = s.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
        }
        return files.stream().map(f -> DynamicTest.dynamicTest(f.getFileName().toString(), () -> run(f)));
    }

    /** An EAS system whose connector is older than 4.2 (the stand-in's version setting) can't tell what it deployed. */
    @org.junit.jupiter.api.Test
    void oldEasConnector() throws Exception {
        String version = Settings.get("connector.peer.version", "4.2");
        Settings.set("connector.peer.version", "4.1");
        try {
            run(Paths.get("src/test/resources/jobs-connector/old/eas_old_connector.txt"));
        } finally {
            Settings.set("connector.peer.version", version);
        }
    }

    private static void run(Path f) throws Exception {
        String port = String.valueOf(RemoteConnectorServer.port());
        // Clearing comes before loading, so bindings left by an earlier job never reach this one;
        // a job without a peer file runs against an empty server.
        RemoteConnectorServer.reset();
        Path peer = Paths.get(f.toString().replace(".txt", ".peer.json"));
        if (Files.exists(peer)) {
            RemoteConnectorServer.load(Files.readString(peer));
        }
        Path dir = Files.createTempDirectory("connector-jobs");
        // Both files are copied because RunnerJobsTest.run looks for NAME.json beside the script
        // it is given. The replacement is plain text, so any "8093" in either file becomes the
        // port, not only port fields.
        for (String ext : new String[] {".txt", ".json"}) {
            Path p = Paths.get(f.toString().replace(".txt", ext));
            if (Files.exists(p)) {
                Files.writeString(dir.resolve(p.getFileName()), Files.readString(p).replace("8093", port));
            }
        }
        RunnerJobsTest.run(dir.resolve(f.getFileName()));
    }
}
