package kd.isc.iscb.platform.core.connector.meta.doc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The document of an integration object as a Word 2003 XML file (WordprocessingML): a heading and
 * a table of what TypeHandlers built; the browser downloads it.
 */
public class ExportMetaXML {
    private static final String W = "http://schemas.microsoft.com/office/word/2003/wordml";
    private final DynamicObject meta;
    private final Map<String, Object> info;

    public ExportMetaXML(DynamicObject meta, Map<String, Object> info) {
        this.meta = meta;
        this.info = info;
    }

    public void export(IFormView view) throws IOException {
        File file = File.createTempFile(D.s(meta.get("number")) + "_", ".xml");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Word.Document\"?>\n");
            out.write("<w:wordDocument xmlns:w=\"" + W + "\"><w:body>\n");
            paragraph(out, D.s(info.get("title")));
            paragraph(out, D.s(info.get("type")) + "  " + D.s(info.get("full_name")));
            out.write("<w:tbl>\n");
            @SuppressWarnings("unchecked")
            List<String[]> rows = (List<String[]>) info.get("rows");
            for (String[] row : rows) {
                out.write("<w:tr>");
                for (String cell : row) {
                    out.write("<w:tc><w:p><w:r><w:t>" + escape(cell) + "</w:t></w:r></w:p></w:tc>");
                }
                out.write("</w:tr>\n");
            }
            out.write("</w:tbl>\n</w:body></w:wordDocument>\n");
        }
        ExportAndImportFormUtil.download(view, file.toPath(), D.s(meta.get("number")) + ".xml");
    }

    private static void paragraph(Writer out, String text) throws IOException {
        out.write("<w:p><w:r><w:t>" + escape(text) + "</w:t></w:r></w:p>\n");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
