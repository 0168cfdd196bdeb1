/*
 * Exports a service-flow API to XML, reading its parameters with the same entries and prefixes as
 * the PDF document in ExportDocForServiceFlowAPI, so the two documents agree.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForServiceFlowAPI;

/** The XML document of an API backed by a service flow. */
public class ExportServiceFlowApiToXml extends ApiXmlExporter {

    public ExportServiceFlowApiToXml(DynamicObject api) {
        super(api, ExportDocForServiceFlowAPI.ENTITY);
    }

    @Override
    protected List<Map<String, Object>> inputs() {
        return ExportDocForServiceFlowAPI.getParams(api, "param_entryentity", "param_");
    }

    @Override
    protected List<Map<String, Object>> outputs() {
        return ExportDocForServiceFlowAPI.getParams(api, "result_entryentity", "res_");
    }
}
