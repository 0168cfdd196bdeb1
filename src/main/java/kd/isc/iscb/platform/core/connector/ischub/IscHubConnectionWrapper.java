/*
 * Resolves event source names of the form isc_data_copy_trigger/NUMBER to start scheme records and
 * describes the properties their events carry. trigger is also used by the factory's metadata
 * check. getEventProperties calls trigger, loads the linked data copy record and builds four fixed
 * property descriptions; two of them point at the source and target schemas.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A connection to the integration hub of this platform: it holds nothing to release. The event of
 * a start scheme's row carries the row as the scheme read it (src_data, a record of its source
 * object), as it was written (tar_data, of its target object) and the error of a row that failed
 * ($error, $error_tag).
 */
public class IscHubConnectionWrapper extends ConnectionWrapper {

    /**
     * The prefix includes the trailing slash, so the number is everything that follows it.
     */
    private static final String TRIGGER_PREFIX = "isc_data_copy_trigger/";

    public IscHubConnectionWrapper(ConnectionFactory factory, DynamicObject config) {
        super(factory, config);
    }

    @Override
    public void close() {
    }

    /** The start scheme of an event source "isc_data_copy_trigger/NUMBER"; null when there is none. */
    static DynamicObject trigger(String fullName) {
        // A null name or a name with another prefix returns null without a lookup.
        if (fullName == null || !fullName.startsWith(TRIGGER_PREFIX)) {
            return null;
        }
        // Loads only id and data_copy_id: "isc_data_copy_trigger/A01" looks up the record with
        // number "A01".
        return BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger", "id,data_copy_id",
                new QFilter[] {new QFilter("number", "=", fullName.substring(TRIGGER_PREFIX.length()))});
    }

    /**
     * The properties of the event source (prop_name, prop_label, data_type, data_schema,
     * is_primary_key, required).
     */
    public List<Map<String, Object>> getEventProperties(String fullName) {
        DynamicObject trigger = trigger(fullName);
        if (trigger == null) {
            throw new IscBizException("No event source " + fullName + ".");
        }
        // A missing data copy record does not fail; the schemas of src_data and tar_data are then
        // null.
        DynamicObject dc = BusinessDataServiceHelper.loadSingle(D.l(trigger.get("data_copy_id")), "isc_data_copy");
        List<Map<String, Object>> props = new ArrayList<>();
        props.add(property("src_data", "meta", dc == null ? null : D.s(dc.get("source_schema_id"))));
        props.add(property("tar_data", "meta", dc == null ? null : D.s(dc.get("target_schema_id"))));
        // The two error fields are always listed, typed as plain strings with no schema.
        props.add(property("$error", "string", null));
        props.add(property("$error_tag", "string", null));
        return props;
    }

    /**
     * The label repeats the name, and every property is optional and not a key.
     */
    private static Map<String, Object> property(String name, String type, String schema) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("prop_name", name);
        p.put("prop_label", name);
        p.put("data_type", type);
        p.put("data_schema", schema);
        p.put("is_primary_key", false);
        p.put("required", false);
        return p;
    }
}
