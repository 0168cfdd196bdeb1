/*
 * Runs script-driven sessions through the Runner and checks its printed output. run is the shared
 * driver, also called by the other job tests. It waits for background jobs and light tasks to go
 * idle, resets store and host, fills the store from NAME.json when present, clears the app
 * parameter cache, then executes each line. The named tests wrap one session in a setting, a
 * system property or a local HTTP server, restoring the state in finally so later sessions start
 * from defaults.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Each file under src/test/resources/jobs is one job run through the runner as a user drives it.
 * A line is a runner command; "? text" expects text in what the last command printed, "! text"
 * expects it absent. A file NAME.json beside NAME.txt fills the store first.
 */
class RunnerJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() throws Exception {
        Path dir = Paths.get("src/test/resources/jobs");
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the order in which the sessions run.
            files = s.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
        }
        return files.stream().map(f -> DynamicTest.dynamicTest(f.getFileName().toString(), () -> run(f)));
    }

    /** In a production environment (isc.env.type=proc): the connection type screens. */
    @org.junit.jupiter.api.Test
    void productionEnvironment() throws Exception {
        runWithProperty("isc.env.type", "proc", "src/test/resources/jobs-env/proc_env.txt");
    }

    /** The public resource service as a local HTTP server: 9 new features, paged as asked. */
    @org.junit.jupiter.api.Test
    void newFeaturesFromPublicResourceService() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            java.util.Map<String, Integer> q = new java.util.HashMap<>();
            // Only pageSize and pageNo are read from the query, and both are parsed as integers.
            for (String p : exchange.getRequestURI().getQuery().split("&")) {
                q.put(p.split("=")[0], Integer.valueOf(p.split("=")[1]));
            }
            int size = q.get("pageSize");
            int no = q.get("pageNo");
            StringBuilder rows = new StringBuilder();
            // Rows run from (no-1)*size+1 to min(9, no*size). With pageSize 4, page 1 gives ids
            // 1–4, page 2 gives 5–8 and page 3 only 9; lastPage turns true once no*size reaches 9.
            for (int i = (no - 1) * size + 1; i <= Math.min(9, no * size); i++) {
                rows.append(rows.length() == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"build_title\":\"build ")
                        .append(i).append("\",\"patchentry\":[{\"desc\":\"fix ").append(i)
                        .append("\",\"url\":\"http://localhost/patch/").append(i).append("\"}]}");
            }
            byte[] body = ("{\"status\":true,\"data\":{\"totalCount\":9,\"pageSize\":" + size + ",\"lastPage\":"
                    + (no * size >= 9) + ",\"rows\":[" + rows + "]}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 made the server take a free port, which is read back here.
        Settings.set("public.resource.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            run(Paths.get("src/test/resources/jobs-http/new_features.txt"));
        } finally {
            Settings.set("public.resource.url", "http://localhost:8090/");
            server.stop(0);
        }
    }

    /** The backup tasks opened by an administrator (role ISC_Role_002, a setting) with no Git configuration. */
    @org.junit.jupiter.api.Test
    void backupConfigurationOpensForTheAdministrator() throws Exception {
        // The role is given to the current user id, "1" when unset, only for this session.
        Settings.set("role.ISC_Role_002", Settings.get("user.id", "1"));
        try {
            run(Paths.get("src/test/resources/jobs-roles/backup_admin.txt"));
        } finally {
            Settings.set("role.ISC_Role_002", "");
        }
    }

    /** Under a backup limit of 1, a backup task with two resources is not saved. */
    @org.junit.jupiter.api.Test
    void backupTaskOverItsLimit() throws Exception {
        runWithProperty("isc.res.backup.limit", "1", "src/test/resources/jobs-limit/backup_limit.txt");
    }

    /** Under an export limit of one row (isc.allow.max.export), two process instances are not exported. */
    @org.junit.jupiter.api.Test
    void processInstancesOverTheExportLimit() throws Exception {
        runWithProperty("isc.allow.max.export", "1", "src/test/resources/jobs-limit/sf_export_limit.txt");
    }

    /** Under a query size limit of 10 bytes, a longer script result is not downloaded. */
    @org.junit.jupiter.api.Test
    void scriptResultOverTheSizeLimit() throws Exception {
        runWithProperty("ISC_QUERY_MAX_SIZE", "10", "src/test/resources/jobs-limit/script_result_size.txt");
    }

    /** Under an export maximum of 0 (raised to 1), two execution logs are not exported. */
    @org.junit.jupiter.api.Test
    void executionLogsOverTheExportMaximum() throws Exception {
        runWithProperty("isc.allow.max.export", "0", "src/test/resources/jobs-limit/exec_log_max.txt");
    }

    /** In production, a scheme is not debugged. */
    @org.junit.jupiter.api.Test
    void schemeNotDebuggedInProduction() throws Exception {
        runWithProperty("isc.env.type", "proc", "src/test/resources/jobs-limit/dc_test_production.txt");
    }

    /** Closing the scheme debugging page leaves no unsaved change behind and drops its cached scheme and parameters. */
    @org.junit.jupiter.api.Test
    void mockTestPageClearedOnClose() throws Exception {
        // Waits for jobs from earlier sessions before the database is reset under them.
        kd.isc.iscb.platform.core.job.JobEngine.awaitIdle(5000);
        Store.connect();
        Store.reset();
        Host.reset();
        Store.fill(Files.readString(Paths.get("src/test/resources/jobs/dc_mock_test.json")));
        Runner runner = new Runner(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        // After the first close the page is still on top with changed data and its cache filled;
        // the second close removes it and must clear all three.
        for (String line : List.of("open isc_datacopy_mock_test pk=41", "set contains_dynamic_filter true",
                "click get_src_data_selected", "click btn_ok", "close")) {
            runner.run(line);
        }
        // The page is kept so its model and cache can still be checked after it leaves the host.
        FormView page = Host.top();
        assertTrue("isc_datacopy_mock_test".equals(page.getFormId()), "form");
        assertTrue(page.getModel().getDataChanged(), "changed");
        assertTrue(page.getPageCache().get("filterParams") != null, "params");
        assertTrue(page.getPageCache().getBigObject("dc_schema") != null, "schema");
        runner.run("close");
        assertTrue(Host.top() == null && !page.getModel().getDataChanged());
        assertTrue(page.getPageCache().get("filterParams") == null && page.getPageCache().getBigObject("dc_schema") == null);
    }

    /** With the platform's ES storage and the app's dump to ES on, logs go to the log search server stand-in (each session of jobs-es). */
    @org.junit.jupiter.api.Test
    void logsDumpedToTheLogSearchServer() throws Exception {
        // The setting stays on for every jobs-es session. LogSearchServer is cleared before each
        // session, so each sees only its own logs. finally resets the parameter cache too, so
        // cached values don't reach later tests.
        Settings.set("mc.es.enabled", "true");
        try (Stream<Path> s = Files.list(Paths.get("src/test/resources/jobs-es"))) {
            for (Path f : s.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList())) {
                standin.search.LogSearchServer.clear();
                run(f);
            }
        } finally {
            Settings.set("mc.es.enabled", "false");
            kd.isc.iscb.platform.core.app.AppParameterServiceHelper.resetAppParamCache();
        }
    }

    static void run(Path script) throws Exception {
        // jobs a former session left running end before the database is reset under them
        kd.isc.iscb.platform.core.job.JobEngine.awaitIdle(5000);
        kd.isc.iscb.platform.core.task.LightTaskManager.awaitIdle(5000);
        Store.connect();
        Store.reset();
        Host.reset();
        // NAME.txt maps to NAME.json beside it, as the data file of the session.
        Path data = Paths.get(script.toString().replace(".txt", ".json"));
        if (Files.exists(data)) {
            Store.fill(Files.readString(data));
        }
        // Cleared after filling, so the session reads the parameters of the data just loaded.
        kd.isc.iscb.platform.core.app.AppParameterServiceHelper.resetAppParamCache();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8));
        // last holds only what the latest command printed; before any command it is empty, so a "?
        // " line there fails.
        String last = "";
        int n = 0;
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            n++;
            if (line.startsWith("? ")) {
                if (!last.contains(line.substring(2))) {
                    fail(script.getFileName() + ":" + n + " expected \"" + line.substring(2) + "\" in:\n" + last);
                }
            } else if (line.startsWith("! ")) {
                assertTrue(!last.contains(line.substring(2)),
                        script.getFileName() + ":" + n + " did not expect \"" + line.substring(2) + "\" in:\n" + last);
            } else if (!line.isBlank() && !line.startsWith("#")) {
                // Blank and "#" lines are skipped and leave last unchanged, so checks after them
                // still see the previous command's output.
                buf.reset();
                runner.run(line);
                last = buf.toString(StandardCharsets.UTF_8);
            }
        }
    }

    /** Runs a session with a system property set, then clears it. */
    private void runWithProperty(String key, String value, String session) throws Exception {
        // The property is cleared afterwards rather than restored, so any value it held before the
        // test is lost.
        System.setProperty(key, value);
        try {
            run(Paths.get(session));
        } finally {
            System.clearProperty(key);
        }
    }
}
