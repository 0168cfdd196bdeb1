/*
 * Parses a WSDL 1.1 definitions document into WsdlOperation objects with their parameter trees.
 * parse builds a namespace-aware DOM and hands the root element to a fresh instance. read then
 * indexes top-level schema elements, complex types, simple types and messages by name, collects
 * soapActions from the bindings, and finally walks the port-type operations. Message parts resolve
 * through these indexes into WsdlParameter trees via param, typeOf, complex and collect, which
 * pass a depth counter capped at MAX_DEPTH. All references are matched by local name only, so
 * prefixes and the namespaces of references are ignored.
 */
package kd.isc.iscb.platform.core.api.wsdl;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Reads a WSDL 1.1 document (document/literal): each port-type operation with the schema elements
 * of its input and output messages.
 */
public class WsdlUtil {
    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    private static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    /**
     * The nesting limit: a complex type reached at this depth becomes a STRUCT with no children,
     * and a simple-type restriction chain stops following its base. This is what ends recursion
     * through types that refer to themselves.
     */
    private static final int MAX_DEPTH = 16;

    /**
     * These name indexes are filled by read before any lookup. Each parse call uses a new
     * instance, so the indexes are never shared between documents. A later declaration with the
     * same name replaces an earlier one.
     */
    private final Map<String, Element> elements = new HashMap<>();
    private final Map<String, Element> complexTypes = new HashMap<>();
    private final Map<String, Element> simpleTypes = new HashMap<>();
    private final Map<String, Element> messages = new HashMap<>();

