/*
 * Exposes this platform's own hub as a connection type. connect makes a wrapper that opens
 * nothing, test never fails, and metadata exists only for event sources whose name leads to a
 * start scheme record.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * The integration hub of this platform as a system (connection type isc_hub): its objects are the
 * event sources of the platform (EVT_RSC), e.g. "isc_data_copy_trigger/NUMBER", the rows a start
 * scheme has run.
 */
public class IscHubConnectionFactory implements ConnectionFactory {

    @Override
    public ConnectionWrapper connect(DynamicObject config) {
        return new IscHubConnectionWrapper(this, config);
    }

    /** The hub is this platform: always there. */
    @Override
    public void test(ConnectionWrapper cn) {
    }

    @Override
    public boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
        // Both checks are needed: the type must be EVT_RSC, and the name must find a start scheme,
        // which costs a database lookup.
        return "EVT_RSC".equals(type) && IscHubConnectionWrapper.trigger(fullName) != null;
    }
}
