/*
 * Drives a form through the host's command Runner and captures what it prints, to check the
 * developer field when the system developer setting names the vendor. The test opens the form,
 * then saves three times: first with the prefilled value, then with another prefix, then with a
 * full "vendor.cloud" value. Only the last save may store the record.
 */
package kd.isc.iscb.formplugin.resource;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Settings;
import kd.bos.host.Store;

/** The developer field when the system's developer is the platform vendor: "vendor.<cloud>" is required. */
class ResourceIsvTest {

    @Test
    void theVendorMustNameABusinessCloud() {
        Store.connect();
        Store.reset();
        Host.reset();
        // The system developer setting is changed for this test only; the finally block restores
        // the value the other tests expect.
        Settings.set("isv.name", "kingdee");
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Autoflush on the PrintStream means everything the runner prints is already in buf
            // when it is read back.
            Runner runner = new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8));
            runner.run("open isc_user_defined_event");
            String out = buf.toString(StandardCharsets.UTF_8);
            // Opening the form fills the field with the vendor name plus a trailing dot and
            // enables it for editing.
            assertTrue(out.contains("isv = kingdee."), out);
            assertTrue(out.contains("enabled: {isv=true}"), out);
            // buf is cleared before each save so that the assertions see only that command's
            // output.
            buf.reset();
            runner.run("op save");
            out = buf.toString(StandardCharsets.UTF_8);
            assertTrue(out.contains("tip: 请在【开发商】字段中补充完整业务云名称"), out);
            // "id = 0" in the printed record shows that the save did not store it.
            assertTrue(out.contains("  id = 0"), out);
            // "other.cloud" lacks the vendor prefix, so after the save the field shows the vendor
            // prefix again.
            runner.run("set isv other.cloud");
            buf.reset();
            runner.run("op save");
            out = buf.toString(StandardCharsets.UTF_8);
            assertTrue(out.contains("isv = kingdee."), out);
            runner.run("set isv kingdee.finance");
            buf.reset();
            runner.run("op save");
            out = buf.toString(StandardCharsets.UTF_8);
            assertFalse(out.contains("tip:"), out);
            assertTrue(out.contains("isv = kingdee.finance"), out);
            // A non-zero id after this save means the record was stored.
            assertFalse(out.contains("  id = 0"), out);
        } finally {
            Settings.set("isv.name", "isctest");
        }
    }
}
