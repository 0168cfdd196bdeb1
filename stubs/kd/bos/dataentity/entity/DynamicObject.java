// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.isc.iscb.util.dt.D;

/** A record: values by field key, schema-less, with the type that names its entity. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    /** The record's stored values, read by field. */
    public IDataStorage getDataStorage() {
        return property -> values.get(property.getName());
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            Object ref = values.get(key.substring(0, dot));
            if (!(ref instanceof DynamicObject) && ref != null && key.substring(dot + 1).matches("[a-z]{2}_[A-Z]{2}|GLang")) {
                // A multilingual text field read in one language: the stand-in keeps one text.
                return ref.toString();
            }
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id") && !values.containsKey(key) && values.get(key.substring(0, key.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(key.substring(0, key.length() - 3))).getPkValue();
        }
        if (key.endsWith("_id") && !values.containsKey(key) && values.containsKey(key.substring(0, key.length() - 3))
                && values.get(key.substring(0, key.length() - 3)) == null) {
            // The id of an empty reference field is 0.
            return 0L;
        }
        if ("seq".equals(key) && !values.containsKey(key) && seq > 0) {
            return seq;
        }
        return values.get(key);
    }

    /** An entry row's place in its entry (from 1), as the platform numbers rows; 0 when not in one. */
    int seq;

    /**
     * Unlike the platform, where setting a key that the record's type lacks is an error, this stub
     * stores any key and adds a field of the matching kind to the type.
     */
    public void set(String key, Object value) {
        values.put(key, value);
        if (value instanceof DynamicObjectCollection) {
            type.addEntry(key);
        } else if (value instanceof DynamicObject) {
            type.addReference(key, ((DynamicObject) value).getDynamicObjectType().getName());
        } else {
            type.addField(key);
        }
    }

    public void set(kd.bos.dataentity.metadata.IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || type.getProperties().containsKey(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof LocaleString ? v.toString() : String.valueOf(v);
    }

    public long getLong(String key) {
        return get(key) instanceof DynamicObject ? D.l(((DynamicObject) get(key)).getPkValue()) : D.l(get(key));
    }

    public int getInt(String key) {
        return D.i(get(key));
    }

    public boolean getBoolean(String key) {
        return D.x(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    public Date getDate(String key) {
        return D.t(get(key));
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : String.valueOf(v));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(new DynamicObjectType(key), this);
            set(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    private Object parent;

    /** The record an entry row belongs to, null for a record. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /**
     * Always read from the key id in this stub, while the platform reads the field that the type
     * names as its primary key.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
