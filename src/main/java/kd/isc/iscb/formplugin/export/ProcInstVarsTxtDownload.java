/*
 * Same tab and CRLF text layout as the all-variables export, but the columns after number and
 * state are exactly the given names in the given order, and the file name is the same.
 */
package kd.isc.iscb.formplugin.export;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Process instances with the chosen variables, as tab-separated text. */
public class ProcInstVarsTxtDownload extends AbstractProcInstDownload {

    public ProcInstVarsTxtDownload(List<Object> ids, List<String> vars) {
        super(ids, vars);
    }

    @Override
    public String download() {
        StringBuilder sb = new StringBuilder();
        for (List<String> row : rows()) {
            sb.append(String.join("\t", row)).append("\r\n");
        }
        return save("process_variables.txt", sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
