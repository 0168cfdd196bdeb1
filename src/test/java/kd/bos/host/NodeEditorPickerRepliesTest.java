package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Node editors' rules on what a picker hands back. The pickers (variable selector, field tree,
 * metadata properties) have no plugin in this project, so a runner session cannot choose in them:
 * here the picker on top returns its choice as its plugin would, then closes.
 */
class NodeEditorPickerRepliesTest {
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private Runner runner;

    private void start(String job) throws Exception {
        Store.connect();
        Store.reset();
        Host.reset();
        Store.fill(Files.readString(Paths.get("src/test/resources/jobs/" + job + ".json")));
        runner = new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8));
    }

    private String run(String... lines) {
        buf.reset();
        for (String line : lines) {
            runner.run(line);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private String reply(Object choice) {
        Host.top().returnDataToParent(choice);
        return run("close");
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void has(String out, String... texts) {
        for (String t : texts) {
            assertTrue(out.contains(t), "expected \"" + t + "\" in:\n" + out);
        }
    }

    /** The batch output of a data loader takes only a multi-valued variable of any value. */
    @Test
    void dataLoaderBatchOutputIsAnArrayOfAnyValue() throws Exception {
        start("sf_data_loader");
        run("open isc_sf_data_loader_editor editable=true flow=1391 batch_size=5", "click tar_results_output_var");
        has(reply(map("key", "tar_results_output_var", "full_number", "res")),
                "tip: 批量目标单输出变量：变量类别必须是简单值的“任意值”数据类型，且需要勾选“多值”。", "tar_results_output_var = null");
        run("click tar_results_output_var");
        has(reply(map("key", "tar_results_output_var", "full_number", "anys")), "tar_results_output_var = anys");
    }

    /** One split field picked replaces the clicked row; several are appended once each, the blank row dropped. */
    @Test
    void billSplittingFieldsPicked() throws Exception {
        start("sf_bill_splitting");
        run("open isc_sf_bill_splitting_editor editable=true flow=1191", "set source v_order", "addrow entryentity",
                "dblcell entryentity 0 field");
        has(reply(map("$row", 0, "currNodeId", "[{\"id\":\"items.wh\",\"text\":\"仓库\"}]")), "field=items.wh, desc=仓库");
        run("addrow entryentity", "dblcell entryentity 1 field");
        String out = reply(map("$row", 1, "currNodeId",
                "[{\"id\":\"items.wh\",\"text\":\"仓库\"},{\"id\":\"items.qty\",\"text\":\"数量\"}]"));
        has(out, "entry entryentity (2 rows)", "field=items.qty, desc=数量");
    }

    /** A sort field already sorted on is refused. */
    @Test
    void dataRetrieverSortFieldOnce() throws Exception {
        start("sf_data_retriever");
        run("open isc_sf_data_retriever_editor editable=true flow=1391", "set data_schema r_order", "addrow sort_entries",
                "dblcell sort_entries 0 sort_field");
        has(reply(map("$row", 0, "number", "famount", "name", "金额")), "sort_field=famount, sort_field_label=金额");
        run("addrow sort_entries", "dblcell sort_entries 1 sort_field");
        has(reply(map("$row", 1, "number", "famount", "name", "金额")), "tip: famount：已存在。");
    }

    /** A response variable chosen for a second row of an OpenAPI node is refused and the cell cleared. */
    @Test
    void openApiResponseVariableOnce() throws Exception {
        start("sf_openapi_node");
        run("open isc_sf_openapi_sdk editable=true flow=97 title=oa", "click api_urlformat", "select 0", "close",
                "set resp_var ok 0", "selrow tree_resp 1", "click resp_var");
        String out = reply(map("key", "resp_var", "full_number", "ok"));
        has(out, "tip: 响应信息中输出变量不允许重复赋值，已存在赋值行号：[1]。");
        has(out, "resp_var=ok");
        assertTrue(out.indexOf("resp_var=ok") == out.lastIndexOf("resp_var=ok"), "the second row keeps no variable:\n" + out);
        run("click resp_var");
        has(reply(map("key", "resp_var", "full_number", "new_id")), "resp_var=new_id");
    }

    /** A process picked for an RPA node brings its number, version and the RPA service's input parameters. */
    @Test
    void rpaProcessPicked() throws Exception {
        start("sf_pop3_rpa_epm_editors");
        run("open isc_sf_rpa_node editable=true flow=65", "click rpa_flow");
        has(reply(map("number", "P02", "id", "851", "version", "3")), "rpa_flow = P02", "version = 3",
                "param_name=period, param_desc=period, param_type=string");
    }

    /** An expression chosen for a mapping row becomes its fixed value. */
    @Test
    void fieldMappingFixedValue() throws Exception {
        start("sf_field_mapping");
        run("open isc_sf_field_mapping editable=true flow=1491", "set source_schema v_src", "set target_schema v_tar",
                "addrow mapping_entries", "dblcell mapping_entries 0 fixed_value");
        has(reply(map("$row", 0, "expression", "billno + '-X'")), "fixed_value=billno + '-X'");
    }

    /** Fields picked for an event starter fill the rows from the clicked one on (the reply as the field picker gives it). */
    @Test
    void eventStarterFieldsPicked() throws Exception {
        start("sf_starter_editors");
        run("open isc_sf_event_starter_new editable=true flow=81", "set data_schema 701", "addrow selector_entry",
                "dblcell selector_entry 0 field");
        String out = reply(map("$row", 0, "resultList", java.util.List.of(
                map("full_number", "billno", "name", "单据编号", "data_type", "STRING"),
                map("full_number", "amount", "name", "金额", "data_type", "DECIMAL"))));
        has(out, "[0] field=billno, description=单据编号, data_type=STRING", "[1] field=amount, description=金额, data_type=DECIMAL");
        assertTrue(!out.contains("tip:"), out);
    }
}
