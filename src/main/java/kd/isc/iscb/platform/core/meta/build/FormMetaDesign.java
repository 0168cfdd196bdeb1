/*
 * Turns a FormMetaDefine into the platform's entity and form metadata and saves both with one
 * MetadataDao call. Top-level "entries" fields become EntryEntity items whose children are added
 * as entity fields linked to the entry's key. All other fields become header fields. field() maps
 * each defined type to a field class and throws on any other type before anything is saved.
 */
package kd.isc.iscb.platform.core.meta.build;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.Field;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.isc.iscb.platform.core.meta.build.FormMetaDefine.FieldDefine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Turns the definition of an intermediate table into the platform's metadata of a form and its
 * entity (fields typed as defined, entries with their own tables) and saves it, which makes the
 * tables and the forms. The form's id is its number.
 */
public class FormMetaDesign {
    private final FormMetaDefine define;

    public FormMetaDesign(FormMetaDefine define) {
        this.define = define;
    }

    /** Saves the metadata (of the existing form when formId is given); returns {formid}. */
    public Map<String, Object> save(String formId) {
        // With formId null and number "t1", the entity, the form and the form's entity id are all
        // keyed "t1". A given formId replaces the number.
        String key = formId != null ? formId : define.getNumber();
        EntityMetadata entity = new EntityMetadata();
        entity.setKey(key);
        entity.setName(define.getName());
        entity.setTableName(define.getTableName());
        for (FieldDefine f : define.getFields()) {
            // Only top-level fields are checked here, so nesting deeper than one entry level is
            // not built as entries.
            if ("entries".equals(f.type)) {
                EntryEntity entry = new EntryEntity();
                entry.setKey(f.key);
                entry.setName(f.name);
                entry.setTableName(f.tableField);
                entity.addItem(entry);
                for (FieldDefine c : f.children) {
                    // Entry fields are added to the entity itself and tied to their entry by
                    // setParentEntry with the entry's key.
                    entity.addItem(field(c, f.key));
                }
            } else {
                entity.addItem(field(f, null));
            }
        }
        FormMetadata form = new FormMetadata();
        form.setKey(key);
        form.setName(define.getName());
        // Ties the form to the entity built above through their shared key.
        form.setEntityId(key);
        // An unsupported type throws inside the loop above, so this call is never reached and
        // nothing is saved.
        MetadataDao.save(form, entity);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("formid", key);
        return result;
    }

    /**
     * entry is null for header fields and the entry's key for entry fields.
     */
    private static Field<?> field(FieldDefine f, String entry) {
        Field<?> field;
        switch (f.type) {
            case "varchar":
                TextField text = new TextField();
                int length = D.i(f.settings.get("length"));
                // A length of 100 stays 100, while zero or a negative value gives 255.
                text.setLength(length > 0 ? length : 255);
                field = text;
                break;
            case "time":
                field = new DateTimeField();
                break;
            case "decimal":
                field = new DecimalField();
                break;
            case "int":
                field = new IntegerField();
                break;
            case "long":
                field = new BigIntField();
                break;
            case "combo":
                field = new ComboField();
                break;
            case "checkbox":
                field = new CheckBoxField();
                break;
            default:
                // The message names both the field key and the type that was rejected.
                throw new IscBizException(String.format(ResManager.loadKDString("字段%1$s的类型%2$s不支持。",
                        "FormMetaDesign_0", "isc-iscb-platform-core"), f.key, f.type));
        }
        field.setKey(f.key);
        field.setName(f.name);
        // tableField is the field's column in its table, or in its entry's table.
        field.setFieldName(f.tableField);
        field.setParentEntry(entry);
        field.setMustInput(f.required);
        field.setListField(f.inList);
        field.setSearchField(f.inSearch);
        return field;
    }
}
