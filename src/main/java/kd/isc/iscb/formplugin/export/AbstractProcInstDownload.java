/*
 * Subclasses choose only the output format: rows() builds the header and data as strings, and xls
 * or save turn them into a file in the temp file cache and return its URL. The id and variable
 * lists are kept as given to the constructor; a null variable list means all variables.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;

/**
 * Exports of process instances: one row an instance (number, state, then the chosen variables,
 * or all variables of its flow), offered as a temporary file URL.
 */
abstract class AbstractProcInstDownload {
    protected final List<Object> ids;
    protected final List<String> vars;

    AbstractProcInstDownload(List<Object> ids, List<String> vars) {
        this.ids = ids;
        this.vars = vars;
    }

    public abstract String download();

    /** Header row first, then one row an instance. */
    protected List<List<String>> rows() {
        List<List<String>> rows = new ArrayList<>();
        List<String> header = new ArrayList<>();
        header.add("number");
        header.add("state");
        List<String> names = vars;
        // All variables are read from the flow of the first instance only, and every instance is
        // then read against those same names; with no ids the header is just number and state.
        if (names == null) {
            names = new ArrayList<>();
            if (!ids.isEmpty()) {
                for (Variable v : ProcessRuntime.loadRuntime(D.l(ids.get(0))).getFlow().getVariables().values()) {
                    names.add(v.getName());
                }
            }
        }
        header.addAll(names);
        rows.add(header);
        for (Object id : ids) {
            DynamicObject proc = BusinessDataServiceHelper.loadSingle(D.l(id), "isc_sf_proc_inst");
            FlowRuntime rt = ProcessRuntime.loadRuntime(D.l(id));
            List<String> row = new ArrayList<>();
            row.add(proc.getString("number"));
            row.add(proc.getString("state"));
            for (String name : names) {
                Object v = rt.get(name);
                // Null becomes an empty cell, a string is kept as it is and any other value is
                // written as JSON.
                row.add(v == null ? "" : v instanceof String ? (String) v : Json.toString(v));
            }
            rows.add(row);
        }
        return rows;
    }

    protected static String xls(String name, List<List<String>> rows) {
        // Row i of the list goes to sheet row i, so the header from rows() lands in row 0; both
        // resources are closed on any exit, and an IOException is rethrown unchecked.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("data");
            for (int i = 0; i < rows.size(); i++) {
                Row r = sheet.createRow(i);
                for (int j = 0; j < rows.get(i).size(); j++) {
                    r.createCell(j).setCellValue(rows.get(i).get(j));
                }
            }
            wb.write(out);
            return save(name, out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String save(String name, byte[] data) {
        // The last argument, 3600, is passed as the temp file cache's timeout for this file.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(data), 3600);
    }
}
