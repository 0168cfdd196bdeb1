/*
 * Builds export files from stored records and has the view open them. Both exports load each
 * chosen record by id, flatten it with toMap into plain maps and lists, and serialize it to JSON
 * in UTF-8. write then puts the bytes into a new temporary file, whose URI is opened. exportDts
 * puts all records into one JSON array; exportZip writes one array per record, each in its own zip
 * entry. iscExportTaskCallBack handles exports finished by a task, which come back as a url.
 */
package kd.isc.iscb.formplugin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;

/**
 * Export of resources to a file that the browser downloads: a .dts file holds the selected records
 * of an entity as JSON (references by id, entries as row lists); a zip holds one such file a record.
 */
public final class ExportUtil {

    private ExportUtil() {
    }

    public static void exportDts(AbstractFormPlugin plugin, List<Object> pkIds, String entity) {
        // Nothing is written when no ids are given; the user only sees a tip.
        if (pkIds == null || pkIds.isEmpty()) {
            plugin.getView().showTipNotification("请选择要导出的数据。");
            return;
        }
        List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
        for (Object pk : pkIds) {
            // Records are loaded one at a time in the given order, so the array keeps the order of
            // the selection.
            records.add(toMap(BusinessDataServiceHelper.loadSingle(pk, entity)));
        }
        // A null zip map makes write store the content bytes as they are.
        File file = write(entity, ".dts", Json.toString(records, true).getBytes(StandardCharsets.UTF_8), null);
        plugin.getView().openUrl(file.toURI().toString());
    }

    public static void exportZip(AbstractFormPlugin plugin, AfterDoOperationEventArgs args, String entity) {
        // Only ids whose operation succeeded are exported, so records the operation failed on are
        // left out.
        List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
        if (pkIds == null || pkIds.isEmpty()) {
            plugin.getView().showTipNotification("请选择要导出的数据。");
            return;
        }
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        for (Object pk : pkIds) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(pk, entity);
            List<Map<String, Object>> one = new ArrayList<Map<String, Object>>();
            one.add(toMap(o));
            // Entry names join the entity and the id, e.g. entity isc_x and id 42 give
            // isc_x_42.dts. The LinkedHashMap keeps the loading order, and a repeated id replaces
            // its earlier entry.
            files.put(entity + "_" + pk + ".dts", Json.toString(one, true).getBytes(StandardCharsets.UTF_8));
        }
        // content is null here, because the zip map carries all the bytes.
        File file = write(entity, ".zip", null, files);
        plugin.getView().openUrl(file.toURI().toString());
    }

    /** The return of an export task: the url of its file, if it made one, is opened. */
    public static void iscExportTaskCallBack(AbstractFormPlugin plugin, Object returnData) {
        // Anything other than a map with a non-null url is ignored.
        if (returnData instanceof Map && ((Map<?, ?>) returnData).get("url") != null) {
            plugin.getView().openUrl(String.valueOf(((Map<?, ?>) returnData).get("url")));
        }
    }

    /**
     * Entries become lists of row maps, built recursively, and every other value except references
     * is kept as it is.
     */
    static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                // Only the key of a reference is kept, so the export holds no copy of the
                // referenced record.
                v = ((DynamicObject) v).getPkValue();
            }
            map.put(e.getKey(), v);
        }
        return map;
    }

    private static File write(String entity, String suffix, byte[] content, Map<String, byte[]> zipped) {
        try {
            // createTempFile puts random characters between the prefix and the suffix, so exports
            // of the same entity do not overwrite each other.
            File file = File.createTempFile(entity + "_", suffix);
            try (OutputStream out = new FileOutputStream(file)) {
                if (zipped == null) {
                    out.write(content);
                } else {
                    // The zip stream is finished but not closed itself; finish writes the zip's
                    // central directory, and the try-with-resources then closes out.
                    ZipOutputStream zip = new ZipOutputStream(out);
                    for (Map.Entry<String, byte[]> e : zipped.entrySet()) {
                        zip.putNextEntry(new ZipEntry(e.getKey()));
                        zip.write(e.getValue());
                        zip.closeEntry();
                    }
                    zip.finish();
                }
            }
            return file;
        } catch (IOException e) {
            // Write failures become an unchecked IllegalStateException, with the IOException as
            // its cause.
            throw new IllegalStateException(e);
        }
    }
}
