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

    /**
     * A form made at run time, or one of the form descriptions (a form's controls typed
     * "AttachmentPanel[:caption]" are its attachment panels).
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Object[] m = id == null ? null : RUNTIME.get(id);
        if (m == null && category == MetaCategory.Form && FormMeta.load(id) != null) {
            FormMeta d = FormMeta.load(id);
            FormMetadata form = new FormMetadata();
            form.setKey(id);
            form.setName(d.caption());
            for (Map.Entry<String, String> c : d.controls().entrySet()) {
                String[] type = c.getValue().split(":", 2);
                if ("AttachmentPanel".equals(type[0])) {
                    kd.bos.metadata.form.control.AttachmentPanelAp ap = new kd.bos.metadata.form.control.AttachmentPanelAp();
                    ap.setKey(c.getKey());
                    ap.setName(new kd.bos.dataentity.entity.LocaleString(type.length > 1 ? type[1] : c.getKey()));
                    form.getItems().add(ap);
                }
            }
            return form;
        }
        return m == null ? null : category == MetaCategory.Form ? m[0] : m[1];
    }

    /** The id of a form is its number here; null when there is no such form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && (RUNTIME.containsKey(number) || FormMeta.load(number) != null) ? number : null;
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
