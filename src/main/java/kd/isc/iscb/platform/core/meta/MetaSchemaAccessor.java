/*
 * Runs one of four operations on an integration object's data. run loads the schema's data source
 * and checks its connection. It keeps only the parameters that the schema declares as properties,
 * then opens the data source's dblink connection. A JDBC connection gets SQL built from the
 * parameter names (runSql), and the platform's own connection gets entity service calls with
 * QFilter conditions (runEntity); any other connection kind is refused. query returns a list of
 * row maps, get returns the first row or null, and save and delete return what the update or
 * service call gives.
 */
package kd.isc.iscb.platform.core.meta;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Reads and writes the data of an integration object in its system, through the connection of its
 * data source (under that connection's licence): the rows of a table or view of a database, or
 * the records of one of the platform's entities. The parameters name property values; query and
 * get take them as equality conditions, save as the values of the record, delete as conditions.
 */
public final class MetaSchemaAccessor {

    /**
     * query and get share one path and differ only in returning all rows or the first. delete is
     * the default branch in both runners.
     */
    public enum Method {
        query, get, save, delete
    }

    private MetaSchemaAccessor() {
    }

    public static Object run(DynamicObject meta, Method method, Map<String, Object> params, String proxyUser) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(meta.get("group_id"), MetaSchemaUtil.DATA_SOURCE);
        ConnectionManager.checkConnection(dataSource);
        // A null params map becomes empty. With no parameters the SQL runner builds no WHERE
        // clause and the entity runner passes no filters.
        Map<String, Object> values = checkProperties(meta, params == null ? new HashMap<String, Object>() : params);
        String object = MetaSchemaUtil.objectName(meta);
        // try-with-resources closes the wrapper on every path, including the refusal below.
        try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
            if (cn instanceof JdbcConnectionWrapper) {
                return runSql(((JdbcConnectionWrapper) cn).getConnection(), object, method, values);
            }
            if (cn instanceof SelfConnectionWrapper) {
                return runEntity(object, method, values);
            }
            throw new IscBizException(String.format(ResManager.loadKDString("连接（%s）不能访问集成对象的数据。",
                    "MetaSchemaAccessor_0", "isc-iscb-platform-core"), cn.getConfig().getString("number")));
        }
    }

    /** The parameters must be properties of the integration object. */
    private static Map<String, Object> checkProperties(DynamicObject meta, Map<String, Object> params) {
        // A LinkedHashMap keeps the caller's parameter order. That order sets the order of columns
        // and ? marks in runSql and of filters in runEntity.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            boolean known = false;
            // Every property row is scanned for each parameter. A name is accepted when any row's
            // prop_name equals it exactly, case included. The first unknown name throws before any
            // data is touched.
            for (DynamicObject row : meta.getDynamicObjectCollection("prop_entryentity")) {
                known |= e.getKey().equals(row.getString("prop_name"));
            }
            if (!known) {
                throw new IscBizException(String.format(ResManager.loadKDString("集成对象（%1$s）没有属性（%2$s）。",
                        "MetaSchemaAccessor_1", "isc-iscb-platform-core"), meta.getString("number"), e.getKey()));
            }
            values.put(e.getKey(), e.getValue());
        }
        return values;
    }

    private static Object runSql(Connection cn, String table, Method method, Map<String, Object> values) {
        // args comes from values.values(), iterated in the same order as keySet below, so the nth
        // ? binds the nth value.
        List<Object> args = new ArrayList<Object>(values.values());
        StringBuilder where = new StringBuilder();
        for (String column : values.keySet()) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(column).append(" = ?");
        }
        switch (method) {
            case query:
            case get: {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (DataRow r : DbUtil.executeList(cn, "SELECT * FROM " + table + where, args, null)) {
                    rows.add(r.toMap());
                }
                // get returns the first row in the order the database returned it, or null. query
                // returns the whole list, which may be empty.
                return method == Method.get ? (rows.isEmpty() ? null : rows.get(0)) : rows;
            }
            case save: {
                // One ? per value, so three values give ?,?,?. save ignores the WHERE clause and
                // uses the parameters as the new row.
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < values.size(); i++) {
                    marks.append(i == 0 ? "?" : ",?");
                }
                // save always inserts a row. The parameter names form the column list, in the same
                // order as args.
                return DbUtil.executeUpdate(cn, "INSERT INTO " + table + " (" + String.join(",", values.keySet())
                        + ") VALUES (" + marks + ")", args, null);
            }
            default:
                // delete uses the same WHERE clause that query builds.
                return DbUtil.executeUpdate(cn, "DELETE FROM " + table + where, args, null);
        }
    }

    private static Object runEntity(String entity, Method method, Map<String, Object> values) {
        // Each parameter becomes an equality QFilter. All filters are passed together to the query
        // or delete service.
        List<QFilter> filters = new ArrayList<QFilter>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            filters.add(new QFilter(e.getKey(), "=", e.getValue()));
        }
        QFilter[] where = filters.toArray(new QFilter[0]);
        switch (method) {
            case query:
            case get: {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                // Selects every field that TableInfo lists for the entity, comma-joined, and
                // copies each result's values into a new LinkedHashMap.
                for (DynamicObject o : QueryServiceHelper.query(entity, String.join(",", kd.isc.iscb.platform.core.connector.self.TableInfo
                        .getProperties(entity)), where)) {
                    rows.add(new LinkedHashMap<String, Object>(o.values()));
                }
                return method == Method.get ? (rows.isEmpty() ? null : rows.get(0)) : rows;
            }
            case save: {
                // save builds a new entity object, sets each parameter as a field and returns the
                // first element of the save result. No existing record is looked up.
                DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
                values.forEach(o::set);
                return SaveServiceHelper.save(new DynamicObject[] {o})[0];
            }
            default:
                return kd.bos.servicehelper.DeleteServiceHelper.delete(entity, where);
        }
    }
}
