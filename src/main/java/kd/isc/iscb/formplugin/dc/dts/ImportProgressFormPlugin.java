/*
 * Runs an import in the background for the progress page: doTask gets the page id, and all
 * exchange goes through that page's cache under entity, data, progress and errorstack. Records are
 * saved one at a time in list order.
 */
package kd.isc.iscb.formplugin.dc.dts;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * The progress of an import (isc_dts_imp_progress): "data" holds the records to import as a JSON
 * list of field maps, "entity" the entity they go to. A record whose id exists is updated, any
 * other is added. The page cache gets the progress after each record, or the error stack.
 */
public class ImportProgressFormPlugin extends AbstractImportAndExportPlugin {

    @Override
    protected void doTask(String pageId) {
        IPageCache cache = new PageCache(pageId);
        String entity = cache.get("entity");
        try {
            Object parsed = Json.toObject(cache.get("data"));
            if (!(parsed instanceof List)) {
                throw new IllegalArgumentException("data is not a list of records: " + cache.get("data"));
            }
            List<?> records = (List<?>) parsed;
            int done = 0;
            for (Object record : records) {
                save(entity, (Map<?, ?>) record);
                done++;
                // Integer percent after each saved record: with 3 records it goes 33, 66, 100. A
                // failing record stops the loop, leaving earlier records saved and the last
                // percent in the cache.
                cache.put("progress", String.valueOf(done * 100 / records.size()));
            }
            // Also reached with an empty list, where the loop never runs.
            cache.put("progress", "100");
        } catch (Exception e) {
            cache.put("errorstack", ShowStackTraceUtil.getErrorMsg(e));
        }
    }

    private static void save(String entity, Map<?, ?> record) {
        Object id = record.get("id");
        // An id that does not exist creates a new object; every key, id included, is then set as a
        // field.
        DynamicObject o = id != null && QueryServiceHelper.exists(entity, id)
                ? BusinessDataServiceHelper.loadSingle(id, entity)
                : BusinessDataServiceHelper.newDynamicObject(entity);
        for (Map.Entry<?, ?> e : record.entrySet()) {
            o.set(D.s(e.getKey()), e.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
    }
}
