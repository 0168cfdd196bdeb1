/*
 * Feeds small inline documents to the three API description parsers: curl text into HttpItem,
 * OpenAPI JSON into SwaggerModel, and WSDL XML into WsdlOperation. Each test checks the parsed
 * values. It also checks that unsupported input raises IscBizException instead of giving a partial
 * result.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.api.parsers.SwaggerApiParser;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerModel;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.wsdl.WsdlOperation;
import kd.isc.iscb.platform.core.api.wsdl.WsdlUtil;
import kd.isc.iscb.util.except.IscBizException;

class ApiParsersTest {

    @Test
    void curlQuotesContinuationsAndMethodDefaults() {
        // With no -X and no body the method defaults to GET, and the query value a%20b is
        // percent-decoded to "a b".
        HttpItem get = new HttpItem("curl \"http://h:81/a/b?x=1&y=a%20b\" -H 'Accept: */*'");
        assertEquals("GET", get.getHttpMethod());
        assertEquals("a b", get.getUrlItem().getQueryParamMap().get("y"));
        // The backslash-newline continuation is joined into one command. The -F parts make the
        // method default to POST with a form-data body, and "@" marks a file part.
        HttpItem post = new HttpItem("curl http://h/a \\\n -F 'f=@/tmp/x.txt' -F n=1");
        assertEquals("POST", post.getHttpMethod());
        assertTrue(post.bodyIsFormData());
        assertTrue(post.getFormItemList().get(0).isFile());
        // --url may sit between -d options. Both -d values land in one data map, and the escaped
        // quote inside the double-quoted value survives, giving k".
        HttpItem form = new HttpItem("curl -d 'a=1' --url http://h/p -d \"b=k\\\"\"");
        assertEquals("k\"", form.getDataMap().get("b"));
        assertEquals("1", form.getDataMap().get("a"));
        // A command other than curl is refused.
        assertThrows(IscBizException.class, () -> new HttpItem("wget http://h/"));
    }

    @Test
    void swaggerNeedsVersion3AndStopsAtSelfReferences() {
        // A document declaring swagger 2.0 is refused; only openapi 3 documents are parsed.
        assertThrows(IscBizException.class, () -> new SwaggerApiParser().parseMulti("{\"swagger\":\"2.0\",\"paths\":{}}"));
        // Node refers to itself through child, so resolving the schema would never end unless the
        // parser stops at the repeated reference.
        String doc = "{\"openapi\":\"3.0.0\",\"paths\":{\"/n\":{\"post\":{\"requestBody\":{\"content\":{\"application/json\":"
                + "{\"schema\":{\"$ref\":\"#/components/schemas/Node\"}}}}}}},\"components\":{\"schemas\":{\"Node\":"
                + "{\"type\":\"object\",\"properties\":{\"child\":{\"$ref\":\"#/components/schemas/Node\"}}}}}}";
        SwaggerModel m = (SwaggerModel) new SwaggerApiParser().parseMulti(doc).get(0);
        // The model number is the path "/n" without its leading slash.
        assertEquals("n", m.getNumber());
        assertEquals("child", m.getRequestBody().get(0).getName());
        // The self-referencing property keeps its name, but its properties stay null; this is
        // where the recursion stops.
        assertNull(m.getRequestBody().get(0).getProperties());
    }

    @Test
    void wsdlRpcPartsAndSimpleTypeRestrictions() throws Exception {
        // An rpc-style message: the parts carry type= instead of element=, and Code is a named
        // simpleType restricting xs:long.
        String wsdl = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
                + "<types><xs:schema><xs:simpleType name='Code'><xs:restriction base='xs:long'/></xs:simpleType></xs:schema></types>"
                + "<message name='in'><part name='code' type='Code'/><part name='flag' type='xs:boolean'/></message>"
                + "<portType name='p'><operation name='op'><input message='in'/></operation></portType></definitions>";
        List<WsdlOperation> ops = WsdlUtil.parse(new ByteArrayInputStream(wsdl.getBytes(StandardCharsets.UTF_8)));
        assertEquals("urn:t", ops.get(0).getTargetNamespace());
        // The simpleType resolves to its restriction base, so the code part gets LONG.
        assertEquals("LONG", ops.get(0).getInputParam().getChildParams().get(0).getIscFieldType().name());
        assertEquals("BOOLEAN", ops.get(0).getInputParam().getChildParams().get(1).getIscFieldType().name());
        // The operation has only an input message, so no output parameter is built.
        assertNull(ops.get(0).getOutputParam());
        // A document without WSDL definitions is refused instead of yielding an empty list.
        assertThrows(IscBizException.class, () -> WsdlUtil.parse(new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8))));
    }
}
