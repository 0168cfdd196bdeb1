/*
 * Declaration order is ordinal order, and NoSuggestion comes after Normal.
 */
package kd.isc.iscb.platform.core.rc;

/** How bad a finding of the health check is, worst first. */
public enum RiskRank {
    Critical, Warn, Recommend, Normal, NoSuggestion
}
