/*
 * Parses a flow with id 1 from a JSON map holding two resources and looks up resource ids by
 * alias. Only the resource of the known category isc_data_source can be found.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;

/** A released flow's resources by alias: a kind of record no resource category names is left out. */
class ServiceFlowResourcesTest {

    @Test
    @SuppressWarnings("unchecked")
    void resourcesOfKnownKindsAreFoundByAlias() {
        Flow flow = ServiceFlowParser.parse(1L, (Map<String, Object>) Json.toObject("{\"variables\":[],\"resources\":["
                + "{\"alias\":\"ds\",\"category\":\"isc_data_source\",\"ref\":5},"
                + "{\"alias\":\"odd\",\"category\":\"isc_something_else\",\"ref\":6}],"
                + "\"diagram\":{\"nodes\":{}}}"));
        // ds gives its ref, 5. The alias of the unknown category gives 0, the same as a null
        // alias, so 0 means nothing was found.
        assertEquals(5L, ServiceFlowParser.getResourceId(flow, "ds"));
        assertEquals(0L, ServiceFlowParser.getResourceId(flow, "odd"));
        assertEquals(0L, ServiceFlowParser.getResourceId(flow, null));
    }
}
