/*
 * Packs and unpacks the data flow node's combo value and resolves the chosen data flow to a
 * resource id when the node is parsed; splitting happens at the first colon only.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.n.DataFlowInvokeApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;

/**
 * A data flow call node. Its editor keeps the chosen data flow (a flow resource) and state
 * variable as one combo value, "alias:description".
 */
public final class DataFlowInvokeParser {
    private static final char SEPARATOR = ':';

    private DataFlowInvokeParser() {
    }

    /**
     * A null description still yields the separator, so ("df1", null) gives "df1:", which getAlias
     * reads back as "df1".
     */
    public static String concatComboValue(String alias, String desc) {
        return alias + SEPARATOR + (desc == null ? "" : desc);
    }

    public static String getAlias(String value) {
        // A null value, or one without a colon, counts as a bare alias and is returned unchanged.
        // A description keeps any further colons, so "a:b:c" splits into "a" and "b:c".
        int i = value == null ? -1 : value.indexOf(SEPARATOR);
        return i < 0 ? value : value.substring(0, i);
    }

    public static String getDesc(String value) {
        int i = value == null ? -1 : value.indexOf(SEPARATOR);
        return i < 0 ? null : value.substring(i + 1);
    }

    /** The alias of the data flow resource a node's settings name. */
    public static String getDataFlowAlias(Map<String, Object> params) {
        return getAlias(D.s(params.get("data_flow")));
    }

    /** What a data flow call node runs: the data flow trigger its resource names. */
    public static DataFlowInvokeApplication parse(Flow flow, Map<String, Object> node) {
        // The node map itself serves as the settings, so data_flow is read straight from the node.
        return new DataFlowInvokeApplication(ServiceFlowParser.getResourceId(flow, getDataFlowAlias(node)));
    }
}
