package kd.isc.iscb.platform.core.connector.self;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

import kd.bos.db.DB;
import kd.isc.iscb.platform.core.constant.CommonConstants;

/**
 * The connection "$this" of the scripts: a JDBC connection of its own to the platform's database,
 * which the SQL functions of the scripts run on.
 */
public class SelfConnection implements Connection {

    private final Connection cn = DB.getConnection(CommonConstants.ISC_DB_ROUTE);

    @Override
    public void setReadOnly(boolean a0) throws SQLException {
        cn.setReadOnly(a0);
    }

    @Override
    public void close() throws SQLException {
        cn.close();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return cn.isReadOnly();
    }

    @Override
    public void commit() throws SQLException {
        cn.commit();
    }

    @Override
    public boolean isValid(int a0) throws SQLException {
        return cn.isValid(a0);
    }

    @Override
    public void abort(Executor a0) throws SQLException {
        cn.abort(a0);
    }

    @Override
    public boolean isClosed() throws SQLException {
        return cn.isClosed();
    }

    @Override
    public Statement createStatement(int a0, int a1) throws SQLException {
        return cn.createStatement(a0, a1);
    }

    @Override
    public Statement createStatement(int a0, int a1, int a2) throws SQLException {
        return cn.createStatement(a0, a1, a2);
    }

    @Override
    public Statement createStatement() throws SQLException {
        return cn.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
        return cn.prepareStatement(a0, a1);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
        return cn.prepareStatement(a0, a1);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
        return cn.prepareStatement(a0, a1);
    }

    @Override
    public PreparedStatement prepareStatement(String a0) throws SQLException {
        return cn.prepareStatement(a0);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
        return cn.prepareStatement(a0, a1, a2, a3);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
        return cn.prepareStatement(a0, a1, a2);
    }

    @Override
    public CallableStatement prepareCall(String a0) throws SQLException {
        return cn.prepareCall(a0);
    }

    @Override
    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
        return cn.prepareCall(a0, a1, a2);
    }

    @Override
    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
        return cn.prepareCall(a0, a1, a2, a3);
    }

    @Override
    public String nativeSQL(String a0) throws SQLException {
        return cn.nativeSQL(a0);
    }

    @Override
    public void setAutoCommit(boolean a0) throws SQLException {
        cn.setAutoCommit(a0);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return cn.getAutoCommit();
    }

    @Override
    public void rollback() throws SQLException {
        cn.rollback();
    }

    @Override
    public void rollback(Savepoint a0) throws SQLException {
        cn.rollback(a0);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return cn.getMetaData();
    }

    @Override
    public void setCatalog(String a0) throws SQLException {
        cn.setCatalog(a0);
    }

    @Override
    public String getCatalog() throws SQLException {
        return cn.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int a0) throws SQLException {
        cn.setTransactionIsolation(a0);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return cn.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return cn.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        cn.clearWarnings();
    }

    @Override
    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
        return cn.getTypeMap();
    }

    @Override
    public void setTypeMap(java.util.Map<String, Class<?>> a0) throws SQLException {
        cn.setTypeMap(a0);
    }

    @Override
    public void setHoldability(int a0) throws SQLException {
        cn.setHoldability(a0);
    }

    @Override
    public int getHoldability() throws SQLException {
        return cn.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return cn.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String a0) throws SQLException {
        return cn.setSavepoint(a0);
    }

    @Override
    public void releaseSavepoint(Savepoint a0) throws SQLException {
        cn.releaseSavepoint(a0);
    }

    @Override
    public Clob createClob() throws SQLException {
        return cn.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return cn.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return cn.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return cn.createSQLXML();
    }

    @Override
    public void setClientInfo(Properties a0) throws SQLClientInfoException {
        cn.setClientInfo(a0);
    }

    @Override
    public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
        cn.setClientInfo(a0, a1);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return cn.getClientInfo();
    }

    @Override
    public String getClientInfo(String a0) throws SQLException {
        return cn.getClientInfo(a0);
    }

    @Override
    public Array createArrayOf(String a0, Object[] a1) throws SQLException {
        return cn.createArrayOf(a0, a1);
    }

    @Override
    public Struct createStruct(String a0, Object[] a1) throws SQLException {
        return cn.createStruct(a0, a1);
    }

    @Override
    public void setSchema(String a0) throws SQLException {
        cn.setSchema(a0);
    }

    @Override
    public String getSchema() throws SQLException {
        return cn.getSchema();
    }

    @Override
    public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
        cn.setNetworkTimeout(a0, a1);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return cn.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> a0) throws SQLException {
        return cn.unwrap(a0);
    }

    @Override
    public boolean isWrapperFor(Class<?> a0) throws SQLException {
        return cn.isWrapperFor(a0);
    }

}
