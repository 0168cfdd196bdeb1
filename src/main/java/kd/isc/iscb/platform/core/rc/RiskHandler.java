/*
 * Turns one risk item's counts into a RiskInfo for display. The item's risk description is a
 * format with two %s, filled with the risk count first and the total second.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * Rates a risk item from the count of its entity's records (-1: not counted) and of those found at
 * risk: not counted gives no rank; none at risk is Normal; otherwise the item's rank, with how many
 * of how many.
 */
public class RiskHandler {
    private final RiskItem item;

    public RiskHandler(RiskItem item) {
        this.item = item;
    }

    /**
     * Example: total 10 and riskCount 3 give the item's rank and its description filled with 3 and
     * 10. Total 0 and riskCount 0 give Normal. Total -1 gives all nulls whatever riskCount is.
     */
    public RiskInfo calcRiskInfo(int total, int riskCount) {
        if (total < 0) {
            return new RiskInfo(null, null, null);
        }
        if (riskCount <= 0) {
            return new RiskInfo(RiskRank.Normal, item.getNormalDesc(), null);
        }
        return new RiskInfo(item.getRank(), String.format(item.getRiskDesc(), riskCount, total), item.getSuggestion());
    }

    /** How the findings are shown: showDetail (the finding), showList (the entity's list) or showForm. */
    public String getDetailType() {
        return item.getDetailType();
    }
}
