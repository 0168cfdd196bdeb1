/*
 * Shared by the text and Excel log exports: rows loads each log and turns it into strings in
 * HEADER order, xls writes header and rows to one sheet, and save stores the file and grants
 * download permission before returning the URL. Both exports depend on rows and HEADER keeping the
 * same seven columns in the same order.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The execution log rows (isc_data_copy_exec_log) to export: one row a log, with its execution,
 * state, key fields, error and source record; files are offered as temporary file URLs.
 */
final class ExecLogDownloads {

    static final List<String> HEADER = Arrays.asList("id", "execution", "state", "judgefields", "message", "source_data",
            "created_time");

    private ExecLogDownloads() {
    }

    static List<List<String>> rows(List<Object> ids) {
        List<List<String>> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_exec_log");
            // An id with no log is skipped, so there can be fewer rows than ids, and an empty list
            // gives a header-only sheet.
            if (log == null) {
                continue;
            }
            DynamicObject execution = log.getDynamicObject("data_copy_execution");
            // The first column is the log's primary key; the text export names its files with it.
            rows.add(Arrays.asList(D.s(log.getPkValue()), execution == null ? "" : D.s(execution.get("number"), ""),
                    D.s(log.get("state"), ""), D.s(log.get("judgefields"), ""), D.s(log.get("message_tag"), ""),
                    D.s(log.get("source_data_tag"), ""), D.s(log.get("created_time"), "")));
        }
        return rows;
    }

    static String xls(String name, List<List<String>> rows) {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("logs");
            List<List<String>> all = new ArrayList<>();
            all.add(HEADER);
            all.addAll(rows);
            for (int i = 0; i < all.size(); i++) {
                Row r = sheet.createRow(i);
                for (int j = 0; j < all.get(i).size(); j++) {
                    r.createCell(j).setCellValue(fit(all.get(i).get(j)));
                }
            }
            wb.write(out);
            return save(name, out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text cut to what a spreadsheet cell holds, without splitting a surrogate pair. */
    static String fit(String text) {
        int max = SpreadsheetVersion.EXCEL2007.getMaxTextLength();
        // Longer text is cut to the limit; when the last kept char is a high surrogate, one char
        // fewer is kept so the pair is dropped as a whole.
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, Character.isHighSurrogate(text.charAt(max - 1)) ? max - 1 : max);
    }

    static String save(String name, byte[] data) {
        // Kept with 600 as the cache's timeout value, where the process exports pass 3600, and
        // passed to FileUtil.addDownloadPermission with the log entity before the URL is returned.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(data), 600);
        FileUtil.addDownloadPermission("isc_data_copy_exec_log", url, "iscb");
        return url;
    }
}
