/*
 * Reads the parameter and result entries of a service-flow API into field maps and hands them to
 * ExportExternalApiDocUtil.generate, which writes the PDF. The XML exporter uses the same
 * getParams, so both documents list the same parameters.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.apic.doc.external.ExportExternalApiDocUtil;
import kd.isc.iscb.util.dt.D;

/** The PDF document of an API backed by a service flow (isc_apic_by_sf). */
public final class ExportDocForServiceFlowAPI {
    public static final String ENTITY = "isc_apic_by_sf";

    private ExportDocForServiceFlowAPI() {
    }

    /** Writes the document and gives the path of its file. */
    public static String generateDoc(DynamicObject sfApi) throws IOException {
        // Inputs come from param_entryentity with prefix param_, and outputs from
        // result_entryentity with prefix res_. The path exists because generate saves the Pdf
        // before returning it.
        return ExportExternalApiDocUtil.generate(sfApi, ENTITY, getParams(sfApi, "param_entryentity", "param_"),
                getParams(sfApi, "result_entryentity", "res_")).getPath().toString();
    }

    /**
     * The parameters of the API as its entry lists them (PREFIXfield, PREFIXtype, PREFIXmulti,
     * PREFIXremark), one row a parameter; a multi-valued row is an array.
     */
    public static List<Map<String, Object>> getParams(DynamicObject sfApi, String entry, String prefix) {
        List<Map<String, Object>> params = new ArrayList<>();
        for (DynamicObject row : sfApi.getDynamicObjectCollection(entry)) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("name", row.get(prefix + "field"));
            p.put("type", row.get(prefix + "type"));
            // array is true only when the multi value reads exactly "是". The maps carry no
            // required or children keys, so both documents show these parameters flat and not
            // required.
            p.put("array", "是".equals(D.s(row.get(prefix + "multi"))));
            p.put("desc", row.get(prefix + "remark"));
            params.add(p);
        }
        return params;
    }
}
