package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The pickers of a start scheme's filter row (isc_meta_properties, fixed_value_selector) are forms
 * whose plugins are not in this project: the test gives their reply as they return it (the row
 * they were opened for, "$row", and the picked property or expression), and the start scheme
 * writes it into that row only.
 */
class TriggerPickerRepliesTest {

    @Test
    void filterRowTakesThePickedColumnAndFixedValue() throws Exception {
        Store.connect();
        Store.reset();
        Host.reset();
        Store.fill(Files.readString(Paths.get("src/test/resources/jobs/trigger_form.json")));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Runner r = new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8));
        r.run("open isc_data_copy_trigger");
        r.run("set data_copy 41");
        r.run("addrow filter_entries");
        r.run("addrow filter_entries");
        r.run("dblcell filter_entries 1 filter_column");
        Map<String, Object> property = new HashMap<>();
        property.put("$row", "1");
        property.put("number", "fno");
        property.put("full_number", "fno");
        property.put("name", "单号");
        reply("isc_meta_properties", property);
        r.run("dblcell filter_entries 1 filter_value_fixed");
        Map<String, Object> expression = new HashMap<>();
        expression.put("$row", 1);
        expression.put("value", "${today}");
        reply("fixed_value_selector", expression);

        assertFalse(buf.toString(StandardCharsets.UTF_8).contains("exception:"), buf.toString(StandardCharsets.UTF_8));
        DynamicObject row = Host.top().getModel().getEntryRowEntity("filter_entries", 1);
        assertEquals("fno", row.get("filter_column"));
        assertEquals("单号", row.get("filter_label"));
        assertEquals("${today}", row.get("filter_value_fixed"));
        assertNull(Host.top().getModel().getEntryRowEntity("filter_entries", 0).get("filter_column"));
    }

    private static void reply(String pickerId, Object data) {
        FormView picker = Host.top();
        assertEquals(pickerId, picker.meta.id);
        picker.returnDataToParent(data);
        picker.close();
    }
}
