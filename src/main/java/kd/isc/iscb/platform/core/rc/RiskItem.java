/*
 * Holds a risk item's condition and texts. CheckHealthJob calls where with an empty list, appends
 * the condition to a select of the table's fid and runs it with the list as bound parameters.
 * RiskHandler reads the package-private texts.
 */
package kd.isc.iscb.platform.core.rc;

import java.util.List;

/**
 * One thing the health check looks for among the records of its check item's entity: the records
 * whose column compares (=, <>, in, not in, is null) to the values are at risk. Found ones rank as
 * its rank; none found is Normal.
 */
public class RiskItem {
    public final String number;
    private final String entity;
    private final RiskRank rank;
    private final String column;
    private final String op;
    /**
     * The values are always bound as parameters; only column and op are written into the SQL as
     * text.
     */
    private final List<Object> values;
    private final String riskDesc;
    private final String normalDesc;
    private final String suggestion;
    private final String detailType;

    public RiskItem(String number, String entity, RiskRank rank, String column, String op, List<Object> values,
            String riskDesc, String normalDesc, String suggestion, String detailType) {
        this.number = number;
        this.entity = entity;
        this.rank = rank;
        this.column = column;
        this.op = op;
        this.values = values;
        this.riskDesc = riskDesc;
        this.normalDesc = normalDesc;
        this.suggestion = suggestion;
        this.detailType = detailType;
    }

    public String getNumber() {
        return number;
    }

    /** The entity whose list or form shows the records at risk. */
    public String getEntity() {
        return entity;
    }

    public RiskRank getRank() {
        return rank;
    }

    /** The condition on the entity's table that selects the records at risk, its values added to the list. */
    public String where(List<Object> params) {
        // Only the spelled-out cases are special; any other op text falls to default and is used
        // as a binary operator.
        switch (op) {
            // is null reads no values, so these items pass an empty list.
            case "is null":
                return column + " is null";
            case "in":
            case "not in": {
                // Example: column fstate, op not in, values [S] give (fstate not in (?) or fstate
                // is null) and add S to params. Op in with two values gives (fstate in (?, ?)).
                StringBuilder sb = new StringBuilder("(").append(column).append(' ').append(op).append(" (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ", ?");
                    params.add(values.get(i));
                }
                sb.append(')');
                // A bare not in would skip rows whose column is null, because an SQL comparison
                // with null is unknown, so the added is null term counts them at risk too. Both
                // forms are wrapped in parentheses so each stays one term.
                return "not in".equals(op) ? sb.append(" or ").append(column).append(" is null)").toString()
                        : sb.append(')').toString();
            }
            default:
                // Only the first value is used, so these items need at least one; an empty list
                // throws IndexOutOfBoundsException.
                params.add(values.get(0));
                return column + ' ' + op + " ?";
        }
    }

    String getRiskDesc() {
        return riskDesc;
    }

    String getNormalDesc() {
        return normalDesc;
    }

    String getSuggestion() {
        return suggestion;
    }

    String getDetailType() {
        return detailType;
    }
}
