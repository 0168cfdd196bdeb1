/*
 * Checks how a parsed curl command is copied onto a new, unsaved web API record: the CURL parser's
 * result is turned into JSON text and handed to WebApiFormPlugin.curlToWebapi, which fills the
 * record in place. Each test starts from a reset store.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.parsers.ApiParserFactory;

/** A curl command applied to a web API (the list's curl import, the AI assistant, AI-made APIs). */
class CurlToWebApiTest {

    /**
     * Runs before every test, so records made by one test are not seen by the next.
     */
    @BeforeEach
    void store() {
        Store.connect();
        Store.reset();
    }

    private static DynamicObject apply(String curl) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi");
        // curlToWebapi takes the parse result as a JSON string, so the parsed model is serialized
        // first; the record passed in is filled and then returned to the caller.
        WebApiFormPlugin.curlToWebapi(JSON.toJSONString(ApiParserFactory.getParser("CURL").parse(curl)), api);
        return api;
    }

    /** A JSON array body marks the body's root as an array; its elements' fields become the rows. */
    @Test
    void arrayBodyIsAnArrayRoot() {
        DynamicObject api = apply("curl -X POST 'http://127.0.0.1:8091/api/orders/batch' -H 'Content-Type: application/json'"
                + " -d '[{\"customer\":\"c01\"},{\"customer\":\"c02\"}]'");
        assertEquals("array", api.getString("req_body_root_type"));
        // The API number comes from the last path segment, here "batch" from /api/orders/batch.
        assertEquals("batch", api.getString("number"));
        // The first body row's name comes from the fields of the array's elements, here
        // "customer".
        assertEquals("customer", api.getDynamicObjectCollection("web_req_body").get(0).getString("req_b_param_name"));
    }

    /** An empty array and a non-JSON body leave the root type alone. */
    @Test
    void emptyArrayOrFormBodyIsNoArrayRoot() {
        // "[]" has no element to take fields from, so no array root is recorded and the root type
        // stays null.
        assertNull(apply("curl -X POST 'http://127.0.0.1:8091/api/orders' -H 'Content-Type: application/json' -d '[]'")
                .getString("req_body_root_type"));
        // Without a JSON content type, -d 'customer=c01' is a form body, and the root type is not
        // set.
        assertNull(apply("curl -X POST 'http://127.0.0.1:8091/api/orders' -d 'customer=c01'").getString("req_body_root_type"));
    }
}
