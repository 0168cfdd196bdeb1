/*
 * Reads the rows through ExecLogDownloads.rows and writes one zip entry per row, named by its id,
 * with each line pairing a HEADER title with the row's value.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Execution log rows as a zip of text files, one a log row (its fields, one a line). */
public class ExecLogTxtDownload {

    private final List<Object> ids;

    public ExecLogTxtDownload(List<Object> ids) {
        this.ids = ids;
    }

    public String download() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (List<String> row : ExecLogDownloads.rows(ids)) {
                zip.putNextEntry(new ZipEntry("exec_log_" + row.get(0) + ".txt"));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < row.size(); i++) {
                    // HEADER index i names row value i, since rows are built in HEADER order.
                    sb.append(ExecLogDownloads.HEADER.get(i)).append(": ").append(row.get(i)).append("\r\n");
                }
                zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The zip is closed by the try block before its bytes are taken, because closing writes
        // the archive's directory.
        return ExecLogDownloads.save("exec_logs.zip", bytes.toByteArray());
    }
}
