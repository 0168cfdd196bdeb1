/*
 * Keeps integration object records in step with the systems they describe. Ids are hashed from
 * type, data source id and name, so syncCommonBasic and createVirtualFileListMeta reach the same
 * record by id alone. syncMetaSchema reads properties through readProperties: event properties
 * from the hub connection, entity fields from the platform connection, or JDBC column metadata via
 * columns and dataType. mergeProperties then rebuilds the property rows, keeping user-added rows
 * and earlier labels, before the schema is saved. listObjects and getAttachmentPropInfo answer
 * lookups on stored or live metadata.
 */
package kd.isc.iscb.platform.core.meta;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ischub.IscHubConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.TableInfo;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * Integration objects (isc_metadata_schema): their ids, and their properties read anew from the
 * system they describe, through the connection of their data source (isc_data_source.dblink): the
 * columns of a table or view of a database, or the properties of one of the platform's entities.
 */
public final class MetaSchemaUtil {
    /**
     * Entity names passed to the load, save and query services.
     */
    static final String SCHEMA = "isc_metadata_schema";
    static final String DATA_SOURCE = "isc_data_source";

    private MetaSchemaUtil() {
    }

    /**
     * The id of the schema of a type, data source and name: the same three always give the same
     * positive id, so a schema published or synchronised again finds its own record.
     */
    public static long getHashId(MetaType type, long group, String name) {
        // Masking with Long.MAX_VALUE clears the sign bit, so a hash of -1 becomes Long.MAX_VALUE
        // and a non-negative hash is unchanged.
        return Hash.mur(type.name(), group, name) & Long.MAX_VALUE;
    }