    /**
     * Fetches the document with a 10-second connect timeout and a 30-second read timeout. An
     * IscBizException passes through unchanged; any other failure, such as I/O or XML errors, is
     * wrapped with the URI and its message.
     */
    public static List<WsdlOperation> parseByUri(String uri) {
        try {
            URLConnection conn = new URL(uri).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getInputStream()) {
                return parse(in);
            }
        } catch (IscBizException e) {
            throw e;
        } catch (Exception e) {
            throw new IscBizException("WSDL解析失败（" + uri + "）：" + e.getMessage(), e);
        }
    }

    public static List<WsdlOperation> parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // With this feature the parser throws on any document that declares a DOCTYPE, so DTD and
        // entity declarations are never processed.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        Document doc = b.parse(in);
        return new WsdlUtil().read(doc.getDocumentElement());
    }

    private List<WsdlOperation> read(Element definitions) {
        // Only a definitions root in the WSDL 1.1 namespace is accepted, so WSDL 2.0 description
        // documents fail here.
        if (!WSDL_NS.equals(definitions.getNamespaceURI()) || !"definitions".equals(definitions.getLocalName())) {
            throw new IscBizException("不是WSDL 1.1文档。");
        }
        String tns = definitions.getAttribute("targetNamespace");
        // Only global declarations directly under each schema are indexed; schemas pulled in by
        // import or include are not followed.
        for (Element types : children(definitions, WSDL_NS, "types")) {
            for (Element schema : children(types, XSD_NS, "schema")) {
                for (Element e : children(schema, XSD_NS, "element")) {
                    elements.put(e.getAttribute("name"), e);
                }
                for (Element e : children(schema, XSD_NS, "complexType")) {
                    complexTypes.put(e.getAttribute("name"), e);
                }
                for (Element e : children(schema, XSD_NS, "simpleType")) {
                    simpleTypes.put(e.getAttribute("name"), e);
                }
            }
        }
        for (Element m : children(definitions, WSDL_NS, "message")) {
            messages.put(m.getAttribute("name"), m);
        }
        Map<String, String> actions = new HashMap<>();
        for (Element binding : children(definitions, WSDL_NS, "binding")) {
            for (Element op : children(binding, WSDL_NS, "operation")) {
                // Any child element named operation that has a soapAction attribute counts,
                // whatever its namespace, so SOAP 1.1 and 1.2 bindings both qualify. putIfAbsent
                // makes the first binding that gives an operation's action win.
                for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && "operation".equals(n.getLocalName()) && ((Element) n).hasAttribute("soapAction")) {
                        actions.putIfAbsent(op.getAttribute("name"), ((Element) n).getAttribute("soapAction"));
                    }
                }
            }
        }
        Map<String, WsdlOperation> ops = new LinkedHashMap<>();
        for (Element portType : children(definitions, WSDL_NS, "portType")) {
            for (Element op : children(portType, WSDL_NS, "operation")) {
                String name = op.getAttribute("name");
                // Operations are keyed by name only, so a name repeated within or across port
                // types keeps the first one seen in document order.
                if (ops.containsKey(name)) {
                    continue;
                }
                WsdlOperation o = new WsdlOperation();
                o.setName(name);
                o.setTargetNamespace(tns);
                o.setSoapAction(actions.get(name));
                // If several input or output elements exist, the message of the last one is kept.
                for (Element in : children(op, WSDL_NS, "input")) {
                    o.setInputParam(messageParam(in.getAttribute("message")));
                }
                for (Element out : children(op, WSDL_NS, "output")) {
                    o.setOutputParam(messageParam(out.getAttribute("message")));
                }
                ops.put(name, o);
            }
        }
        return new ArrayList<>(ops.values());
    }

    /**
     * Only the first part of a message is used. For example, a part with element tns:GetUser looks
     * up GetUser in the elements index, and that element becomes the root parameter. A message
     * with no parts gives null; an unknown message or element name throws IscBizException.
     */
    private WsdlParameter messageParam(String qname) {
        Element message = messages.get(local(qname));
        if (message == null) {
            throw new IscBizException("WSDL中找不到消息：" + qname);
        }
        List<Element> parts = children(message, WSDL_NS, "part");
        if (parts.isEmpty()) {
            return null;
        }
        Element part = parts.get(0);
        if (part.hasAttribute("element")) {
            Element e = elements.get(local(part.getAttribute("element")));
            if (e == null) {
                throw new IscBizException("WSDL中找不到元素：" + part.getAttribute("element"));
            }
            return param(e, 0);
        }
        // rpc style: the parts are the parameters
        WsdlParameter p = new WsdlParameter();
        p.setName(message.getAttribute("name"));
        p.setIscFieldType(IscFieldType.STRUCT);
        List<WsdlParameter> list = new ArrayList<>();
        for (Element pt : parts) {
            WsdlParameter c = new WsdlParameter();
            c.setName(pt.getAttribute("name"));
            // Parts are read at depth 1 because the wrapper struct counts as level 0. A built-in
            // part type maps through simple, while a named complex type expands into children.
            typeOf(c, pt.getAttribute("type"), 1);
            list.add(c);
        }
        p.setChildParams(list);
        return p;
    }

    /**
     * A ref to a known global element builds that element's parameter at the same depth, then
     * overrides array and nullable from the referring element's own minOccurs, maxOccurs and
     * nillable. An unresolved ref falls through and builds a parameter from the referring element
     * itself, whose name attribute is then empty.
     */
    private WsdlParameter param(Element e, int depth) {
        if (e.hasAttribute("ref")) {
            Element target = elements.get(local(e.getAttribute("ref")));
            if (target != null) {
                WsdlParameter p = param(target, depth);
                occurs(p, e);
                return p;
            }
        }
        WsdlParameter p = new WsdlParameter();
        p.setName(e.getAttribute("name"));
        occurs(p, e);
        // When several documentation nodes exist, the trimmed text of the last one is kept.
        for (Element ann : children(e, XSD_NS, "annotation")) {
            for (Element doc : children(ann, XSD_NS, "documentation")) {
                p.setDesc(doc.getTextContent().trim());
            }
        }
        // An inline complexType takes precedence over a type attribute. With neither, the
        // parameter keeps its default STRING type and has no children.
        List<Element> inline = children(e, XSD_NS, "complexType");
        if (!inline.isEmpty()) {
            complex(p, inline.get(0), depth);
        } else if (e.hasAttribute("type")) {
            typeOf(p, e.getAttribute("type"), depth);
        }
        return p;
    }

    private void occurs(WsdlParameter p, Element e) {
        String max = e.getAttribute("maxOccurs");
        // Integer.parseInt throws NumberFormatException for a maxOccurs that is neither a number
        // nor unbounded. For example, maxOccurs 1 or absent gives a single value, while 5 or
        // unbounded gives an array.
        p.setArray("unbounded".equals(max) || (!max.isEmpty() && Integer.parseInt(max) > 1));
        p.setNullable("0".equals(e.getAttribute("minOccurs")) || "true".equals(e.getAttribute("nillable")));
    }

    /**
     * Complex types win over simple types of the same name. A simple type is followed down its
     * restriction base, one depth step per hop, so a type restricting xsd:int ends up INT. Past
     * MAX_DEPTH, or with no restriction, the local name goes to simple, which returns STRING for
     * names it does not list.
     */
    private void typeOf(WsdlParameter p, String type, int depth) {
        String name = local(type);
        Element ct = complexTypes.get(name);
        if (ct != null) {
            complex(p, ct, depth);
            return;
        }
        Element st = simpleTypes.get(name);
        if (st != null && depth < MAX_DEPTH) {
            for (Element r : children(st, XSD_NS, "restriction")) {
                typeOf(p, r.getAttribute("base"), depth + 1);
                return;
            }
        }
        p.setIscFieldType(simple(name));
    }

    /**
     * The parameter becomes STRUCT even at the depth limit, where its children remain null.
     */
    private void complex(WsdlParameter p, Element ct, int depth) {
        p.setIscFieldType(IscFieldType.STRUCT);
        if (depth >= MAX_DEPTH) {
            return;
        }
        List<WsdlParameter> list = new ArrayList<>();
        collect(ct, list, depth);
        p.setChildParams(list);
    }

    /**
     * Flattens the compositors and complexContent into one list, so choice branches appear as
     * ordinary fields and attributes are skipped. Only element children raise the depth.
     */
    private void collect(Element parent, List<WsdlParameter> list, int depth) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !XSD_NS.equals(n.getNamespaceURI())) {
                continue;
            }
            Element c = (Element) n;
            switch (c.getLocalName()) {
                case "element":
                    list.add(param(c, depth + 1));
                    break;
                case "sequence":
                case "all":
                case "choice":
                case "complexContent":
                    collect(c, list, depth);
                    break;
                // For an extension, the fields of the named base complex type come first, then the
                // extension's own fields. A base that is not a named complex type contributes
                // nothing.
                case "extension": {
                    Element base = complexTypes.get(local(c.getAttribute("base")));
                    if (base != null) {
                        collect(base, list, depth);
                    }
                    collect(c, list, depth);
                    break;
                }
                default:
            }
        }
    }

    /**
     * Maps built-in XML Schema local names to field types. Unlisted names, such as string, time or
     * any unresolved user type, become STRING.
     */
    private static IscFieldType simple(String name) {
        switch (name) {
            case "int":
            case "integer":
            case "short":
            case "byte":
                return IscFieldType.INT;
            case "long":
                return IscFieldType.LONG;
            case "decimal":
                return IscFieldType.DECIMAL;
            case "double":
            case "float":
                return IscFieldType.DOUBLE;
            case "boolean":
                return IscFieldType.BOOLEAN;
            case "dateTime":
                return IscFieldType.DATETIME;
            case "date":
                return IscFieldType.DATE;
            default:
                return IscFieldType.STRING;
        }
    }

    /**
     * Drops any prefix: tns:Order gives Order, and a name with no colon is returned as is.
     */
    private static String local(String qname) {
        int c = qname.indexOf(':');
        return c < 0 ? qname : qname.substring(c + 1);
    }

    /**
     * Looks at direct children only, matched by namespace URI and local name; the list follows
     * document order.
     */
    private static List<Element> children(Element parent, String ns, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
