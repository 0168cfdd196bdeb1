// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;

/**
 * The platform's database: an embedded H2 database made from /host/schema.sql. An entity is a table
 * (/host/entities.json names it, its references and its entry tables); a field "x" is the column
 * "fx", the primary key is "fid". Entry tables hold fentryid, fid (the parent) and fseq.
 */
public final class Store {
    public static final String URL = "jdbc:h2:mem:iscb;DB_CLOSE_DELAY=-1;MODE=MySQL";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() % 1000000 * 1000);
    private static JSONObject entities;
    private static Connection keeper;

    private Store() {
    }

    public static synchronized Connection connect() {
        try {
            if (keeper == null) {
                keeper = DriverManager.getConnection(URL, "sa", "");
                try (Statement st = keeper.createStatement()) {
                    st.execute(read("/host/schema.sql"));
                }
                entities = JSON.parseObject(read("/host/entities.json"));
            }
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the database and makes it anew from the schema, as at start. */
    public static synchronized void reset() {
        if (keeper != null) {
            try (Statement st = keeper.createStatement()) {
                st.execute("drop all objects");
                st.execute(read("/host/schema.sql"));
                entities = JSON.parseObject(read("/host/entities.json"));
                FormMeta.clearRuntime();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String read(String resource) {
        try (InputStream in = Store.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("missing resource " + resource, e);
        }
    }

    /** An entity made at run time (by the metadata designer): its table and entry tables. */
    public static synchronized void register(String name, String table, Map<String, String> entries) {
        connect();
        JSONObject e = new JSONObject();
        e.put("table", table);
        if (!entries.isEmpty()) {
            e.put("entries", new JSONObject(new LinkedHashMap<>(entries)));
        }
        entities.put(name, e);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static boolean isEntity(String name) {
        connect();
        return name != null && entities.containsKey(name);
    }

    private static JSONObject entity(String name) {
        connect();
        JSONObject e = entities.getJSONObject(name);
        if (e == null) {
            throw new IllegalArgumentException("no table for entity " + name);
        }
        return e;
    }

    /** The primary key of a record not yet saved: "" where the entity names a text key ("pk": "string"), else 0. */
    public static Object newPk(String name) {
        return "string".equals(entity(name).getString("pk")) ? "" : (Object) 0L;
    }

    /** The table of an entity. */
    public static String table(String name) {
        return entity(name).getString("table");
    }

    /** Fields of an entity: its table's columns less the leading f, and its entries. */
    public static List<String> fields(String name) {
        List<String> fields = new ArrayList<>();
        try (Connection cn = connect()) {
            for (String c : columns(cn, entity(name).getString("table"))) {
                fields.add(c.equals("fid") ? "id" : c.substring(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        JSONObject entries = entity(name).getJSONObject("entries");
        if (entries != null) {
            fields.addAll(entries.keySet());
        }
        return fields;
    }

    /** The fields of an entity's table with the Java type of their values. */
    public static Map<String, Class<?>> fieldTypes(String name) {
        Map<String, Class<?>> types = new LinkedHashMap<>();
        try (Connection cn = connect(); Statement st = cn.createStatement();
                ResultSet rs = st.executeQuery("select * from " + entity(name).getString("table") + " where 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String c = name(md.getColumnLabel(i));
                Class<?> type;
                try {
                    type = Class.forName(md.getColumnClassName(i));
                } catch (ClassNotFoundException e) {
                    type = Object.class;
                }
                types.put(c.equals("fid") ? "id" : c.substring(1), type == java.sql.Clob.class ? String.class : type);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return types;
    }

    private static List<String> columns(Connection cn, String table) throws SQLException {
        List<String> cols = new ArrayList<>();
        DatabaseMetaData md = cn.getMetaData();
        try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(), null)) {
            while (rs.next()) {
                cols.add(name(rs.getString("COLUMN_NAME")));
            }
        }
        return cols;
    }

    /** A column's field name: lower case, except a column made in mixed case (quoted) for a field named so. */
    private static String name(String column) {
        return column.equals(column.toUpperCase()) ? column.toLowerCase() : column;
    }

    public static DynamicObject newObject(String name) {
        DynamicObject o = new DynamicObject(new kd.bos.entity.MainEntityType(name));
        if (isEntity(name)) {
            JSONObject entries = entity(name).getJSONObject("entries");
            for (String f : fields(name)) {
                if (entries != null && entries.containsKey(f)) {
                    o.getDynamicObjectCollection(f);
                } else {
                    o.set(f, null);
                }
            }
        }
        return o;
    }

    public static List<DynamicObject> all(String name) {
        return select(name, "select * from " + entity(name).getString("table"), null, 2);
    }

    public static DynamicObject load(Object pk, String name) {
        return load(pk, name, 2);
    }

    private static DynamicObject load(Object pk, String name, int depth) {
        if (pk == null) {
            return null;
        }
        if ("bos_objecttype".equals(name) && !isEntity(name)) {
            return objectType(String.valueOf(pk));
        }
        List<DynamicObject> rows = select(name, "select * from " + entity(name).getString("table") + " where fid = ?",
                pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : pk, depth);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<DynamicObject> query(String name, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : all(name)) {
            if (QFilter.matches(o, filters)) {
                out.add(o);
            }
        }
        return out;
    }

    /** The platform's object type of an entity (bos_objecttype): id and number are the entity, name its display name. */
    private static DynamicObject objectType(String entity) {
        DynamicObject o = new DynamicObject(new DynamicObjectType("bos_objecttype"));
        o.set("id", entity);
        o.set("number", entity);
        o.set("name", kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString());
        return o;
    }

    private static List<DynamicObject> select(String name, String sql, Object param, int depth) {
        JSONObject e = entity(name);
        JSONObject refs = e.getJSONObject("refs");
        JSONObject entries = e.getJSONObject("entries");
        List<DynamicObject> out = new ArrayList<>();
        try (Connection cn = connect(); PreparedStatement ps = cn.prepareStatement(sql)) {
            if (param != null) {
                ps.setObject(1, param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(new DynamicObjectType(name));
                    read(rs, o);
                    if (refs != null) {
                        for (String f : refs.keySet()) {
                            Object id = o.get(f);
                            o.set(f, depth > 0 && id != null && D.l(id) != 0 ? load(id, refs.getString(f), depth - 1) : null);
                        }
                    }
                    if (entries != null) {
                        for (String key : entries.keySet()) {
                            DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                            try (PreparedStatement q = cn.prepareStatement(
                                    "select * from " + entries.getString(key) + " where fid = ? order by fseq")) {
                                q.setObject(1, o.getPkValue());
                                try (ResultSet r = q.executeQuery()) {
                                    while (r.next()) {
                                        DynamicObject row = rows.addNew();
                                        read(r, row);
                                        row.set("id", row.get("entryid"));
                                        JSONObject er = e.getJSONObject("entryRefs") == null ? null
                                                : e.getJSONObject("entryRefs").getJSONObject(key);
                                        for (String f : er == null ? java.util.Set.<String>of() : er.keySet()) {
                                            Object id = row.get(f);
                                            // "@field": the referenced entity is named by another field of the row
                                            String to = er.getString(f).startsWith("@") ? D.s(row.get(er.getString(f).substring(1))) : er.getString(f);
                                            row.set(f, depth > 0 && id != null && (isEntity(to) || "bos_objecttype".equals(to)) ? load(id, to, depth - 1) : null);
                                            if (row.get(f) == null && id != null) {
                                                // a reference whose entity the row doesn't name (yet) still holds its id
                                                row.set(f + "_id", id);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    out.add(o);
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return out;
    }

    private static void read(ResultSet rs, DynamicObject o) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String c = name(md.getColumnLabel(i));
            Object v = rs.getObject(i);
            o.set(c.equals("fid") ? "id" : c.startsWith("f") ? c.substring(1) : c, v instanceof java.sql.Clob
                    ? ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length()) : v);
        }
    }

    /** Inserts or updates the record and replaces its entry rows; gives it an id when it has none. */
    public static Object save(DynamicObject o) {
        String name = o.getDataEntityType().getName();
        JSONObject e = entity(name);
        if (D.l(o.getPkValue()) == 0) {
            o.set("id", newId());
        }
        try (Connection cn = connect()) {
            write(cn, e.getString("table"), "fid", o, null, 0);
            JSONObject entries = e.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    String table = entries.getString(key);
                    try (PreparedStatement ps = cn.prepareStatement("delete from " + table + " where fid = ?")) {
                        ps.setObject(1, o.getPkValue());
                        ps.executeUpdate();
                    }
                    int seq = 0;
                    for (DynamicObject row : o.getDynamicObjectCollection(key)) {
                        if (D.l(row.getPkValue()) == 0) {
                            row.set("id", newId());
                        }
                        write(cn, table, "fentryid", row, o.getPkValue(), ++seq);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return o.getPkValue();
    }

    private static void write(Connection cn, String table, String pk, DynamicObject o, Object parent, int seq)
            throws SQLException {
        Map<String, Object> values = new LinkedHashMap<>();
        java.util.Set<String> generated = new java.util.HashSet<>();
        try (ResultSet rs = cn.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
            while (rs.next()) {
                if ("YES".equals(rs.getString("IS_GENERATEDCOLUMN"))) {
                    generated.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            }
        }
        for (String c : columns(cn, table)) {
            if (generated.contains(c)) {
                continue; // a column computed from others (another name of a field) is not written
            }
            String key = c.equals(pk) ? "id" : c.equals("fid") && parent != null ? null : c.substring(1);
            Object v = key == null ? parent : c.equals("fseq") && parent != null ? seq : o.get(key);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof kd.bos.dataentity.entity.LocaleString) {
                v = v.toString();
            } else if (v instanceof Enum) {
                // a combo field keeps the item's value, an enum's name
                v = ((Enum<?>) v).name();
            } else if (v instanceof java.util.Collection) {
                continue;
            }
            if (key == null || o.values().containsKey(key) || c.equals("fseq")) {
                values.put(c, v);
            }
        }
        StringBuilder sql = new StringBuilder("merge into ").append(table).append(" (");
        for (String c : values.keySet()) {
            sql.append(sql.charAt(sql.length() - 1) == '(' ? "" : ",").append(c.equals(c.toLowerCase()) ? c : '"' + c + '"');
        }
        sql.append(") key (").append(pk).append(") values (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        try (PreparedStatement ps = cn.prepareStatement(sql.append(')').toString())) {
            int i = 1;
            for (Object v : values.values()) {
                ps.setObject(i++, v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
            }
            ps.executeUpdate();
        }
    }

    public static int delete(String name, Object... ids) {
        JSONObject e = entity(name);
        int n = 0;
        try (Connection cn = connect()) {
            for (Object id : ids) {
                try (PreparedStatement ps = cn.prepareStatement("delete from " + e.getString("table") + " where fid = ?")) {
                    ps.setObject(1, id);
                    n += ps.executeUpdate();
                }
                JSONObject entries = e.getJSONObject("entries");
                if (entries != null) {
                    for (String key : entries.keySet()) {
                        try (PreparedStatement ps = cn.prepareStatement("delete from " + entries.getString(key) + " where fid = ?")) {
                            ps.setObject(1, id);
                            ps.executeUpdate();
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return n;
    }

    /**
     * Fills the store from a JSON file: entity name to a list of records; a table of the schema that
     * is no entity's (upper case, e.g. T_ISCB_CON_EVT_BND) to its rows, by column name.
     */
    public static void fill(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String name : data.keySet()) {
            for (Object rec : data.getJSONArray(name)) {
                if (!isEntity(name) && name.matches("[A-Z_]+")) {
                    List<String> cols = new ArrayList<>(((JSONObject) rec).keySet());
                    kd.bos.db.DB.update(null, "insert into " + name + " (" + String.join(",", cols) + ") values ("
                            + "?,".repeat(cols.size() - 1) + "?)", cols.stream().map(((JSONObject) rec)::get).toArray());
                    continue;
                }
                DynamicObject o = newObject(name);
                JSONObject r = (JSONObject) rec;
                for (String k : r.keySet()) {
                    Object v = r.get(k);
                    if (v instanceof com.alibaba.fastjson.JSONArray) {
                        DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                        for (Object x : (com.alibaba.fastjson.JSONArray) v) {
                            DynamicObject row = rows.addNew();
                            ((JSONObject) x).forEach(row::set);
                        }
                    } else {
                        o.set(k, v);
                    }
                }
                save(o);
            }
        }
    }
}
