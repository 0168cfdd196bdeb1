/*
 * Decides which property of an integration object holds a record's number and which holds its
 * name, using fixed name lists compared without regard to case. It also creates the base schema of
 * an object on first need, filling in those two fields from the object's properties.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Base schemas (isc_base_schema) of integration objects, and which of an object's properties
 * hold a record's number and name.
 */
public final class MapDataUtil {
    /**
     * Entries are lower case; callers lower-case a property name with Locale.ROOT before the
     * lookup, so "FNumber" matches.
     */
    private static final Set<String> NUMBERS = new HashSet<>(
            Arrays.asList("number", "fnumber", "code", "fcode", "billno", "fbillno", "const_value"));
    private static final Set<String> NAMES = new HashSet<>(
            Arrays.asList("name", "fname", "title", "ftitle", "const_label"));

    private MapDataUtil() {
    }

    /** Whether a property of this name holds a record's number. */
    public static boolean existNumber(String propName) {
        return propName != null && NUMBERS.contains(propName.toLowerCase(Locale.ROOT));
    }

    /** Whether a property of this name holds a record's name. */
    public static boolean existName(String propName) {
        return propName != null && NAMES.contains(propName.toLowerCase(Locale.ROOT));
    }

    /**
     * The base schema of the integration object, made when there is none: data source = the
     * object's group, name = "group name-object name", number = the object's number, number and
     * name fields picked from its properties.
     */
    public static DynamicObject createBaseSchemaIfNotExists(long dataSchemaId) {
        DynamicObject base = BusinessDataServiceHelper.loadSingle("isc_base_schema", "id",
                new QFilter[] { new QFilter("data_schema", "=", dataSchemaId) });
        // An existing base schema is returned with only its id loaded.
        if (base != null) {
            return base;
        }
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");
        if (schema == null) {
            throw new IscBizException(String.format("集成对象(id=%s)不存在。", dataSchemaId));
        }
        base = BusinessDataServiceHelper.newDynamicObject("isc_base_schema");
        base.set("data_schema", dataSchemaId);
        DynamicObject group = schema.getDynamicObject("group");
        base.set("data_source", group == null ? null : group.getPkValue());
        String name = (group == null ? "" : group.getString("name")) + "-" + schema.getString("name");
        // Names are cut to 50 characters; for example, a 60-character "group-object" name keeps
        // its first 50.
        base.set("name", name.length() > 50 ? name.substring(0, 50) : name);
        base.set("number", schema.getString("number"));
        // ENUM objects get no fields here; EnumSynData sets them during each sync.
        if (!"ENUM".equals(schema.getString("type"))) {
            for (DynamicObject p : schema.getDynamicObjectCollection("prop_entryentity")) {
                String prop = p.getString("prop_name");
                // The first matching property in entry order wins for each field; later matches
                // are ignored.
                if (base.get("number_field") == null && existNumber(prop)) {
                    base.set("number_field", prop);
                } else if (base.get("name_field") == null && existName(prop)) {
                    base.set("name_field", prop);
                }
            }
        }
        base.set("createtime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { base });
        return base;
    }
}
