/*
 * Runs as a Job. The constructor takes the rule id from the JSON param. execute reads the first
 * sheet of the uploaded workbook, finds the six COLUMNS in the header row, then creates or updates
 * one isc_mapping_data record per row, keyed by rule and source_id. Each row checks for
 * cancellation and reports one unit of progress once saved, and the count of saved rows becomes
 * the job's description.
 */
package kd.isc.iscb.platform.core.vc;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * Imports the mapping data of a rule from an uploaded Excel file (isc_excel_tmp, its file_url in
 * the temporary file cache). The first row names the columns (COLUMNS); a row whose source_id the
 * rule already maps updates that mapping, any other adds one. The owner is the rule (param "ID").
 */
public class MappingResultImportJob extends Job {
    public static final String[] COLUMNS = { "source_id", "source_number", "source_name", "target_id",
            "target_number", "target_name" };

    public MappingResultImportJob(String param, String title) {
        // The param is JSON; its "ID" value becomes the owner id, which execute reads back through
        // getOwnerId as the rule id.
        super(title, D.l(((Map<?, ?>) Json.toObject(param)).get("ID")), param);
    }

    @Override
    protected void execute() throws Exception {
        Map<?, ?> p = (Map<?, ?>) Json.toObject(getParam());
        long ruleId = getOwnerId();
        // excel_tmp_id in the same param names the upload record.
        DynamicObject tmp = BusinessDataServiceHelper.loadSingle(p.get("excel_tmp_id"), "isc_excel_tmp");
        if (tmp == null || D.s(tmp.get("file_url")) == null) {
            throw new IscBizException("导入文件不存在。");
        }
        int n = 0;
        // Both the cache stream and the workbook are closed when the block ends, including on
        // failure.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tmp.getString("file_url"));
                Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter fmt = new DataFormatter();
            Row head = sheet.getRow(0);
            int[] index = new int[COLUMNS.length];
            for (int c = 0; c < COLUMNS.length; c++) {
                index[c] = -1;
                // Headers are compared by their displayed, trimmed text; when a name repeats, the
                // last matching column wins.
                for (int i = 0; head != null && i < head.getLastCellNum(); i++) {
                    if (COLUMNS[c].equals(fmt.formatCellValue(head.getCell(i)).trim())) {
                        index[c] = i;
                    }
                }
                // A missing header stops the import before any row is saved.
                if (index[c] < 0) {
                    throw new IscBizException(String.format("导入文件缺少列%s。", COLUMNS[c]));
                }
            }
            // getLastRowNum is zero-based, so a sheet whose last row has index 100 has 100 data
            // rows below the header.
            setTotalWork(sheet.getLastRowNum());
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                // A cancel between rows leaves the rows saved so far in place.
                checkCancelled();
                Row row = sheet.getRow(r);
                // A missing row or a blank source_id cell skips the row, with no progress step and
                // no count.
                String sourceId = row == null ? "" : fmt.formatCellValue(row.getCell(index[0])).trim();
                if (sourceId.isEmpty()) {
                    continue;
                }
                QFilter f = new QFilter("mapping_rule", "=", ruleId);
                f.and("source_id", "=", sourceId);
                // Finds this rule's mapping for this source_id, loading only the columns the
                // import writes.
                DynamicObject m = BusinessDataServiceHelper.loadSingle("isc_mapping_data",
                        "id," + String.join(",", COLUMNS) + ",modifytime", new QFilter[] { f });
                if (m == null) {
                    m = BusinessDataServiceHelper.newDynamicObject("isc_mapping_data");
                    m.set("mapping_rule", ruleId);
                    // The number is set from Hash.mur64 over the rule id and the source id.
                    m.set("number", Hash.mur64(ruleId, sourceId));
                    m.set("enable", "1");
                    m.set("createtime", new Timestamp(System.currentTimeMillis()));
                }
                for (int c = 0; c < COLUMNS.length; c++) {
                    // Every column, source_id included, is overwritten with the cell's displayed
                    // text; an empty or missing cell writes "".
                    m.set(COLUMNS[c], fmt.formatCellValue(row.getCell(index[c])).trim());
                }
                m.set("modifytime", new Timestamp(System.currentTimeMillis()));
                // Each row is saved on its own, so a later error keeps the rows already saved.
                SaveServiceHelper.save(new DynamicObject[] { m });
                worked(1);
                n++;
            }
        }
        setDescription(String.format("导入完成，共%s条。", n));
    }
}