    /**
     * Reads the schema's properties from its system and stores them: rows the user added
     * (prop_customize) stay, and a property read again keeps its label and encryption flag. The
     * schema is then synchronised (state S).
     */
    public static void syncMetaSchema(Object id) {
        // Loaded whole, because mergeProperties rewrites its prop_entryentity collection in place
        // and the object itself is saved back.
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(id, SCHEMA);
        if (schema == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("集成对象（%s）不存在。", "MetaSchemaUtil_0",
                    "isc-iscb-platform-core"), id));
        }
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(schema.get("group_id"), DATA_SOURCE);
        // Checked before the licence flag is pushed or any connection is opened.
        ConnectionManager.checkConnection(dataSource);
        String name = objectName(schema);
        List<Map<String, Object>> props;
        // Reading metadata uses no licence of the system connection.
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
            // The connection's factory decides whether this object type has metadata. If it has
            // none, the error names the schema number and type.
            if (!cn.getFactory().hasMetaData(name, schema.getString("type"), cn)) {
                throw new IscBizException(String.format(ResManager.loadKDString("集成对象（%1$s）的类型（%2$s）不支持同步元数据。",
                        "MetaSchemaUtil_1", "isc-iscb-platform-core"), schema.getString("number"), schema.getString("type")));
            }
            props = readProperties(cn, name);
        } finally {
            // The push and pop are paired through finally, so the flag is restored even when
            // hasMetaData or readProperties throws.
            ConnectionManager.popResLicense();
        }
        // Merging runs after the connection is closed and uses only the stored rows and the list
        // just read.
        mergeProperties(schema.getDynamicObjectCollection("prop_entryentity"), props);
        // state S marks the schema synchronised. is_init and modifytime are set in the same save.
        schema.set("state", "S");
        schema.set("is_init", Boolean.TRUE);
        schema.set("modifytime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] {schema});
    }

    /**
     * The attachment properties (data schema bd_attachment or bos_attachment) of the target
     * schema by property name, each with prop_name, prop_label and data_type. Any source gives its
     * files through the virtual file list, so the source schema is not read.
     */
    public static Map<String, Map<String, Object>> getAttachmentPropInfo(long srcMetaId, long tarMetaId) {
        // Keyed and ordered by the target's property rows. A later row with the same prop_name
        // replaces the earlier entry.
        Map<String, Map<String, Object>> fields = new LinkedHashMap<String, Map<String, Object>>();
        DynamicObject target = BusinessDataServiceHelper.loadSingle(tarMetaId, SCHEMA);
        for (DynamicObject prop : target.getDynamicObjectCollection("prop_entryentity")) {
            String dataSchema = D.s(prop.get("data_schema"));
            // An exact match on either attachment schema name is required. Properties that refer
            // to any other schema are left out.
            if ("bd_attachment".equals(dataSchema) || "bos_attachment".equals(dataSchema)) {
                Map<String, Object> field = new HashMap<String, Object>();
                field.put("prop_name", prop.get("prop_name"));
                field.put("prop_label", prop.get("prop_label"));
                field.put("data_type", prop.get("data_type"));
                fields.put(D.s(prop.get("prop_name")), field);
            }
        }
        return fields;
    }

    /**
     * The virtual schema of the files of a data source's records ("$file_list", property
     * tarAttachId: the id of the attachment made on the target), stored once a data source.
     */
    public static DynamicObject createVirtualFileListMeta(DynamicObject dataSource) {
        // The id is the same on every call for the same data source, so the record is created on
        // the first call and only loaded afterwards.
        long id = getHashId(MetaType.STRUCT, D.l(dataSource.getPkValue()), "$file_list");
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, SCHEMA);
        if (meta == null) {
            meta = BusinessDataServiceHelper.newDynamicObject(SCHEMA);
            // The id is set explicitly so the stored record carries the hashed id that loadSingle
            // looked for.
            meta.set("id", id);
            meta.set("number", "$file_list");
            meta.set("name", ResManager.loadKDString("附件信息表", "MetaSchemaUtil_2", "isc-iscb-platform-core"));
            meta.set("type", MetaType.STRUCT.name());
            meta.set("group", dataSource);
            DynamicObject prop = meta.getDynamicObjectCollection("prop_entryentity").addNew();
            prop.set("prop_index", 1);
            prop.set("prop_name", "tarAttachId");
            prop.set("prop_label", ResManager.loadKDString("目标附件id", "MetaSchemaUtil_3", "isc-iscb-platform-core"));
            prop.set("data_type", "string");
            SaveServiceHelper.save(new DynamicObject[] {meta});
        }
        return meta;
    }

    /** The name of the object in its system: the table name if there is one, else the full name. */
    static String objectName(DynamicObject schema) {
        String table = D.s(schema.get("table_name"));
        // When D.s gives null for table_name, the full name is used.
        return table != null ? table : D.s(schema.get("full_name"));
    }

    /**
     * Rebuilds rows in the order of props, numbered from 1, then appends user-added rows whose
     * names were not read. Example: stored a (label Amount, encrypted), custom x, custom b; read
     * a, b, c. The result is a 1 (label Amount, encryption kept), b 2, c 3, x 4. Custom b is
     * dropped because a read property has that name.
     */
    private static void mergeProperties(DynamicObjectCollection rows, List<Map<String, Object>> props) {
        Map<String, DynamicObject> old = new HashMap<String, DynamicObject>();
        List<DynamicObject> custom = new ArrayList<DynamicObject>();
        for (DynamicObject row : rows) {
            // Custom rows are set aside whole. The others are indexed by name only to carry their
            // label and encryption flag over.
            if (D.x(row.get("prop_customize"))) {
                custom.add(row);
            } else {
                old.put(D.s(row.get("prop_name")), row);
            }
        }
        // Cleared before refilling, so rows for properties no longer read disappear and prop_index
        // restarts at 1.
        rows.clear();
        Set<String> names = new HashSet<String>();
        int index = 0;
        for (Map<String, Object> p : props) {
            DynamicObject row = rows.addNew();
            row.set("prop_index", ++index);
            for (Map.Entry<String, Object> e : p.entrySet()) {
                // Sets each key of the read map on the row: prop_name, prop_label, data_type,
                // is_primary_key and required.
                row.set(e.getKey(), e.getValue());
            }
            DynamicObject before = old.get(D.s(p.get("prop_name")));
            if (before != null) {
                // An earlier non-null label overrides the label just read. is_encrypt is copied
                // even when it is null.
                if (D.s(before.get("prop_label")) != null) {
                    row.set("prop_label", before.get("prop_label"));
                }
                row.set("is_encrypt", before.get("is_encrypt"));
            }
            names.add(D.s(p.get("prop_name")));
        }
        for (DynamicObject c : custom) {
            if (!names.contains(D.s(c.get("prop_name")))) {
                DynamicObject row = rows.addNew();
                // Copies all values of the old custom row, then clears id so the row is stored as
                // a new entry. The row is numbered after the read ones.
                row.values().putAll(c.values());
                row.set("id", null);
                row.set("prop_index", ++index);
            }
        }
    }

    /**
     * The integration object of the data source with this type and full name, made (not yet
     * synchronised) when there is none; gives its id.
     */
    public static Object syncCommonBasic(DynamicObject dataSource, MetaType type, String fullName) {
        // Existence is checked by the hashed id. Calling again with the same data source, type and
        // name adds nothing and returns the same id.
        long id = getHashId(type, D.l(dataSource.getPkValue()), fullName);
        if (!QueryServiceHelper.exists(SCHEMA, id)) {
            DynamicObject schema = BusinessDataServiceHelper.newDynamicObject(SCHEMA);
            schema.set("id", id);
            schema.set("number", fullName);
            schema.set("name", fullName);
            schema.set("full_name", fullName);
            schema.set("group", dataSource);
            schema.set("type", type.name());
            schema.set("status", "A");
            // New records start in state C and are not marked initialised. syncMetaSchema later
            // sets state S.
            schema.set("state", "C");
            schema.set("enable", "1");
            schema.set("modifytime", new Timestamp(System.currentTimeMillis()));
            SaveServiceHelper.save(new DynamicObject[] {schema});
        }
        return id;
    }

    /** The properties of an object of the system: prop_name, prop_label, data_type, is_primary_key, required. */
    static List<Map<String, Object>> readProperties(ConnectionWrapper cn, String name) {
        // The wrapper kind picks the source, checked in this order. A kind that matches none of
        // the three throws.
        if (cn instanceof IscHubConnectionWrapper) {
            return ((IscHubConnectionWrapper) cn).getEventProperties(name);
        }
        if (cn instanceof SelfConnectionWrapper) {
            List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
            for (String p : TableInfo.getProperties(name)) {
                // Every entity field becomes a string property, except id, which is a long, a
                // primary key and required.
                props.add(property(p, p, "id".equals(p) ? "long" : "string", "id".equals(p), "id".equals(p)));
            }
            return props;
        }
        if (cn instanceof JdbcConnectionWrapper) {
            try {
                DatabaseMetaData md = ((JdbcConnectionWrapper) cn).getConnection().getMetaData();
                // The name is tried as given, then upper-cased, since many databases store
                // unquoted names in upper case. For example, order_item is retried as ORDER_ITEM.
                List<Map<String, Object>> props = columns(md, name);
                if (props.isEmpty()) {
                    props = columns(md, name.toUpperCase());
                }
                if (props.isEmpty()) {
                    // No columns under either spelling means the database has no such table or
                    // view.
                    throw new IscBizException(String.format(ResManager.loadKDString("数据库中没有表或视图（%s）。",
                            "MetaSchemaUtil_2", "isc-iscb-platform-core"), name));
                }
                return props;
            } catch (SQLException e) {
                throw new IscBizException(e.getMessage(), e);
            }
        }
        throw new IscBizException(String.format(ResManager.loadKDString("连接（%s）不能读取元数据。", "MetaSchemaUtil_3",
                "isc-iscb-platform-core"), cn.getConfig().getString("number")));
    }

    private static List<Map<String, Object>> columns(DatabaseMetaData md, String table) throws SQLException {
        // Primary key column names are read first so that each column below can be flagged. With
        // null catalog and schema, keys of that table name in any schema are collected.
        Set<String> keys = new HashSet<String>();
        try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        }
        List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
        // getColumns treats the table name as a pattern, where _ matches any character. Rows of
        // other tables are skipped by the exact, case-insensitive name check below.
        try (ResultSet rs = md.getColumns(null, null, table, null)) {
            String owner = null;
            String current = md.getConnection().getSchema();
            while (rs.next()) {
                if (!table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                // Columns are grouped by catalog.schema, and only one owner's columns are kept.
                String o = rs.getString("TABLE_CAT") + "." + rs.getString("TABLE_SCHEM");
                // The first owner seen is taken. A later owner replaces it, discarding the
                // collected columns, only when its schema is the connection's current schema.
                // Example: rows of db.public then db.app with current schema app: the public
                // columns are cleared and the app columns kept. Rows of other owners are skipped.
                if (owner == null || current != null && current.equals(rs.getString("TABLE_SCHEM")) && !owner.equals(o)) {
                    owner = o;
                    props.clear();
                } else if (!owner.equals(o)) {
                    continue;
                }
                String column = rs.getString("COLUMN_NAME");
                String remarks = D.s(rs.getString("REMARKS"));
                // The key lookup uses the column name as the driver gives it, before lower-casing.
                // The label is the column remark or, without one, the lower-cased name. A column
                // is required when the driver reports columnNoNulls.
                props.add(property(column.toLowerCase(), remarks == null ? column.toLowerCase() : remarks,
                        dataType(rs.getInt("DATA_TYPE")), keys.contains(column), rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls));
            }
        }
        return props;
    }

    private static Map<String, Object> property(String name, String label, String type, boolean key, boolean required) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("prop_name", name);
        p.put("prop_label", label);
        p.put("data_type", type);
        p.put("is_primary_key", key);
        p.put("required", required);
        return p;
    }

    /** The property type of a column of this SQL type. */
    static String dataType(int sqlType) {
        // SQL types not listed here, such as character, binary and LOB types, become string. For
        // example, Types.VARCHAR gives string, Types.NUMERIC gives decimal and Types.BIGINT gives
        // long.
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "long";
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return "decimal";
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "datetime";
            case Types.BIT:
            case Types.BOOLEAN:
                return "boolean";
            default:
                return "string";
        }
    }

    /** The tables and views of the system of a connection: name to TABLE or VIEW. */
    static Map<String, String> listObjects(ConnectionWrapper cn) {
        Map<String, String> objects = new LinkedHashMap<String, String>();
        // Only JDBC connections are listed. Any other kind gives an empty map.
        if (cn instanceof JdbcConnectionWrapper) {
            // Lists tables of every catalog and schema and of any type, filtered below.
            try (ResultSet rs = ((JdbcConnectionWrapper) cn).getConnection().getMetaData().getTables(null, null, "%", null)) {
                while (rs.next()) {
                    String schema = D.s(rs.getString("TABLE_SCHEM"));
                    String type = D.s(rs.getString("TABLE_TYPE"));
                    // Skips rows of INFORMATION_SCHEMA, rows without a type, and types containing
                    // SYSTEM, such as SYSTEM TABLE.
                    if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema) || type == null || type.contains("SYSTEM")) {
                        continue;
                    }
                    // Names are lower-cased. The same name in two schemas keeps one entry at its
                    // first position, with the type of the later row.
                    objects.put(rs.getString("TABLE_NAME").toLowerCase(), type.contains("VIEW") ? "VIEW" : "TABLE");
                }
            } catch (SQLException e) {
                throw new IscBizException(e.getMessage(), e);
            }
        }
        return objects;
    }
}
