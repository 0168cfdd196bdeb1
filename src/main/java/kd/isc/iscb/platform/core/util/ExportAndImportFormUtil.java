/*
 * Saves a local file into the temporary file cache and opens the resulting URL in the form view,
 * which starts the download. A record's name and number give the file name.
 */
package kd.isc.iscb.platform.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.except.IscBizException;

/** Files offered to the user for download from a form. */
public class ExportAndImportFormUtil {

    /** Offers the file for download under the name (the temporary file service keeps it 10 minutes). */
    public static void download(IFormView view, Path file, String fileName) {
        // try-with-resources closes the stream whether saving succeeds or fails; an IOException
        // becomes an IscBizException carrying its message and cause.
        try (InputStream in = Files.newInputStream(file)) {
            view.openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 600));
        } catch (IOException e) {
            throw new IscBizException("文件下载失败：" + e.getMessage(), e);
        }
    }

    /** Offers the file at the path for download under the name. */
    public static void download(IFormView view, String filePath, String fileName) {
        download(view, Path.of(filePath), fileName);
    }

    /** The download name of a record: its name and number. */
    public static String getDownloadFileName(DynamicObject obj) {
        // Name "Order" and number "A01" give "Order(A01)"; a null value shows as "null".
        return obj.getString("name") + "(" + obj.getString("number") + ")";
    }
}
