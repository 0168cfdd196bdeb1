/*
 * Checks rules used when setting up APIs and tasks. It covers building an input schema from an
 * API's field rows, and turning an interval in minutes into a cron expression anchored to a start
 * time. It also covers expanding #{...} templates and converting a request to an ISC script and
 * back. The api() helper builds an unsaved DynamicObject whose "inputs" collection has one row per
 * field.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

class ApiRulesTest {

    /**
     * Each argument array is {field name, data type}, and rows are added in the order given.
     */
    private static DynamicObject api(Object[]... rows) {
        DynamicObject api = new DynamicObject();
        for (Object[] r : rows) {
            DynamicObject row = api.getDynamicObjectCollection("inputs").addNew();
            row.set("input_field", r[0]);
            row.set("input_data_type", r[1]);
        }
        return api;
    }

    @Test
    @SuppressWarnings("unchecked")
    void apiSchemaNestsDottedFieldsAndRejectsBadRows() {
        // "a.b" nests under the struct row "a", so its child is named by the last segment, "b".
        List<Map<String, Object>> schema = IscApicUtil.getInputSchema(api(new Object[]{"a", "struct"}, new Object[]{"a.b", "int"}));
        assertEquals("b", ((List<Map<String, Object>>) schema.get(0).get("children")).get(0).get("name"));
        // In order, these are refused: a child under a non-struct parent, a duplicate field name,
        // a name starting with a digit, and an unknown type.
        assertThrows(IscBizException.class, () -> IscApicUtil.getInputSchema(api(new Object[]{"a", "string"}, new Object[]{"a.b", "int"})));
        assertThrows(IscBizException.class, () -> IscApicUtil.getInputSchema(api(new Object[]{"a", "int"}, new Object[]{"a", "int"})));
        assertThrows(IscBizException.class, () -> IscApicUtil.getInputSchema(api(new Object[]{"1a", "int"})));
        assertThrows(IscBizException.class, () -> IscApicUtil.getInputSchema(api(new Object[]{"a", "money"})));
    }

    @Test
    void intervalCronsFollowTheStart() {
        // Only the start's time of day, 8:47:05, shows up in the expected crons.
        TimeSpan span = new TimeSpan(new GregorianCalendar(2026, 0, 1, 8, 47, 5).getTime(), new Date());
        // Every 15 minutes: second 5, and minutes starting at 47 mod 15 = 2, stepping by 15.
        assertEquals("5 2/15 * * * ?", DataCopyTaskUtil.buildCron("15", span));
        // 180 minutes is 3 hours: minute 47, and hours starting at 8 mod 3 = 2, stepping by 3.
        assertEquals("5 47 2/3 * * ?", DataCopyTaskUtil.buildCron("180", span));
        // 1440 minutes is one day, so the task fires once daily at 8:47:05.
        assertEquals("5 47 8 * * ?", DataCopyTaskUtil.buildCron("1440", span));
        // 90 minutes neither divides an hour nor is a whole number of hours, so it has no cron
        // form here and is refused.
        assertThrows(IscBizException.class, () -> DataCopyTaskUtil.buildCron("90", span));
    }

    @Test
    void templatesAndScriptRoundTrip() {
        // #{id} is replaced from the map; #{none} has no entry and becomes empty text.
        assertEquals("/a/7/b", Format.parse("/a/#{id}/b#{none}", Collections.singletonMap("id", 7)));
        // An unclosed #{ is an error even when no map is given.
        assertThrows(IscBizException.class, () -> Format.parse("/a/#{id", null));
        HttpItem item = new HttpItem("curl -X PATCH 'http://h:9/p?q=1' -H 'A: b' -d '{\"x\":[1,2]}'");
        // The request becomes an ISC script and is parsed back. Comparing the curl generated from
        // each side checks that method, query, header and body survive the round trip.
        HttpItem back = Util.generateHttpItemFromIscScript(new IscHttpFuncGenerator().generate(item));
        assertEquals(new CurlGenerator().generate(item), new CurlGenerator().generate(back));
        // A script with no HTTP call yields no request and is refused.
        assertThrows(IscBizException.class, () -> Util.generateHttpItemFromIscScript("var a = 1;"));
    }
}
