/*
 * Each test gets a fresh bare Git repository in a temporary folder, whose path is set as the
 * backup URL, and a store reset and filled from a JSON fixture. One test replays a script of
 * runner commands, checking after each "? " line that the previous command's output holds the
 * given text. The others drive GitlabNetUtil and the runner directly. The URL setting is global,
 * so it is cleared after every test.
 */
package kd.isc.iscb.platform.core.resource.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Settings;
import kd.bos.host.Store;
import kd.isc.iscb.util.except.IscBizException;

/** Backups against a bare Git repository made for the test on this machine. */
class BackupGitTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so no repository carries
     * over from one test to the next.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void repository() throws Exception {
        // A bare repository with initial branch "main". The Git handle is closed at once because
        // only its directory path is kept, as the backup URL.
        try (Git git = Git.init().setBare(true).setInitialBranch("main").setDirectory(dir.resolve("backup.git").toFile()).call()) {
            Settings.set("res.backup.git.url", git.getRepository().getDirectory().getAbsolutePath());
        }
        // Connecting, then resetting the store and the host, comes before the fill, so each test
        // starts with the fixture's records alone.
        Store.connect();
        Store.reset();
        Host.reset();
        Store.fill(Files.readString(Paths.get("src/test/resources/jobs-git/resource_backup_git.json")));
    }

    @AfterEach
    void unset() {
        // Clearing the URL keeps later tests from pointing at a repository whose folder has been
        // deleted.
        Settings.set("res.backup.git.url", "");
    }

    @Test
    void pushCompareAndLogThroughTheRunner() throws Exception {
        Path script = Paths.get("src/test/resources/jobs-git/resource_backup_git.txt");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String last = "";
        int n = 0;
        // Script format: a "? text" line asserts that text appears in the last command's output,
        // blank lines and "#" lines are skipped, and any other line runs as a command. n counts
        // every line, skipped ones included, so a failure names the script line it came from.
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            n++;
            if (line.startsWith("? ")) {
                if (!last.contains(line.substring(2))) {
                    fail(script.getFileName() + ":" + n + " expected \"" + line.substring(2) + "\" in:\n" + last);
                }
            } else if (!line.isBlank() && !line.startsWith("#")) {
                // The buffer is reset before each command, so last holds only that command's
                // output.
                buf.reset();
                runner.run(line);
                last = buf.toString(StandardCharsets.UTF_8);
            }
        }
    }

    @Test
    void anUnchangedResourceIsNotCommittedTwice() {
        // Pushes one resource and then pushes the same content again. The second push is refused
        // as unchanged, and the resource's log still shows a single commit.
        String path = GitlabNetUtil.resourcePath("isc_data_copy", "501");
        GitlabNetUtil.push(Collections.singletonMap(path, "{\"id\":501}"), "first");
        assertTrue(GitlabNetUtil.exists("isc_data_copy", "501"));
        assertFalse(GitlabNetUtil.exists("isc_data_copy", "502"));
        IscBizException e = assertThrows(IscBizException.class,
                () -> GitlabNetUtil.push(Collections.singletonMap(path, "{\"id\":501}"), "again"));
        assertEquals("资源与仓库中的内容相同，无需备份。", e.getMessage());
        assertEquals(1, GitlabNetUtil.log("isc_data_copy", "501").size());
    }

    @Test
    void anUnreachableRepositoryIsAnError() {
        // A path where no repository exists makes the tree query throw an IscBizException whose
        // message starts with "访问Git仓库".
        Settings.set("res.backup.git.url", dir.resolve("none.git").toString());
        IscBizException e = assertThrows(IscBizException.class,
                () -> GitlabNetUtil.queryRepositoryTree(GitlabNetUtil.createDataCenterCatalogPath(), 1, 1));
        assertTrue(e.getMessage().startsWith("访问Git仓库"), e.getMessage());
    }

    @Test
    void anAdministratorWithoutRepositoryIsSentToItsConfiguration() {
        // Deleting config record 1 and granting role ISC_Role_002 makes opening the task list lead
        // to the config form instead, seen as "== isc_res_backup_git_cfg" in the output. The role
        // is cleared in finally so later tests don't keep it.
        Store.delete("isc_res_backup_git_cfg", 1L);
        Settings.set("role.ISC_Role_002", "1");
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8)).run("open isc_res_backup_task_list");
            assertTrue(buf.toString(StandardCharsets.UTF_8).contains("== isc_res_backup_git_cfg"));
        } finally {
            Settings.set("role.ISC_Role_002", "");
        }
    }
}
