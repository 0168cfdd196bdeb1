/*
 * Passes a null variable list so rows() takes the first instance's flow variables, then joins each
 * row with tabs and ends it with CRLF before saving as UTF-8.
 */
package kd.isc.iscb.formplugin.export;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Process instances with all variables of the flow, as tab-separated text. */
public class ProcInstTxtDownload extends AbstractProcInstDownload {

    public ProcInstTxtDownload(List<Object> ids) {
        super(ids, null);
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
