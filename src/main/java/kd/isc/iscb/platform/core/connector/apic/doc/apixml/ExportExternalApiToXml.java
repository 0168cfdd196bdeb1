/*
 * Exports an open API record (ExternalApiMeta.ENTITY) to XML. It takes both parameter lists from
 * IscApicUtil and adds the exposed service as a root attribute.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;

/** The XML document of an open API, with the service it exposes. */
public class ExportExternalApiToXml extends ApiXmlExporter {

    public ExportExternalApiToXml(DynamicObject api) {
        super(api, ExternalApiMeta.ENTITY);
    }

    @Override
    protected List<Map<String, Object>> inputs() {
        return IscApicUtil.getInputSchema(api);
    }

    @Override
    protected List<Map<String, Object>> outputs() {
        return IscApicUtil.getOutputSchema(api);
    }

    @Override
    protected void addDetails(Document doc, Element root) {
        // The attribute is left out when the record has no service.
        if (api.getString("service") != null) {
            root.setAttribute("service", api.getString("service"));
        }
    }
}
