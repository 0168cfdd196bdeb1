/*
 * Passes the loaded rows to ExecLogDownloads.xls, which adds the header, trims long cells and
 * saves the file with download permission.
 */
package kd.isc.iscb.formplugin.export;

import java.util.List;

/** Execution log rows as an Excel sheet, a header row and one row a log. */
public class ExecLogXlsDownload {

    private final List<Object> ids;

    public ExecLogXlsDownload(List<Object> ids) {
        this.ids = ids;
    }

    public String download() {
        return ExecLogDownloads.xls("exec_logs.xlsx", ExecLogDownloads.rows(ids));
    }
}
