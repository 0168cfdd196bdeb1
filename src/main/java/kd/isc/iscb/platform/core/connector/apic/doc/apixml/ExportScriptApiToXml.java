/*
 * Exports a script API record (ScriptApiMeta.ENTITY) to XML with the input and output schemas
 * IscApicUtil reads from it. It adds no details of its own.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;

/** The XML document of a custom script API. */
public class ExportScriptApiToXml extends ApiXmlExporter {

    public ExportScriptApiToXml(DynamicObject api) {
        super(api, ScriptApiMeta.ENTITY);
    }

    @Override
    protected List<Map<String, Object>> inputs() {
        return IscApicUtil.getInputSchema(api);
    }

    @Override
    protected List<Map<String, Object>> outputs() {
        return IscApicUtil.getOutputSchema(api);
    }
}
