package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An open connection to a system: its factory, its configuration (the isc_database_link record)
 * and whatever the factory's kind of connection holds (a JDBC connection, an HTTP address, ...).
 */
public abstract class ConnectionWrapper implements AutoCloseable {
    private final ConnectionFactory factory;
    private final DynamicObject config;

    protected ConnectionWrapper(ConnectionFactory factory, DynamicObject config) {
        this.factory = factory;
        this.config = config;
    }

    public ConnectionFactory getFactory() {
        return factory;
    }

    public DynamicObject getConfig() {
        return config;
    }

    /** Releases what the connection holds; closing twice does nothing. */
    @Override
    public abstract void close();
}
