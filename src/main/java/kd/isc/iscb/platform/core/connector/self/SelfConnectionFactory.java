/*
 * A connection factory for the platform itself. connect wraps the config in a
 * SelfConnectionWrapper. Event binding and unbinding reuse the JDBC factory's routines on that
 * wrapper's database connection, always under the hub "{self}". Metadata is reported only for
 * ENTITY objects whose properties TableInfo can read.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;

/**
 * The platform itself as a system ("self" links): its objects are the platform's entities, whose
 * properties the platform describes; its events are bound in its own database (hub "{self}").
 */
public class SelfConnectionFactory implements ConnectionFactory {
    /**
     * Used in place of the hub passed in, so bind and unbind always address the same hub.
     */
    private static final String SELF_HUB = "{self}";

    @Override
    public ConnectionWrapper connect(DynamicObject config) {
        return new SelfConnectionWrapper(this, config);
    }

    /** The platform is always there. */
    @Override
    public void test(ConnectionWrapper cn) {
    }

    @Override
    public boolean supportsEvent() {
        return true;
    }

    /** The platform's own bindings are those of the hub "{self}". */
    @Override
    public void bindEvent(ConnectionWrapper cn, String iscHub, String entity, String triggerType, String triggerId,
            String events, String requiredFields) {
        // The cast needs a connection made by this factory. If no query has run yet, the wrapper
        // opens its database connection at this point.
        JdbcConnectionFactory.bindEvent(((SelfConnectionWrapper) cn).connection(), SELF_HUB, entity, triggerType, triggerId, events,
                requiredFields);
    }

    @Override
    public void unbindEvent(ConnectionWrapper cn, String iscHub, String triggerId) {
        JdbcConnectionFactory.unbindEvent(((SelfConnectionWrapper) cn).connection(), SELF_HUB, triggerId);
    }

    /** An entity the platform describes has its metadata. */
    @Override
    public boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
        // Any type other than ENTITY has no metadata, and neither does an entity whose properties
        // cannot be read.
        return "ENTITY".equals(type) && TableInfo.exists(fullName);
    }
}
