/*
 * Lays out an API's PDF in a fixed order: a heading with name and number, the URL and call method,
 * an optional description, input and output parameter lines, then a JSON sample request built from
 * the inputs by CommonApiDocBuilder. generate fills a Pdf and saves it before returning, so
 * getPath is set for the caller. The two id-based entry points load the record and its schemas
 * through the API's meta class.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.CommonApiDispatcher;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.util.misc.Json;

/** The PDF document of an API: name, number, URL, description, parameters and a sample request. */
public class ExportExternalApiDocUtil {

    public static Pdf generateExternalDoc(long id) throws IOException {
        ExternalApiMeta meta = ExternalApiMeta.get(id);
        return generate(meta.getObj(), ExternalApiMeta.ENTITY, meta.getInputs(), meta.getOutputs());
    }

    public static Pdf generateScriptApiDoc(long id) throws IOException {
        ScriptApiMeta meta = ScriptApiMeta.get(id);
        return generate(meta.getObj(), ScriptApiMeta.ENTITY, meta.getInputs(), meta.getOutputs());
    }

    public static Pdf generate(DynamicObject api, String entity, List<Map<String, Object>> inputs, List<Map<String, Object>> outputs)
            throws IOException {
        Pdf pdf = new Pdf();
        pdf.title(api.getString("name") + " (" + api.getString("number") + ")");
        pdf.line("URL: " + CommonApiDispatcher.getUrl(entity, api.getString("number")));
        pdf.line("Method: POST, Content-Type: application/json");
        if (api.getString("description") != null) {
            pdf.line(api.getString("description"));
        }
        pdf.title("Input / 输入参数");
        params(pdf, inputs, "");
        pdf.title("Output / 输出参数");
        params(pdf, outputs, "");
        pdf.title("Sample / 请求示例");
        // The sample covers inputs only. Tabs become four spaces because Pdf would flatten each
        // tab into a single space and lose the indentation.
        for (String l : Json.toString(CommonApiDocBuilder.getInstance().parseParam(inputs), true).split("\n")) {
            pdf.line(l.replace("\t", "    "));
        }
        pdf.save(api.getString("number"));
        return pdf;
    }

    @SuppressWarnings("unchecked")
    private static void params(Pdf pdf, List<Map<String, Object>> fields, String prefix) {
        for (Map<String, Object> f : fields) {
            String name = prefix + f.get("name");
            // Each field gives one line of name, type ("[]" for arrays), "required" and
            // description, such as "head.day  date  required". Children are listed after their
            // parent with a dotted prefix.
            pdf.line(name + "  " + f.get("type") + (Boolean.TRUE.equals(f.get("array")) ? "[]" : "")
                    + (Boolean.TRUE.equals(f.get("required")) ? "  required" : "") + (f.get("desc") == null ? "" : "  " + f.get("desc")));
            if (f.get("children") != null) {
                params(pdf, (List<Map<String, Object>>) f.get("children"), name + ".");
            }
        }
    }
}
