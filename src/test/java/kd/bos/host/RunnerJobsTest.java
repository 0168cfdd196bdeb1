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
            files = s.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
        }
        return files.stream().map(f -> DynamicTest.dynamicTest(f.getFileName().toString(), () -> run(f)));
    }

    private static void run(Path script) throws Exception {
        Store.connect();
        Store.reset();
        Host.reset();
        Path data = Paths.get(script.toString().replace(".txt", ".json"));
        if (Files.exists(data)) {
            Store.fill(Files.readString(data));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8));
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
                buf.reset();
                runner.run(line);
                last = buf.toString(StandardCharsets.UTF_8);
            }
        }
    }
}
