/*
 * Passes a null variable list, so the columns are all variables of the first instance's flow,
 * written by xls.
 */
package kd.isc.iscb.formplugin.export;


import java.util.List;

/** Process instances with all variables of the flow, as a spreadsheet. */
public class ProcInstXlsDownload extends AbstractProcInstDownload {

    public ProcInstXlsDownload(List<Object> ids) {
        super(ids, null);
    }

    @Override
    public String download() {
        return xls("process_variables.xlsx", rows());
    }
}
