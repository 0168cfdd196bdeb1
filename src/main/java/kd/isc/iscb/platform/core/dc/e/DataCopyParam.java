/*
 * Wraps the scheme record of a run and answers everything the reader, mapper and writer need from
 * it. Metadata records are loaded again on every getSourceSchema or getTargetSchema call, while
 * the two connections are cached per instance. One instance should therefore serve a whole run,
 * with dispose called once at its end. Names written into SQL text pass checkName first. The
 * filter params given to the constructor serve both as filter values and as the run's parameter
 * values.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The settings of one run of an integration scheme (isc_data_copy): the source and target objects
 * (isc_metadata_schema, whose group is the data source and whose table_name names the table), the
 * mapping, filter and parameter rows, the scripts, and the parameter values of the run. The source
 * and target connections are opened when first asked for and closed by dispose.
 */
public class DataCopyParam {

    /**
     * Allows only letters, digits and _ $ # @ ., so a dotted schema.table name passes but spaces,
     * quotes and operators do not.
     */
    private static final Pattern NAME = Pattern.compile("[0-9a-zA-Z_$#@.]+");
    /** A fixed value "$md5(col,...)" gives an identifier made of the named source fields. */
    private static final Pattern IDENTIFIER = Pattern.compile("(?i)\\$md5\\(\\s*[0-9a-zA-Z_]+(\\s*,\\s*[0-9a-zA-Z_]+)*\\s*\\)");

    private final DynamicObject schema;
    private final Map<String, Object> filterParams;
    private ConnectionWrapper source;
    private ConnectionWrapper target;

    public DataCopyParam(DynamicObject schema) {
        this(schema, null);
    }

    public DataCopyParam(DynamicObject schema, Map<String, Object> filterParams) {
        this.schema = schema;
        // Null becomes an empty map, so lookups need no null checks; that empty map is read-only.
        this.filterParams = filterParams == null ? Collections.emptyMap() : filterParams;
    }

    public DynamicObject getSchema() {
        return schema;
    }

    public Map<String, Object> getFilterParams() {
        return filterParams;
    }

    public static boolean isIdentifierField(String fixedValue) {
        return fixedValue != null && IDENTIFIER.matcher(fixedValue.trim()).matches();
    }

