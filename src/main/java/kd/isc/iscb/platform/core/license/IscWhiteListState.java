/*
 * The states that IscWhiteListUtil.refreshState stores by name in a white-list entry's state
 * field.
 */
package kd.isc.iscb.platform.core.license;

/**
 * The state of a white-list entry: NORMAL (its resource is as it was signed and the licence
 * service confirms the signature), CORRUPT (the resource was changed since), MISSING (the resource
 * is gone), INVALID (the licence service does not confirm the signature).
 */
public enum IscWhiteListState {
    NORMAL, CORRUPT, MISSING, INVALID
}
