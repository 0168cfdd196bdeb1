/*
 * Loads the rule's mapping rows with exactly the columns MappingResultImportJob.COLUMNS lists,
 * writes them to one sheet under a header of the same names and stores the file in the temp file
 * cache, named after the rule's number.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.vc.MappingResultImportJob;
import kd.isc.iscb.util.dt.D;

/**
 * The mapping data (isc_mapping_data) of a rule as an Excel file, in the layout that
 * MappingResultImportJob reads back: the chosen rows, or all rows of the rule when none is chosen.
 */
public class MappingResultXlsDownload {
    private final List<Object> pkIds;
    private final Object ruleId;

    public MappingResultXlsDownload(List<Object> pkIds, Object ruleId) {
        this.pkIds = pkIds;
        this.ruleId = ruleId;
    }

    /** Writes the file and gives its download URL. */
    public String download() throws IOException {
        QFilter filter = new QFilter("mapping_rule", "=", D.l(ruleId));
        // A null or empty id list keeps only the rule filter, so every row of the rule is
        // exported.
        if (pkIds != null && !pkIds.isEmpty()) {
            filter.and("id", "in", pkIds);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("isc_mapping_data", String.join(",", MappingResultImportJob.COLUMNS),
                new QFilter[] { filter });
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("mapping");
            Row head = sheet.createRow(0);
            for (int c = 0; c < MappingResultImportJob.COLUMNS.length; c++) {
                head.createCell(c).setCellValue(MappingResultImportJob.COLUMNS[c]);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                // Header and cells follow the same COLUMNS order, so column c of every row holds
                // field COLUMNS[c].
                for (int c = 0; c < MappingResultImportJob.COLUMNS.length; c++) {
                    row.createCell(c).setCellValue(D.s(rows[r].get(MappingResultImportJob.COLUMNS[c]), ""));
                }
            }
            book.write(out);
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(D.l(ruleId), "isc_value_conver_rule");
            // If the rule cannot be loaded, the rule id itself names the file.
            String name = (rule == null ? String.valueOf(ruleId) : rule.getString("number")) + ".xlsx";
            // No download permission is added here, unlike the log exports, and an IOException
            // reaches the caller.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name,
                    new ByteArrayInputStream(out.toByteArray()), 3600);
        }
    }
}
