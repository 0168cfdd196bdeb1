/*
 * Result holder built by RiskHandler. Normal carries the normal description and no suggestion. A
 * risk rank carries the filled risk description and the item's suggestion.
 */
package kd.isc.iscb.platform.core.rc;

/** What one risk item found: its rank (null: not checked), what was found and what to do. */
public class RiskInfo {
    private final RiskRank riskRank;
    private final String resultDesc;
    private final String suggestion;

    public RiskInfo(RiskRank riskRank, String resultDesc, String suggestion) {
        this.riskRank = riskRank;
        this.resultDesc = resultDesc;
        this.suggestion = suggestion;
    }

    public RiskRank getRiskRank() {
        return riskRank;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public String getSuggestion() {
        return suggestion;
    }
}
