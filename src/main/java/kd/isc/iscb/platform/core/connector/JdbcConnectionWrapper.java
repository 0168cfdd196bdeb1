package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.DbUtil;

/** An open JDBC connection of a system connection. */
public class JdbcConnectionWrapper extends ConnectionWrapper {
    private final Connection connection;

    public JdbcConnectionWrapper(ConnectionFactory factory, DynamicObject config, Connection connection) {
        super(factory, config);
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        DbUtil.close(connection);
    }
}
