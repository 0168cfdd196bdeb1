/*
 * Drives the Runner against a store filled from session data files and checks what it prints, in
 * three cases. A detail page whose source data is longer than the editor shows, an xlsx export of
 * a long message, and a download that fails because the temp-file directory setting names a
 * regular file. storeLog resets Store and Host, fills the store, then overwrites one field of one
 * isc_data_copy_exec_log record, so oversized text is built in memory. Output goes to a UTF-8
 * PrintStream over a buffer read after each command.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * An execution log's source data over 102400 characters is shown cut, with the notice to download
 * the log (the data is made here rather than shipped as a test file of that size); a log message
 * over a spreadsheet cell's size still exports; a download whose file can't be stored fails.
 */
class ExecLogLongTextTest {

    /** Fills the store from a session's data file and sets one field of one execution log. */
    private static void storeLog(String data, long id, String field, String value) throws Exception {
        Store.connect();
        Store.reset();
        // Host.reset drops pages an earlier test left open, so the runner starts with no form on
        // top.
        Host.reset();
        Store.fill(Files.readString(Paths.get("src/test/resources/jobs", data)));
        DynamicObject log = Store.load(id, "isc_data_copy_exec_log");
        log.set(field, value);
        Store.save(log);
    }

    @Test
    void longSourceDataIsCutWithANotice() throws Exception {
        storeLog("exec_log_detail.json", 11L, "source_data_tag",
                "{\"number\":\"A1\",\"note\":\"" + "x".repeat(102400) + "END\"}");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8)).run("open isc_data_copy_exec_log pk=11");
        String out = buf.toString(StandardCharsets.UTF_8);
        int at = out.indexOf("control sourceedit:");
        assertTrue(at > 0, out.substring(0, 2000));
        // The editor's text runs from "control sourceedit:" to the next line starting with two
        // spaces and "control", or to the end of output, which keeps other controls' text out of
        // the checks.
        int end = out.indexOf("\n  control ", at + 1);
        String editor = out.substring(at, end < 0 ? out.length() : end);
        assertTrue(editor.contains("请注意：因内容太长，后续部分被自动截断，请下载日志用文本编辑器查看..."));
        assertFalse(editor.contains("xEND"), "the text past the limit is not shown");
    }

    @Test
    void longMessageIsExportedAsXlsx() throws Exception {
        // 40000 characters is more than the 32767 an Excel cell holds.
        storeLog("dc_exec_log_list.json", 71L, "message_tag", "x".repeat(40000));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8));
        runner.run("open isc_data_copy_exec_log_list");
        runner.run("select 0");
        // Clearing after open and select leaves only the download's output for the check.
        buf.reset();
        runner.run("op download_xls");
        String out = buf.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("name=exec_logs.xlsx"), out);
    }

    @Test
    void downloadThatCannotStoreItsFileFails() throws Exception {
        Store.connect();
        Store.reset();
        Host.reset();
        Store.fill(Files.readString(Paths.get("src/test/resources/jobs/exec_log_detail.json")));
        // A regular file given as tempfile.dir cannot hold the download. finally restores
        // TempFileCache.DIR and deletes the file whether or not the run threw.
        Path notAFolder = Files.createTempFile("isc-tempfile", ".txt");
        Settings.set("tempfile.dir", notAFolder.toString());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            Runner runner = new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8));
            runner.run("open isc_data_copy_exec_log pk=11");
            buf.reset();
            runner.run("op download");
        } finally {
            Settings.set("tempfile.dir", TempFileCache.DIR.toString());
            Files.delete(notAFolder);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("IscBizException: 导出失败，原因："), out);
        // With no "url: " line, the failure stopped the download before anything was opened.
        assertFalse(out.contains("url: "), "nothing is opened");
    }
}
