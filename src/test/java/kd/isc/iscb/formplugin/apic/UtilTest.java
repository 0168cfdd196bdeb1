/*
 * Checks the sample JSON built by Util and JsonSampleUtil on a store filled before each test. The
 * store holds schemas order, line and bad, data copy 10 mapping from order, service flow 30 with
 * one output variable, and APIs 20 and 21 with open API versions 2 and 1. A push sample's body
 * must hold only source fields read by enabled mapping rows, with entries nested by their schema;
 * the reply's shape depends on the API's version.
 */
package kd.isc.iscb.formplugin.apic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Samples of APIs: a data copy's body from the source fields its mapping rows in use read (entries
 * nested by their schema), the reply by the API's open API version, a flow's async and original
 * result; an entry naming a schema that does not exist.
 */
class UtilTest {

    @BeforeEach
    void data() {
        Store.connect();
        Store.reset();
        // The memo row is disabled, so memo must not appear. lines.qty reaches field qty through
        // the entry lines of schema line, giving lines:[{qty:""}]. Schema bad's entry rows names
        // schema gone, which does not exist.
        Store.fill("{\"isc_metadata_schema\": ["
                + "{\"id\": 1, \"number\": \"order\", \"prop_entryentity\": [{\"prop_name\": \"no\", \"data_type\": \"STRING\"},"
                + " {\"prop_name\": \"memo\", \"data_type\": \"STRING\"},"
                + " {\"prop_name\": \"lines\", \"data_type\": \"ENTRIES\", \"data_schema\": \"line\"}]},"
                + "{\"id\": 2, \"number\": \"line\", \"prop_entryentity\": [{\"prop_name\": \"qty\", \"data_type\": \"LONG\"}]},"
                + "{\"id\": 3, \"number\": \"bad\", \"prop_entryentity\": [{\"prop_name\": \"rows\", \"data_type\": \"ENTRIES\", \"data_schema\": \"gone\"}]}],"
                + "\"isc_data_copy\": [{\"id\": 10, \"source_schema\": 1, \"mapping_entries\": ["
                + " {\"mapping_src_column\": \"no\", \"mapping_tar_column\": \"code\"},"
                + " {\"mapping_src_column\": \"memo\", \"mapping_tar_column\": \"note\", \"disable_key\": true},"
                + " {\"mapping_src_column\": \"lines.qty\", \"mapping_tar_column\": \"amount\"}]}],"
                + "\"isc_type_simple_value\": [{\"id\": 40, \"number\": \"long\"}],"
                + "\"isc_service_flow\": [{\"id\": 30, \"variables\": [{\"var_name\": \"total\", \"var_category\": \"isc_type_simple_value\","
                + " \"var_type\": 40, \"is_output_param\": true}]}],"
                + "\"isc_apic_by_sf\": [{\"id\": 20, \"number\": \"v2\", \"openapi_version\": \"2\"}, {\"id\": 21, \"number\": \"v1\", \"openapi_version\": \"1\"}]}");
    }

    @Test
    void pushSampleReadsTheMappedSourceFieldsOnly() {
        DynamicObject dc = BusinessDataServiceHelper.loadSingle(10L, "isc_data_copy");
        // Whitespace is removed so the checks don't depend on formatting.
        String json = Util.getJson(BusinessDataServiceHelper.loadSingle(20L, "isc_apic_by_sf"), "PUSH", dc, 1L).replaceAll("\\s", "");
        assertTrue(json.contains("{\"data\":{\"no\":\"\",\"lines\":[{\"qty\":\"\"}]}}"), json);
        assertFalse(json.contains("memo"), json);
        // Version 2 wraps data 1 with success, errorCode and message; version 1 ends with only
        // {"data":1}.
        assertTrue(json.contains("{\"data\":1,\"success\":true,\"errorCode\":\"0\",\"message\":null}"), json);
        String v1 = Util.getJson(BusinessDataServiceHelper.loadSingle(21L, "isc_apic_by_sf"), "PUSH", dc, 1L).replaceAll("\\s", "");
        assertTrue(v1.endsWith("{\"data\":1}"), v1);
    }

    @Test
    void asyncFlowRepliesWithTheIdAndOriginalResultDropsTheWrapper() {
        DynamicObject api = BusinessDataServiceHelper.loadSingle(21L, "isc_apic_by_sf");
        DynamicObjectCollection vars = BusinessDataServiceHelper.loadSingle(30L, "isc_service_flow").getDynamicObjectCollection("variables");
        // With the first flag true the reply ends with only an id of 1; with it false it ends with
        // the flow's output variable total, set to an empty string.
        assertTrue(Util.getFlowJson(api, vars, true, true).replaceAll("\\s", "").endsWith("{\"data\":{\"id\":1}}"));
        assertTrue(Util.getFlowJson(api, vars, false, true).replaceAll("\\s", "").endsWith("{\"data\":{\"total\":\"\"}}"));
    }

    @Test
    void anEntryOfAMissingSchemaIsNamed() {
        IscBizException e = assertThrows(IscBizException.class,
                () -> JsonSampleUtil.findMetaByDataSchema(BusinessDataServiceHelper.loadSingle(3L, "isc_metadata_schema"), "gone"));
        assertTrue(e.getMessage().contains("gone"), e.getMessage());
        // A null API with type COPY also throws IscBizException.
        assertThrows(IscBizException.class, () -> Util.getJson(null, "COPY", null, 0L));
    }
}
