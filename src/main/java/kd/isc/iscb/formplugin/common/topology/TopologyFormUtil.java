/*
 * Builds the caption of a resource's topology view from its "entity,id" key, looking the resource
 * up by id.
 */
package kd.isc.iscb.formplugin.common.topology;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

/** Helpers of the topology view (isc_topology_view) of a resource. */
public final class TopologyFormUtil {

    private TopologyFormUtil() {
    }

    /**
     * The caption of the topology view of a resource given as "entity,id": the resource's name
     * (its number when it has no name) followed by the view's title.
     */
    public static String getName(String typeAndId) {
        // The key must contain a comma. Without one, indexOf returns -1 and substring throws.
        int comma = typeAndId.indexOf(',');
        String entity = typeAndId.substring(0, comma);
        long id = D.l(typeAndId.substring(comma + 1));
        DynamicObject res = QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[] {new QFilter("id", "=", id)});
        // A missing record falls back to the id itself, so "x,42" gives "42 - " followed by the
        // title.
        String name = res == null ? String.valueOf(id) : D.s(res.get("name"), D.s(res.get("number")));
        return name + " - " + ResManager.loadKDString("拓扑图", "TopologyFormUtil_0", "isc-iscb-platform-formplugin");
    }
}
