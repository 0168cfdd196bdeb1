/*
 * Parses XML text into a namespace-aware DOM and writes a DOM back out as text; it also escapes
 * text. For pretty output, dropBlankText first removes whitespace-only text from the document
 * itself, and then the transformer indents. Both directions wrap any failure in an IscBizException
 * that carries the cause's message.
 */
package kd.isc.iscb.util.script.misc;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.isc.iscb.util.except.IscBizException;

/** XML text to a DOM document and back (pretty: indented by 4, blank text between elements dropped); escaping. */
public class Xml {

    public static Document parse(String text) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // Any DOCTYPE declaration makes parsing fail, and the failure comes out as the
            // IscBizException below.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            throw new IscBizException("XML格式错误：" + e.getMessage(), e);
        }
    }

    public static String toString(Document doc, boolean pretty) {
        try {
            if (pretty) {
                // This changes the caller's document: the whitespace-only text stays removed, so a
                // later compact output of the same document differs as well.
                dropBlankText(doc.getDocumentElement());
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The XML declaration is written only when the document is flagged standalone.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, doc.getXmlStandalone() ? "no" : "yes");
            t.setOutputProperty(OutputKeys.INDENT, pretty ? "yes" : "no");
            if (pretty) {
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            }
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            // trim removes the whitespace before and after the written text.
            return w.toString().trim();
        } catch (Exception e) {
            throw new IscBizException("XML输出失败：" + e.getMessage(), e);
        }
    }

    private static void dropBlankText(Node node) {
        NodeList children = node.getChildNodes();
        // Walks backwards because the NodeList is live: removing child i shifts only the later
        // children. For example, [blank, <a>, blank] removes index 2, goes into <a>, then removes
        // index 0.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node c = children.item(i);
            // Only text that is entirely whitespace is removed; text with content, comments and
            // CDATA stay.
            if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().trim().isEmpty()) {
                node.removeChild(c);
            } else if (c.getNodeType() == Node.ELEMENT_NODE) {
                dropBlankText(c);
            }
        }
    }

    /** Text with the XML special characters (& < > " ') as entities. */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        // Escapes & as well, so "a<b & c" becomes "a&lt;b &amp; c", and an existing "&lt;" becomes
        // "&amp;lt;".
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
