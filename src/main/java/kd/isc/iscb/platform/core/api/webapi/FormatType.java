package kd.isc.iscb.platform.core.api.webapi;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.misc.Xml;

/**
 * The formats of request and response bodies, by Content-Type: genScript gives the script
 * expression that writes the object "data" as a body of the format; parse reads such a body back
 * as an object.
 */
public enum FormatType {
    JSON {
        @Override
        public String genScript(String json) {
            return "JSON.stringify(data, null, 4)";
        }

        @Override
        public Map<String, Object> parse(String text) {
            Map<String, Object> map = Util.getDataMap(text);
            if (map == null) {
                throw new IscBizException("不是JSON对象：" + text);
            }
            return map;
        }
    },
    XML {
        @Override
        public String genScript(String json) {
            return "(function(o){function esc(s){return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;')}"
                    + "function w(k,v){if(Array.isArray(v)){return v.map(function(e){return w(k,e)}).join('')}"
                    + "if(v!==null&&typeof v==='object'){return '<'+k+'>'+Object.keys(v).map(function(c){return w(c,v[c])}).join('')+'</'+k+'>'}"
                    + "return '<'+k+'>'+(v==null?'':esc(v))+'</'+k+'>'}"
                    + "var ks=Object.keys(o);return ks.length==1?w(ks[0],o[ks[0]]):w('root',o)})(data)";
        }

        @Override
        public Map<String, Object> parse(String text) {
            Document doc = Xml.parse(text);
            Map<String, Object> map = new LinkedHashMap<>();
            Element root = doc.getDocumentElement();
            map.put(root.getTagName(), read(root));
            return map;
        }

        @SuppressWarnings("unchecked")
        private Object read(Element e) {
            Map<String, Object> map = new LinkedHashMap<>();
            boolean elements = false;
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    elements = true;
                    Element c = (Element) n;
                    Object v = read(c);
                    Object old = map.get(c.getTagName());
                    if (old == null && !map.containsKey(c.getTagName())) {
                        map.put(c.getTagName(), v);
                    } else if (old instanceof List) {
                        ((List<Object>) old).add(v);
                    } else {
                        List<Object> list = new ArrayList<>();
                        list.add(old);
                        list.add(v);
                        map.put(c.getTagName(), list);
                    }
                }
            }
            return elements ? map : e.getTextContent();
        }
    },
    FORM {
        @Override
        public String genScript(String json) {
            return "Object.keys(data).map(function(k){var v=data[k];return encodeURIComponent(k)+'='+encodeURIComponent("
                    + "v==null?'':(typeof v==='object'?JSON.stringify(v):v))}).join('&')";
        }

        @Override
        public Map<String, Object> parse(String text) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String pair : text.trim().split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            return map;
        }

        private String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    },
    TEXT {
        @Override
        public String genScript(String json) {
            return "typeof data === 'string' ? data : JSON.stringify(data)";
        }

        @Override
        public Map<String, Object> parse(String text) {
            throw new IscBizException("纯文本不能解析为参数。");
        }
    };

    public abstract String genScript(String json);

    public abstract Map<String, Object> parse(String text);

    public static FormatType getFormatTypeByContentType(String contentType) {
        String ct = contentType == null ? "" : contentType.toLowerCase();
        if (ct.contains("json")) {
            return JSON;
        }
        if (ct.contains("xml")) {
            return XML;
        }
        if (ct.contains("x-www-form-urlencoded")) {
            return FORM;
        }
        return TEXT;
    }
}