    /** The source field names of an identifier fixed value, "$md5(a, b)" gives [a, b]. */
    static List<String> identifierFields(String fixedValue) {
        String s = fixedValue.trim();
        List<String> fields = new ArrayList<>();
        // The text between the first '(' and the last ')' is split on commas; this relies on the
        // value having matched IDENTIFIER.
        for (String f : s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).split(",")) {
            fields.add(f.trim());
        }
        return fields;
    }

    public DynamicObject getSourceSchema() {
        return meta("source_schema");
    }

    public DynamicObject getTargetSchema() {
        return meta("target_schema");
    }

    public boolean sourceIsTable() {
        return sourceType("TABLE");
    }

    public boolean sourceIsView() {
        return sourceType("VIEW");
    }

    public boolean sourceIsEntity() {
        return sourceType("ENTITY");
    }

    private boolean sourceType(String type) {
        DynamicObject src = getSourceSchema();
        return src != null && type.equalsIgnoreCase(src.getString("type"));
    }

    /** Whether a run is one transaction that a failed record rolls back. */
    public boolean isRollbackOnError() {
        return D.x(schema.get("rollback_on_error"));
    }

    /** The target field that links a record to its parent (hierarchical data), or null. */
    public String getTargetParentField() {
        return D.s(schema.get("target_parent_field"));
    }

    public String getSourceTable() {
        return tableOf(getSourceSchema());
    }

    public String getTargetTable() {
        return tableOf(getTargetSchema());
    }

    public ConnectionWrapper getSourceConnection() {
        if (source == null) {
            // Opened on first request and kept until dispose, so repeated calls share one
            // connection.
            source = ConnectionManager.getConnection(linkOf(getSourceSchema()));
        }
        return source;
    }

    public ConnectionWrapper getTargetConnection() {
        if (target == null) {
            target = ConnectionManager.getConnection(linkOf(getTargetSchema()));
        }
        return target;
    }

    /** Whether the source record is assembled from entry tables besides its main table. */
    public boolean hasSourceEntryTables() {
        // A scheme without the relation_mapping property counts as having no entry tables rather
        // than failing.
        return schema.containsProperty("relation_mapping") && !entries("relation_mapping").isEmpty();
    }

    /** The mapping rows in use (a row with disable_key set is left out). */
    public List<DynamicObject> getMappings() {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : entries("mapping_entries")) {
            if (!D.x(row.get("disable_key")) && D.s(row.get("mapping_tar_column")) != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The target columns that identify a target record. */
    public List<String> getCandidateKeys() {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : getMappings()) {
            if (D.x(row.get("candidate_key"))) {
                // Key names pass checkName because the writer puts them into SQL text as they are.
                keys.add(checkName(row.getString("mapping_tar_column")));
            }
        }
        return keys;
    }

    public DynamicObjectCollection entries(String entry) {
        return schema.getDynamicObjectCollection(entry);
    }

    /** The script held by the field (its text is in FIELD_tag), or null. */
    public String getScript(String field) {
        // E.g. getScript("mapping_script") reads the field mapping_script_tag.
        return D.s(schema.get(field + "_tag"));
    }

    /** The run's parameter values, by name, with the values the run was given. */
    public Map<String, Object> getParams() {
        // Every declared parameter appears even without a value, as null, and all given values are
        // then added on top, including undeclared ones. E.g. declared [a, b] with given {b=2, c=3}
        // gives {a=null, b=2, c=3}.
        Map<String, Object> params = new LinkedHashMap<>();
        for (DynamicObject row : entries("param_entries")) {
            String name = row.getString("params_name");
            params.put(name, filterParams.get(name));
        }
        params.putAll(filterParams);
        return params;
    }

    public void dispose() {
        // The finally clears both fields and still closes the target when closing the source
        // throws.
        try {
            if (source != null) {
                source.close();
            }
        } finally {
            source = null;
            if (target != null) {
                target.close();
            }
            target = null;
        }
    }

    public static String checkName(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IscBizException(String.format("数据表或字段名（%s）中含有非法字符。", name));
        }
        return name;
    }

    private DynamicObject meta(String field) {
        // The reference is read first as a record, map or id; when that gives 0 the companion
        // FIELD_id value is tried, e.g. source_schema then source_schema_id.
        long id = idOf(schema.get(field));
        if (id == 0) {
            id = D.l(schema.get(field + "_id"));
        }
        DynamicObject meta = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
        if (meta == null) {
            throw new IscBizException(String.format("集成方案（%s）没有指定%s。", schema.get("number"),
                    "source_schema".equals(field) ? "源单集成对象" : "目标集成对象"));
        }
        return meta;
    }

    private static String tableOf(DynamicObject meta) {
        String table = D.s(meta.get("table_name"));
        // table_name wins; without it the metadata's number is used as the table name.
        return checkName(table == null ? meta.getString("number") : table);
    }

    private static long linkOf(DynamicObject meta) {
        // The chain runs from the metadata's group to the isc_data_source record to its dblink; a
        // gap anywhere gives 0 and fails.
        long ds = idOf(meta.get("group"));
        DynamicObject dataSource = ds == 0 ? null : BusinessDataServiceHelper.loadSingle(ds, "isc_data_source");
        long link = dataSource == null ? 0 : idOf(dataSource.get("dblink"));
        if (link == 0) {
            throw new IscBizException(String.format("集成对象（%s）的数据源没有指定系统连接。", meta.get("number")));
        }
        return link;
    }

    static long idOf(Object value) {
        // Accepts the shapes a reference can take: a loaded record (its primary key), a map with
        // an id entry, or a raw id that D.l converts.
        if (value instanceof DynamicObject) {
            return D.l(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Map) {
            return D.l(((Map<?, ?>) value).get("id"));
        }
        return D.l(value);
    }
}
