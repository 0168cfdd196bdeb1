/*
 * Opens JDBC connections for system connections and wraps them in JdbcConnectionWrapper, and also
 * serves index metadata and event bindings for that connection type. connect resolves the URL
 * through getURL, loads an optional driver class, then logs on with user and password properties.
 * The overriding methods cast the wrapper back to JdbcConnectionWrapper, so they work only on
 * wrappers this factory made. Event bindings live in T_ISCB_CON_EVT_BND inside the connected
 * database itself.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;

/**
 * Database connections through JDBC. The URL is the connection's own (attr7, with the driver
 * class in attr8) or made from its type, server, port and database; the login is user with
 * newpwd (or the older password field).
 */
public class JdbcConnectionFactory implements ConnectionFactory {

    @Override
    public ConnectionWrapper connect(DynamicObject config) {
        // getURL runs first, so an unknown type without attr7 fails before any driver class is
        // loaded.
        String url = getURL(config);
        String driver = D.s(config.get("attr8"));
        if (driver != null) {
            // Loading the driver class by name runs its static registration with DriverManager;
            // the returned class itself is not kept.
            ReflectionUtil.getClass(driver);
        }
        Properties props = new Properties();
        String user = D.s(config.get("user"));
        if (user != null) {
            props.put("user", user);
        }
        String pwd = D.s(config.get("newpwd"));
        // A newpwd that isEmptyPassword judges empty falls back to password, the same rule as
        // MailConnectionFactory.password.
        if (ConnectionConfig.isEmptyPassword(pwd)) {
            pwd = D.s(config.get("password"));
        }
        // A null user or password is left out of the properties, so only what the URL itself
        // carries reaches the driver for it.
        if (pwd != null) {
            props.put("password", pwd);
        }
        try {
            // A failed logon names the URL and the driver's message; the password is not put into
            // the message.
            return new JdbcConnectionWrapper(this, config, DriverManager.getConnection(url, props));
        } catch (SQLException e) {
            throw new IscBizException(String.format(ResManager.loadKDString("连接数据库（%1$s）失败：%2$s",
                    "JdbcConnectionFactory_0", "isc-iscb-platform-core"), url, e.getMessage()), e);
        }
    }

    /** The JDBC URL of the connection. */
    public String getURL(DynamicObject config) {
        // A URL in attr7 wins outright; database_type and the server fields are then ignored.
        String url = D.s(config.get("attr7"));
        if (url != null) {
            return url;
        }
        String type = D.s(config.get("database_type"));
        String ip = D.s(config.get("server_ip"));
        String port = D.s(config.get("server_port"));
        String db = D.s(config.get("sql_database"));
        if ("mysql".equalsIgnoreCase(type)) {
            return "jdbc:mysql://" + ip + ":" + port + "/" + db;
        } else if ("sqlserver".equalsIgnoreCase(type)) {
            return "jdbc:sqlserver://" + ip + ":" + port + ";databaseName=" + db;
        } else if ("oracle".equalsIgnoreCase(type)) {
            // Oracle takes oracle_service, not sql_database, as the service name after the port.
            return "jdbc:oracle:thin:@//" + ip + ":" + port + "/" + D.s(config.get("oracle_service"));
        } else if (type != null && type.toLowerCase().startsWith("postgresql")) {
            return "jdbc:postgresql://" + ip + ":" + port + "/" + db;
        } else if ("DM".equalsIgnoreCase(type)) {
            // DM gets no database part, only host and port.
            return "jdbc:dm://" + ip + ":" + port;
        }
        // Any other type, null included, needs attr7 to be set.
        throw new IscBizException(String.format(ResManager.loadKDString("连接类型（%s）未配置JDBC URL。",
                "JdbcConnectionFactory_1", "isc-iscb-platform-core"), type));
    }

    /** The database answers when its connection is still valid. */
    @Override
    public void test(ConnectionWrapper cn) {
        try {
            // isValid waits at most 10 seconds for the database to answer.
            if (!((JdbcConnectionWrapper) cn).getConnection().isValid(10)) {
                throw new IscBizException(ResManager.loadKDString("数据库连接无效。", "JdbcConnectionFactory_2",
                        "isc-iscb-platform-core"));
            }
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }

    /** A database has the metadata of its tables and views. */
    @Override
    public boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
        // Only the type decides: TABLE or VIEW has metadata, anything else does not.
        return "TABLE".equals(type) || "VIEW".equals(type);
    }

