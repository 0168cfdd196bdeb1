/*
 * Checks white-list entries in isc_white_list against their resources and the licence service. For
 * each entry id, refreshState first looks for the resource and compares its current digest with
 * the digest part of the stored hash. Only when the two match does it ask the licence service to
 * confirm the signature. It saves an entry only if the resulting state differs from the stored
 * one. isBuildWhitelistType and getDataFlowWhiteListInfo are standalone helpers that refreshState
 * does not use.
 */
package kd.isc.iscb.platform.core.license;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/**
 * The licence white list (isc_white_list): which resources are counted out of the licence. An entry
 * names its resource (type, spk, number) and holds the digest of the resource as it was signed
 * (hash: "DIGEST/GROUP") and the licence server's signature (sign).
 */
public final class IscWhiteListUtil {

    /** The resource types that are licensed one by one, and so can be white-listed. */
    private static final Set<String> BUILD_TYPES = new HashSet<>(Arrays.asList("isc_data_copy", "isc_service_flow",
            "isc_apic_script", "isc_apic_for_external_api", "isc_metadata_schema", "isc_apic_webapi", "iscx_resource"));

    private IscWhiteListUtil() {
    }

    public static boolean isBuildWhitelistType(String type) {
        // Matching is exact and case-sensitive against the fixed type set.
        return BUILD_TYPES.contains(type);
    }

    /**
     * Checks the entries again and stores their states: MISSING when the resource is gone, CORRUPT
     * when its digest differs from the signed one, otherwise NORMAL only when the licence service
     * confirms the signature (INVALID when it does not). Gives whether any state changed.
     */
    public static boolean refreshState(Object[] ids) {
        boolean changed = false;
        for (Object id : ids) {
            // An id with no stored entry is skipped and does not count as a change.
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(id, "isc_white_list");
            if (entry == null) {
                continue;
            }
            String type = D.s(entry.get("type"));
            long spk = D.l(entry.get("spk"));
            IscWhiteListState state;
            // A missing type, or no row with that id in the type's entity, gives MISSING without
            // loading the resource.
            if (type == null || !QueryServiceHelper.exists(type, spk)) {
                state = IscWhiteListState.MISSING;
            } else {
                DynamicObject res = BusinessDataServiceHelper.loadSingle(spk, type);
                String hash = D.s(entry.get("hash"));
                // The digest is the part before the first "/": "abc/g1" gives "abc", and a hash
                // with no slash is used whole.
                String signed = hash == null ? null : hash.split("/", 2)[0];
                // A null stored hash never equals the computed digest, so such an entry becomes
                // CORRUPT.
                if (!digest(type, res).equals(signed)) {
                    state = IscWhiteListState.CORRUPT;
                } else {
                    // The licence service is only asked once the digest matches.
                    state = verified(entry) ? IscWhiteListState.NORMAL : IscWhiteListState.INVALID;
                }
            }
            // Entries are saved one at a time and only when the state name changes. changed is
            // true as soon as one entry is saved.
            if (!state.name().equals(entry.get("state"))) {
                entry.set("state", state.name());
                SaveServiceHelper.save(new DynamicObject[] {entry});
                changed = true;
            }
        }
        return changed;
    }

    /** The digest of a resource as the white list signs it: its type, id, number and name. */
    public static String digest(String type, DynamicObject res) {
        // The digest covers type, id, number and name, so renaming or renumbering a resource turns
        // its entry CORRUPT on the next refresh.
        return Hash.mur32(type, D.l(res.getPkValue()), D.s(res.get("number")), D.s(res.get("name")));
    }

    private static boolean verified(DynamicObject entry) {
        try {
            // The full stored hash, group part included, is what gets verified, not just the
            // digest compared above.
            return LicenseServiceHelper.verifyWhiteListSign(D.s(entry.get("type")), D.s(entry.get("spk")),
                    D.s(entry.get("hash")), D.s(entry.get("sign")));
        } catch (KDBizException e) {
            return false;
        }
    }

    /** What the white list compares of a data flow resource: its number, name and feature. */
    public static Map<String, Object> getDataFlowWhiteListInfo(DynamicObject o) {
        // A null resource gives an empty map. The LinkedHashMap keeps the keys in the order
        // number, name, type, details.
        Map<String, Object> m = new LinkedHashMap<>();
        if (o != null) {
            m.put("number", o.get("number"));
            m.put("name", D.s(o.get("name")));
            m.put("type", o.get("type"));
            // details is read only when the object has a details_tag property, and is null
            // otherwise.
            m.put("details", o.containsProperty("details_tag") ? o.get("details_tag") : null);
        }
        return m;
    }
}
