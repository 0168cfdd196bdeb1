/*
 * Releases flow 98, whose event start node filters incoming records, and then offers three records
 * through ServiceFlowGenerator.generate. A record outside the filter starts no instance, and
 * generate returns null. A record that passes starts an instance that runs straight to End and
 * completes.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;

/** An event start node's client filter: (amount > 10 or billno like 'VIP') and status is not empty. */
class EventFilterTest {

    @BeforeEach
    void fill() {
        Store.connect();
        Store.reset();
        // The filter rows, in order: the left bracket opens on amount > 10, the OR row on billno
        // LIKE 'VIP' closes it, and the AND row on status IS_NOT_NULL applies outside the
        // brackets. The amount uses a fixed value, while the billno value is a quoted literal.
        String filters = "[{\\\"filter_left_bracket\\\":\\\"(\\\",\\\"filter_column\\\":\\\"amount\\\",\\\"filter_compare\\\":\\\">\\\",\\\"filter_value_fixed\\\":\\\"10\\\"},"
                + "{\\\"filter_link\\\":\\\"OR\\\",\\\"filter_column\\\":\\\"billno\\\",\\\"filter_compare\\\":\\\"LIKE\\\",\\\"filter_value\\\":\\\"'VIP'\\\",\\\"filter_right_bracket\\\":\\\")\\\"},"
                + "{\\\"filter_link\\\":\\\"AND\\\",\\\"filter_column\\\":\\\"status\\\",\\\"filter_compare\\\":\\\"IS_NOT_NULL\\\"}]";
        // variables_value names v_order as the variable that receives the record, and filter
        // logging is off.
        String starter = "{\\\"type\\\":\\\"EventStarterNew\\\",\\\"variables_value\\\":\\\"v_order\\\",\\\"client_filter_log_level\\\":\\\"NONE\\\","
                + "\\\"filter_entries\\\":" + filters + "}";
        Store.fill("{\"isc_service_flow\":[{\"id\":98,\"number\":\"ev2\",\"init_mode\":\"EVENT\",\"version\":0,"
                + "\"define_json_tag\":\"{\\\"nodes\\\":{\\\"1\\\":" + starter + ",\\\"2\\\":{\\\"type\\\":\\\"End\\\"}},"
                + "\\\"links\\\":{\\\"3\\\":{\\\"source\\\":\\\"1\\\",\\\"target\\\":\\\"2\\\"}}}\","
                + "\"variables\":[{\"var_name\":\"v_order\",\"is_input_param\":true}]}]}");
        // Released after the reset in every setup, so generate always finds a released version of
        // 98.
        ServiceFlowReleaser.releaseDefine(98);
    }

    private static Object start(String billno, int amount, String status) {
        Map<String, Object> record = new HashMap<>();
        record.put("billno", billno);
        record.put("amount", amount);
        record.put("status", status);
        return ServiceFlowGenerator.generate(98, record, new HashMap<>());
    }

    @Test
    void recordsOutsideTheFilterStartNothing() {
        // "B1" with amount 5 is not over 10 and its billno lacks VIP, so the bracket is false and
        // no instance starts.
        assertNull(start("B1", 5, "A"));
        // "VIP-2" with amount 50 passes the bracket, but the empty status fails IS_NOT_NULL: an
        // empty string counts as empty.
        assertNull(start("VIP-2", 50, ""));
        // "VIP-3" with amount 5 fails the amount test, but billno LIKE 'VIP' holds and status is
        // set, so an instance starts and its id comes back as a Long.
        Object inst = start("VIP-3", 5, "A");
        assertEquals("Complete", ProcessRuntime.getProcessObj(ProcessRuntime.loadRuntime((Long) inst)).getString("state"));
    }
}
