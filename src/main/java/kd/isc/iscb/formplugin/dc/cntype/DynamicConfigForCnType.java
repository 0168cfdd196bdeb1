/*
 * Turns a connection type's parameter rows into dynamic fields on the generic connection page and
 * carries values between those fields and the stored JSON. One parameter list, given directly or
 * loaded by type id, is shared by every method. initFieldPropMap (run lazily by getFieldProp)
 * builds the field properties. getFlexPanelAP and getFieldEditByKey build the editors.
 * setDynamicFieldValues fills the fields from stored values. setDefaultFiledInfo fills the rest
 * with defaults and marks required ones. collectConfigData reads the fields back for storage.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * The connection parameters of a custom connection type (isc_connection_type entryentity:
 * params_number, params_name, params_type, default_value, entity_type, is_required) as dynamic
 * fields of the generic connection page: field "config_" + params_number for each parameter,
 * and for a reference parameter ("ref") also "config_" + params_number + "_id". Their values are
 * kept in the connection as a JSON object keyed by params_number (a reference by its id).
 */
public class DynamicConfigForCnType {
    /**
     * Every dynamic field key is this prefix plus params_number, for example "config_host".
     */
    public static final String PREFIX = "config_";
    private final DynamicObjectCollection params;
    /**
     * Filled lazily. Keys are the bare params_number, without the prefix.
     */
    private final Map<String, DynamicProperty> fieldProps = new LinkedHashMap<>();

    /** The parameters of the connection type with this id. */
    public DynamicConfigForCnType(String cnTypeId) {
        // The id must parse as a long, otherwise Long.valueOf throws. The entry rows of the loaded
        // type become the parameter list.
        this(BusinessDataServiceHelper.loadSingle(Long.valueOf(cnTypeId), "isc_connection_type")
                .getDynamicObjectCollection("entryentity"));
    }

    public DynamicConfigForCnType(DynamicObjectCollection params) {
        this.params = params;
    }

    /** Makes the field properties, keyed by params_number (and params_number + "_id" for references). */
    public void initFieldPropMap() {
        // Clearing first means a second call rebuilds the map rather than adding to it.
        fieldProps.clear();
        for (DynamicObject p : params) {
            String number = D.s(p.get("params_number"));
            String type = D.s(p.get("params_type"));
            // A reference parameter "org" yields two properties: a basedata "config_org" on
            // entity_type and a Long "config_org_id".
            if ("ref".equals(type)) {
                fieldProps.put(number, new BasedataProp(PREFIX + number, D.s(p.get("entity_type"))));
                fieldProps.put(number + "_id", new DynamicSimpleProperty(PREFIX + number + "_id", Long.class));
            } else {
                fieldProps.put(number, new DynamicSimpleProperty(PREFIX + number, valueType(type)));
            }
        }
    }

    /**
     * "int" and "integer" map to Integer, "long" to Long, "decimal" to BigDecimal and "boolean" to
     * Boolean. Any other type, including "password" and null, maps to String.
     */
    private static Class<?> valueType(String type) {
        if ("int".equals(type) || "integer".equals(type)) {
            return Integer.class;
        }
        if ("long".equals(type)) {
            return Long.class;
        }
        if ("decimal".equals(type)) {
            return BigDecimal.class;
        }
        if ("boolean".equals(type)) {
            return Boolean.class;
        }
        return String.class;
    }

    public DynamicProperty getFieldProp(String key) {
        // Built on the first lookup. With no parameters the map stays empty and is rebuilt on
        // every call.
        if (fieldProps.isEmpty()) {
            initFieldPropMap();
        }
        return fieldProps.get(key);
    }

    /** The panel (params_pane) with one field editor a parameter. */
    public FlexPanelAp getFlexPanelAP() {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey("params_pane");
        // Editors follow the order of the parameter rows.
        for (DynamicObject p : params) {
            panel.getItems().add(newEditor(p));
        }
        return panel;
    }

    private static FieldEdit newEditor(DynamicObject p) {
        String number = D.s(p.get("params_number"));
        FieldEdit edit;
        // A reference editor is configured with the row's entity_type and also carries it in its
        // state. Other types get a plain FieldEdit.
        if ("ref".equals(D.s(p.get("params_type")))) {
            BasedataEdit ref = new BasedataEdit();
            ref.configure(D.s(p.get("entity_type")));
            edit = ref;
            edit.getState().put("entity", D.s(p.get("entity_type")));
            edit.setKey(PREFIX + number);
        } else {
            edit = new FieldEdit();
            edit.setKey(PREFIX + number);
        }
        edit.setFieldKey(PREFIX + number);
        edit.getState().put("caption", D.s(p.get("params_name")));
        // Password parameters only get a state flag; their value type stays String.
        if ("password".equals(D.s(p.get("params_type")))) {
            edit.getState().put("password", true);
        }
        return edit;
    }

    /** The editor of a dynamic field, or null when the key names no parameter. */
    public FieldEdit getFieldEditByKey(String key) {
        for (DynamicObject p : params) {
            // Only "config_" + params_number matches, so a "_id" key of a reference returns null.
            // Each match builds a new editor.
            if (key.equals(PREFIX + D.s(p.get("params_number")))) {
                return newEditor(p);
            }
        }
        return null;
    }

    /** Gives the dynamic fields their parameters' default values. */
    public void setDefaultFiledInfo(IFormView view, IDataModel model) {
        for (DynamicObject p : params) {
            String def = D.s(p.get("default_value"));
            String field = PREFIX + D.s(p.get("params_number"));
            // A default is written only into an empty field, so calling this after
            // setDynamicFieldValues keeps stored values. Calling it before lets them overwrite the
            // defaults.
            if (def != null && model.getValue(field) == null) {
                model.setValue(field, def);
            }
            // Required fields are enabled and, when their control is a FieldEdit, marked
            // mandatory. Non-required fields are left as they are.
            if (D.x(p.get("is_required"))) {
                view.setEnable(Boolean.TRUE, field);
                if (view.getControl(field) instanceof FieldEdit) {
                    ((FieldEdit) view.getControl(field)).setMustInput(true);
                }
            }
        }
    }

    /** The values of the dynamic fields, keyed by params_number (references by their id). */
    public Map<String, Object> collectConfigData(IDataModel model) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (DynamicObject p : params) {
            String number = D.s(p.get("params_number"));
            Object v = model.getValue(PREFIX + number);
            // A selected reference is stored by its primary key, so a record with id 1001 is saved
            // as 1001.
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            // Every parameter gets a key, with null when its field is empty.
            data.put(number, v);
        }
        return data;
    }

    /** Puts stored values (keyed by params_number) into the dynamic fields. */
    public void setDynamicFieldValues(IDataModel model, Map<String, Object> values) {
        for (DynamicObject p : params) {
            String number = D.s(p.get("params_number"));
            // Only keys present in the stored map are written, so missing parameters keep their
            // current field value.
            if (values.containsKey(number)) {
                Object v = values.get(number);
                // Nested maps and lists are written as JSON text, since the fields hold only
                // simple values.
                model.setValue(PREFIX + number, v instanceof Map || v instanceof List ? Json.toString(v) : v);
            }
        }
    }
}
