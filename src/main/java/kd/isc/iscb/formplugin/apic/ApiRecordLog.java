/*
 * Maps the two states of an API's call-log switch to their stored code, their boolean meaning and
 * a localised caption.
 */
package kd.isc.iscb.formplugin.apic;

import kd.bos.dataentity.resource.ResManager;

/** The switch of an API's call log (record_log): on is "1", off is "0". */
public enum ApiRecordLog {
    /**
     * TURN_ON is stored as "1" and means logging is enabled. TURN_OFF is stored as "0" and means
     * it is disabled.
     */
    TURN_ON("1", true, "开启"), TURN_OFF("0", false, "关闭");

    private final String code;
    private final boolean type;
    private final String name;

    ApiRecordLog(String code, boolean type, String name) {
        this.code = code;
        this.type = type;
        this.name = name;
    }

    /** The stored value of record_log. */
    public String getCode() {
        return code;
    }

    /** Whether calls are logged. */
    public boolean getType() {
        return type;
    }

    public String getName() {
        // The resource key is built from the code, so TURN_ON looks up "ApiRecordLog_1"; the
        // Chinese name is the fallback text.
        return ResManager.loadKDString(name, "ApiRecordLog_" + code, "isc-iscb-platform-formplugin");
    }
}
