// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.Field;
import kd.bos.metadata.form.FormMetadata;

/**
 * The runtime metadata of forms made at run time. Saving an entity makes (or widens) its tables
 * in the platform's database, registers the entity, and makes its bill form and list form.
 */
public class MetadataDao {
    private static final Map<String, Object[]> RUNTIME = new ConcurrentHashMap<>();

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Object[] m = id == null ? null : RUNTIME.get(id);
        return m == null ? null : category == MetaCategory.Form ? m[0] : m[1];
    }

    public static void save(FormMetadata form, EntityMetadata entity) {
        Map<String, String> entries = new LinkedHashMap<>();
        try (Connection cn = Store.connect(); Statement st = cn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + entity.getTableName() + " (fid BIGINT PRIMARY KEY)");
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof EntryEntity) {
                    String table = ((EntryEntity) item).getTableName();
                    entries.put(item.getKey(), table);
                    st.execute("CREATE TABLE IF NOT EXISTS " + table + " (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT)");
                }
            }
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof Field) {
                    Field<?> f = (Field<?>) item;
                    String table = f.getParentEntry() == null ? entity.getTableName() : entries.get(f.getParentEntry());
                    st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + f.getFieldName() + " " + f.getColumnType());
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Store.register(entity.getKey(), entity.getTableName(), entries);
        JSONObject bill = new JSONObject();
        bill.put("caption", form.getName());
        bill.put("entity", entity.getKey());
        JSONObject entryFields = new JSONObject();
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Field && item.getParentEntry() != null) {
                entryFields.computeIfAbsent(item.getParentEntry(), k -> new JSONArray());
                ((List<Object>) entryFields.get(item.getParentEntry())).add(((Field<?>) item).getFieldName().substring(1));
            }
        }
        bill.put("entries", entryFields);
        FormMeta.register(form.getKey(), bill);
        JSONObject list = new JSONObject();
        list.put("caption", form.getName());
        list.put("entity", entity.getKey());
        list.put("list", true);
        JSONObject controls = new JSONObject();
        controls.put("billlistap", "BillList");
        list.put("controls", controls);
        FormMeta.register(form.getKey() + "_list", list);
        RUNTIME.put(form.getKey(), new Object[] {form, entity});
    }
}
