/*
 * Describes the starter of an event-triggered flow. getSchemaId pulls the schema id from the
 * node's settings, and an EventStarter holds that id, loading the isc_metadata_schema record only
 * when getMeta is called.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.util.dt.D;

/** The starter of an event-triggered flow: its node names the metadata schema whose events start it. */
public class EventStarterParser {

    public static class EventStarter extends FlowStarter {
        private final long metaId;

        public EventStarter(Map<String, Object> nodeInfo, long metaId) {
            super(nodeInfo);
            this.metaId = metaId;
        }

        /** The metadata schema of the event source. */
        public DynamicObject getMeta() {
            // Nothing is cached, so each call loads the record again.
            return BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
        }

        public long getMetaId() {
            return metaId;
        }
    }

    /** The schema id from the node's data_schema: a map with its id, or a number. */
    public static long getSchemaId(Map<String, Object> node) {
        Object schema = node.get("data_schema");
        // Any value that is not a map goes to D.l as it is.
        if (schema instanceof Map) {
            return D.l(((Map<?, ?>) schema).get("id"));
        }
        return D.l(schema);
    }
}
