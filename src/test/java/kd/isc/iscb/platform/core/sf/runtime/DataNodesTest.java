/*
 * Calls DataNodes.execute directly with a node category, a config map parsed from JSON and a
 * variable map, without any flow or store. The node reads its source variable from that map and
 * writes its result back under the target name, so each test checks the map afterwards. map turns
 * JSON text into the config map shape that execute expects.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/** The rules of the bill splitting and field mapping nodes. */
class DataNodesTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(String json) {
        return (Map<String, Object>) Json.toObject(json);
    }

    @Test
    @SuppressWarnings("unchecked")
    void splitsEachBillOfAnArrayByTwoFieldsAndKeepsABillWithoutRows() {
        Map<String, Object> vars = new HashMap<>();
        vars.put("src", Json.toObject("[{\"no\":\"A\",\"items\":[{\"wh\":1,\"lot\":\"x\"},{\"wh\":1,\"lot\":\"y\"},{\"wh\":1,\"lot\":\"x\"}]},"
                + "{\"no\":\"B\",\"items\":[]}]"));
        // Both split fields lie under entryKey items, so each bill's rows are grouped by the pair
        // (wh, lot).
        DataNodes.execute(NodeCategory.BillSplitting, map("{\"source\":\"src\",\"target\":\"tar\",\"entryKey\":\"items\","
                + "\"entryentity\":[{\"field\":\"items.wh\"},{\"field\":\"items.lot\"}]}"), vars);
        List<Map<String, Object>> bills = (List<Map<String, Object>>) vars.get("tar");
        // Bill A's rows (1,x), (1,y), (1,x) form two groups: (1,x) with two rows, listed first
        // here, and (1,y) with one. Bill B has no rows and is still kept as one bill with an empty
        // items list.
        assertEquals(Arrays.asList("A", "A", "B"), Arrays.asList(bills.get(0).get("no"), bills.get(1).get("no"), bills.get(2).get("no")));
        assertEquals(2, ((List<?>) bills.get(0).get("items")).size());
        assertEquals(1, ((List<?>) bills.get(1).get("items")).size());
        assertTrue(((List<?>) bills.get(2).get("items")).isEmpty());
    }

    @Test
    void aSplitFieldOfAnotherEntryFails() {
        Map<String, Object> vars = new HashMap<>();
        vars.put("src", map("{\"items\":[{\"wh\":1}]}"));
        // lines.wh belongs to an entry other than entryKey items, which raises IscBizException
        // instead of splitting.
        assertThrows(IscBizException.class, () -> DataNodes.execute(NodeCategory.BillSplitting,
                map("{\"source\":\"src\",\"target\":\"tar\",\"entryKey\":\"items\",\"entryentity\":[{\"field\":\"lines.wh\"}]}"), vars));
    }

    @Test
    @SuppressWarnings("unchecked")
    void mapsEachObjectOfAnArrayWithNestedSourcePathsAndEntryRows() {
        Map<String, Object> vars = new HashMap<>();
        vars.put("src", Json.toObject("[{\"org\":{\"name\":\"o1\"},\"items\":[{\"q\":1},{\"q\":2}]},{\"org\":null,\"items\":[]}]"));
        // org.name is copied into the top-level field org, while items.q goes to rows.amount, so
        // each items row becomes a rows row.
        DataNodes.execute(NodeCategory.FieldMapping, map("{\"source_schema\":{\"var\":\"src\"},\"target_schema\":{\"var\":\"tar\"},"
                + "\"mapping_entries\":[{\"mapping_src_column\":\"org.name\",\"mapping_tar_column\":\"org\"},"
                + "{\"mapping_src_column\":\"items.q\",\"mapping_tar_column\":\"rows.amount\"}]}"), vars);
        List<Map<String, Object>> tar = (List<Map<String, Object>>) vars.get("tar");
        assertEquals("o1", tar.get(0).get("org"));
        // The second items row, q = 2, becomes the second rows row with amount 2.
        assertEquals(2, ((List<Map<String, Object>>) tar.get(0).get("rows")).get(1).get("amount"));
        // A null org gives a null result instead of an error, and empty items still give a present
        // but empty rows list.
        assertEquals(null, tar.get(1).get("org"));
        assertTrue(((List<?>) tar.get(1).get("rows")).isEmpty());
    }

    @Test
    void aRuleThatIsNoResourceOfTheFlowFails() {
        Map<String, Object> vars = new HashMap<>();
        vars.put("src", map("{\"unit\":\"pcs\"}"));
        // vc_rule is empty, so the alias r_x resolves to no resource and the exception message
        // names the alias.
        IscBizException e = assertThrows(IscBizException.class, () -> DataNodes.execute(NodeCategory.FieldMapping,
                map("{\"source_schema\":{\"var\":\"src\"},\"target_schema\":{\"var\":\"tar\"},\"vc_rule\":{},"
                        + "\"mapping_entries\":[{\"mapping_src_column\":\"unit\",\"mapping_tar_column\":\"uom\",\"value_conver_rule\":\"r_x\"}]}"), vars));
        assertTrue(e.getMessage().contains("r_x"));
    }
}
