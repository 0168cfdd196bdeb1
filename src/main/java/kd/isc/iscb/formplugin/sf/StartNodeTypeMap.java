/*
 * Looks up a flow's start mode by name in FlowStarter.Type and returns the node type that starts
 * it.
 */
package kd.isc.iscb.formplugin.sf;

import kd.isc.iscb.platform.core.sf.FlowStarter;

/** The starter node type of a flow's start mode (init_mode), e.g. EVENT gives "EventStarter". */
public class StartNodeTypeMap {

    public static String getStarterByType(String startType) {
        return FlowStarter.Type.valueOf(startType).getStarterNode();
    }
}
