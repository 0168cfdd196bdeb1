/*
 * Looks up the number and builds a new handler on each call; an unknown number throws
 * IllegalArgumentException from Util.
 */
package kd.isc.iscb.platform.core.rc;

/** The handler of each risk item, by the item's number. */
public final class RiskHandlers {

    private RiskHandlers() {
    }

    public static RiskHandler getHandler(String riskNumber) {
        return Util.getRiskHandler(riskNumber);
    }
}
