/*
 * Hands the rows for the given variables to the shared xls writer, which puts the header in row 0
 * of one sheet.
 */
package kd.isc.iscb.formplugin.export;


import java.util.List;

/** Process instances with the chosen variables, as a spreadsheet. */
public class ProcInstVarsXlsDownload extends AbstractProcInstDownload {

    public ProcInstVarsXlsDownload(List<Object> ids, List<String> vars) {
        super(ids, vars);
    }

    @Override
    public String download() {
        return xls("process_variables.xlsx", rows());
    }
}
