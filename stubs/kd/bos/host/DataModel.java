// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.host;

import kd.isc.iscb.util.dt.D;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** The model of a form: one record (its entity's, or a plain one), setValue fires propertyChanged. */
public class DataModel extends kd.bos.entity.datamodel.AbstractFormDataModel {
    private final FormView view;
    private DynamicObject data;
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();
    private boolean changed;
    private int init;

    DataModel(FormView view) {
        this.view = view;
        this.data = blank();
    }

    private DynamicObject blank() {
        FormMeta m = view.meta;
        DynamicObject o = m.entity != null && !m.list && Store.isEntity(m.entity) ? Store.newObject(m.entity)
                : new DynamicObject(new DynamicObjectType(m.entity != null ? m.entity : m.id));
        if (m.entity != null && !m.list && Store.isEntity(m.entity)) {
            // a new record's primary key: 0 for a long key, empty for a text key
            o.set("id", Store.newPk(m.entity));
        }
        for (String f : m.fields) {
            if (!o.values().containsKey(f)) {
                o.set(f, null);
            }
        }
        // a text or combo field never set holds an empty text, as the platform's does
        m.controls.keySet().stream().filter(f -> isText(f) && o.values().containsKey(f) && o.get(f) == null)
                .forEach(f -> o.set(f, ""));
        for (String e : m.entries.keySet()) {
            java.util.Map<String, Object> rowDefaults = new java.util.HashMap<>();
            m.entryFields(e).stream().filter(m.defaults::containsKey).forEach(f -> rowDefaults.put(f, m.defaults.get(f)));
            o.getDynamicObjectCollection(e).setRowDefaults(rowDefaults);
        }
        m.defaults.forEach((f, v) -> {
            if (m.entryOf(f) == null) {
                o.set(f, v);
            }
        });
        return o;
    }

    /** A text or combo field of the record (not of an entry), whose null is its empty text. */
    private boolean isText(String key) {
        String c = view.meta.controls.get(key);
        return c != null && ("TextEdit".equals(c) || c.startsWith("ComboEdit")) && view.meta.entryOf(key) == null;
    }

    @Override
    public void createNewData() {
        data = blank();
        view.fire(p -> p.afterCreateNewData(new EventObject(this)));
    }

    void load(Object pk) {
        DynamicObject o = Store.load(pk, view.meta.entity);
        if (o == null) {
            throw new IllegalArgumentException("no " + view.meta.entity + " record " + pk);
        }
        DynamicObject b = blank();
        for (java.util.Map.Entry<String, Object> e : b.values().entrySet()) {
            if (!o.values().containsKey(e.getKey())) {
                o.set(e.getKey(), e.getValue());
            }
        }
        data = o;
        view.fire(p -> p.afterLoadData(new EventObject(this)));
    }

    /** The copy of a bill: the same values and entry rows, their ids cleared. */
    void copyData() {
        data.set("id", Store.newPk(view.meta.entity));
        for (Object v : data.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    r.set("id", null);
                }
            }
        }
    }

    private DynamicObject row(String key, int row) {
        String entry = view.meta.entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject o = row(key, row);
        return o == null ? null : o.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (key.endsWith("_id") && refOf(key.substring(0, key.length() - 3)) != null) {
            // the id of a reference field sets the reference
            setValue(key.substring(0, key.length() - 3), value == null || D.l(value) == 0 ? null : D.l(value), row);
            return;
        }
        DynamicObject o = row(key, row);
        if (o == null) {
            return;
        }
        String entry = view.meta.entryOf(key);
        if (value instanceof CharSequence && !(value instanceof String)) {
            // A text field keeps text, as the platform converts the value to the field's type.
            value = value.toString();
        }
        String ref = refOf(key);
        if (ref != null && ref.startsWith("@")) {
            // "ref:@field": the referenced entity is named by another field of the row
            ref = D.s(o.get(ref.substring(1)));
        }
        if (value != null && !(value instanceof DynamicObject) && Store.isEntity(ref)) {
            value = Store.load(value, ref);
        }
        if (value instanceof String && "MultiLang".equals(view.meta.controls.get(key))) {
            value = new kd.bos.dataentity.entity.OrmLocaleValue((String) value);
        }
        Object old = o.get(key);
        boolean text = isText(key);
        boolean fire = init == 0 && !java.util.Objects.equals(text && old == null ? "" : old, text && value == null ? "" : value);
        int r = entry == null ? -1 : row >= 0 ? row : getEntryCurrentRowIndex(entry);
        if (fire) {
            PropertyChangedArgs before = new PropertyChangedArgs(new IDataEntityProperty(key),
                    new ChangeData[]{new ChangeData(o, r, old, value)});
            view.fire(p -> p.beforePropertyChanged(before));
        }
        o.set(key, value);
        changed = true;
        if (fire) {
            changedFields.add(key);
        }
        if (fire) {
            PropertyChangedArgs args = new PropertyChangedArgs(new IDataEntityProperty(key),
                    new ChangeData[]{new ChangeData(o, r, old, value)});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    private String refOf(String key) {
        String c = view.meta.controls.get(key);
        return c != null && c.startsWith("ref:") ? c.substring(4)
                : c != null && c.startsWith("BasedataEdit:") ? c.substring("BasedataEdit:".length()) : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        DynamicObjectType t = data.getDataEntityType();
        for (String f : data.values().keySet()) {
            t.addField(f);
        }
        return t;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject row = getEntryEntity(entryKey).addNew();
        for (String f : view.meta.entryFields(entryKey)) {
            if (!row.values().containsKey(f)) {
                row.set(f, null);
            }
        }
        int index = getEntryRowCount(entryKey) - 1;
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject values) {
        int index = createNewEntryRow(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = rows.remove(index);
        values.values().forEach(added::set);
        if (added.get("id") == null) {
            added.set("id", Store.newId());
        }
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(at, added);
        setEntryCurrentRowIndex(entryKey, at);
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        List<DynamicObject> rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    private final java.util.Set<String> changedFields = new java.util.LinkedHashSet<>();

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    /** The fields changed since the data was loaded or marked unchanged. */
    @Override
    public String getChangeDesc() {
        return String.join(", ", changedFields);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}
