package kd.isc.iscb.platform.core.connector.self;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/** A connection to the platform itself: it holds nothing to release. */
public class SelfConnectionWrapper extends ConnectionWrapper {

    public SelfConnectionWrapper(ConnectionFactory factory, DynamicObject config) {
        super(factory, config);
    }

    @Override
    public void close() {
    }
}