    /** The indexes of a table by name, each with its columns in index order; none for an unknown table. */
    public Map<String, Index> getIndexInfo(JdbcConnectionWrapper cn, String table) {
        Map<String, Boolean> unique = new LinkedHashMap<>();
        Map<String, List<Pair<String, String>>> columns = new LinkedHashMap<>();
        // Catalog and schema are null, so the name is matched in every schema exactly as given,
        // without the case retries of JdbcConnectionWrapper.getIndexInfo; unique false lists
        // non-unique indexes too, and approximate false asks for exact figures.
        try (ResultSet rs = cn.getConnection().getMetaData().getIndexInfo(null, null, table, false, false)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                // Rows without an index name or column, such as the table statistics row, are
                // skipped.
                if (name == null || rs.getString("COLUMN_NAME") == null) {
                    continue;
                }
                // NON_UNIQUE is inverted; each row of the same index writes the same value again.
                unique.put(name, !rs.getBoolean("NON_UNIQUE"));
                // Anything but D, null included, is recorded as A; rows are appended in result
                // order, which JDBC sorts by ORDINAL_POSITION within an index, so columns keep
                // their index order.
                columns.computeIfAbsent(name, k -> new ArrayList<>()).add(new Pair<>(rs.getString("COLUMN_NAME"),
                        "D".equals(rs.getString("ASC_OR_DESC")) ? "D" : "A"));
            }
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage(), e);
        }
        Map<String, Index> indexes = new LinkedHashMap<>();
        for (Map.Entry<String, List<Pair<String, String>>> e : columns.entrySet()) {
            // columns and unique are filled together, so unique.get always finds the name;
            // LinkedHashMap keeps the order in which indexes first appeared.
            indexes.put(e.getKey(), new Index(e.getKey(), unique.get(e.getKey()), e.getValue()));
        }
        return indexes;
    }

    /**
     * A database system's connector keeps its event bindings in its table T_ISCB_CON_EVT_BND:
     * a binding of the same hub, entity and plan is replaced.
     */
    @Override
    public void bindEvent(ConnectionWrapper cn, String iscHub, String entity, String triggerType, String triggerId,
            String events, String requiredFields) {
        // The static overload below does the work on the raw Connection, so it can also be used
        // without a wrapper.
        bindEvent(((JdbcConnectionWrapper) cn).getConnection(), iscHub, entity, triggerType, triggerId, events, requiredFields);
    }

    /** Keeps a binding in the table T_ISCB_CON_EVT_BND of this database connection. */
    public static void bindEvent(java.sql.Connection c, String iscHub, String entity, String triggerType, String triggerId,
            String events, String requiredFields) {
        // Delete then insert leaves at most one row per hub, entity and trigger id; both
        // statements run on c in whatever commit mode it is in, as no transaction is opened here.
        kd.isc.iscb.util.db.DbUtil.executeUpdate(c, "delete from T_ISCB_CON_EVT_BND where fisc_hub = ? and fentity = ? and ftrigger_id = ?",
                java.util.Arrays.asList(iscHub, entity, triggerId), java.util.Arrays.asList(java.sql.Types.VARCHAR, java.sql.Types.VARCHAR, java.sql.Types.VARCHAR));
        // fid is a random UUID with its dashes removed, 32 hex characters; fcreated_time comes
        // from this server's clock, not the database's.
        kd.isc.iscb.util.db.DbUtil.executeUpdate(c, "insert into T_ISCB_CON_EVT_BND (fid, fcreated_time, fisc_hub, fentity, ftrigger_type,"
                + " ftrigger_id, fevents, frequired_fields) values (?, ?, ?, ?, ?, ?, ?, ?)",
                java.util.Arrays.asList(java.util.UUID.randomUUID().toString().replace("-", ""), new java.sql.Timestamp(System.currentTimeMillis()),
                        iscHub, entity, triggerType, triggerId, events, requiredFields),
                java.util.Arrays.asList(java.sql.Types.VARCHAR, java.sql.Types.TIMESTAMP, java.sql.Types.VARCHAR, java.sql.Types.VARCHAR,
                        java.sql.Types.VARCHAR, java.sql.Types.VARCHAR, java.sql.Types.VARCHAR, java.sql.Types.VARCHAR));
    }

    @Override
    public void unbindEvent(ConnectionWrapper cn, String iscHub, String triggerId) {
        unbindEvent(((JdbcConnectionWrapper) cn).getConnection(), iscHub, triggerId);
    }

    /**
     * Removes every binding of the trigger in this hub, whatever its entity, while bindEvent
     * deletes per entity.
     */
    public static void unbindEvent(java.sql.Connection c, String iscHub, String triggerId) {
        kd.isc.iscb.util.db.DbUtil.executeUpdate(c,
                "delete from T_ISCB_CON_EVT_BND where fisc_hub = ? and ftrigger_id = ?", java.util.Arrays.asList(iscHub, triggerId),
                java.util.Arrays.asList(java.sql.Types.VARCHAR, java.sql.Types.VARCHAR));
    }
}
