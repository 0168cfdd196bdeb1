/*
 * toXml builds a DOM for one API record: root attributes from the record and the entity name, an
 * optional description, the subclass's addDetails hook, then <inputs> and <outputs> filled from
 * the field maps of inputs() and outputs(). params writes each field map as a <param> and recurses
 * into its children as nested <param> elements. export serializes the tree as indented UTF-8,
 * stores it in the platform's temporary file cache and opens the returned URL in the view.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.api.CommonApiDispatcher;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The XML document of an API: <api> with its number, name, type and URL, its description, and
 * its input and output parameters (nested <param>), offered for download as NUMBER.xml.
 */
public abstract class ApiXmlExporter {
    /**
     * The API record; subclasses read their parameter schema from it.
     */
    protected final DynamicObject api;
    /**
     * Entity name, written as the type attribute and used to build the URL.
     */
    private final String entity;

    protected ApiXmlExporter(DynamicObject api, String entity) {
        this.api = api;
        this.entity = entity;
    }

    /**
     * Field maps with name, type, array, required, desc and optional children, which is a list of
     * the same maps.
     */
    protected abstract List<Map<String, Object>> inputs();

    protected abstract List<Map<String, Object>> outputs();

    /** Extra attributes or elements of the kind of API. */
    protected void addDetails(Document doc, Element root) {
    }

    public String toXml() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("api");
            doc.appendChild(root);
            root.setAttribute("number", api.getString("number"));
            root.setAttribute("name", api.getString("name"));
            root.setAttribute("type", entity);
            root.setAttribute("url", CommonApiDispatcher.getUrl(entity, api.getString("number")));
            String desc = api.getString("description");
            if (desc != null) {
                Element d = doc.createElement("description");
                d.setTextContent(desc);
                root.appendChild(d);
            }
            // The hook runs before the parameter lists, so anything it adds comes ahead of
            // <inputs>.
            addDetails(doc, root);
            params(doc, root, "inputs", inputs());
            params(doc, root, "outputs", outputs());
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Sets a two-space indent through the xalan output property key.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new IscBizException("API文档导出失败：" + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void params(Document doc, Element parent, String tag, List<Map<String, Object>> fields) {
        Element list = parent;
        // A null tag, used for children, appends the params straight under the parent <param> with
        // no wrapper element.
        if (tag != null) {
            list = doc.createElement(tag);
            parent.appendChild(list);
        }
        for (Map<String, Object> f : fields) {
            Element p = doc.createElement("param");
            p.setAttribute("name", String.valueOf(f.get("name")));
            p.setAttribute("type", String.valueOf(f.get("type")));
            // array and required are "true" only for Boolean.TRUE, and a missing name or type
            // prints as "null". Example: {name:"qty", type:"int", array:true} gives <param
            // name="qty" type="int" array="true" required="false"/>.
            p.setAttribute("array", String.valueOf(Boolean.TRUE.equals(f.get("array"))));
            p.setAttribute("required", String.valueOf(Boolean.TRUE.equals(f.get("required"))));
            if (f.get("desc") != null) {
                p.setAttribute("desc", String.valueOf(f.get("desc")));
            }
            list.appendChild(p);
            if (f.get("children") != null) {
                params(doc, p, null, (List<Map<String, Object>>) f.get("children"));
            }
        }
    }

    /** Offers the document for download. */
    public void export(IFormView view) {
        // The file is named after the API number plus .xml.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(api.getString("number") + ".xml",
                new ByteArrayInputStream(toXml().getBytes(StandardCharsets.UTF_8)), 600);
        view.openUrl(url);
    }
}
