package kd.isc.iscb.platform.core.connector.self;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * The platform itself as a system ("self" links): its objects are the platform's entities, whose
 * properties the platform describes; its events are bound in its own database (hub "{self}").
 */
public class SelfConnectionFactory implements ConnectionFactory {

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

    /** An entity the platform describes has its metadata. */
    @Override
    public boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
        return "ENTITY".equals(type) && TableInfo.exists(fullName);
    }
}
