/*
 * Lists the operation kinds an API can call on an integration object, each with a localised
 * caption.
 */
package kd.isc.iscb.formplugin.apic;

import kd.bos.dataentity.resource.ResManager;

/** The operations an integration object offers to an API, with their display names. */
public enum OPERATION {
    QUERY("查询"), EXECUTE("执行"), SQL_EXECUTE_R("SQL查询"), SQL_EXECUTE_CU("SQL新增/修改"), SQL_EXECUTE_D("SQL删除");

    private final String desc;

    OPERATION(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        // The resource key uses the constant's name, so SQL_EXECUTE_R looks up
        // "OPERATION_SQL_EXECUTE_R".
        return ResManager.loadKDString(desc, "OPERATION_" + name(), "isc-iscb-platform-formplugin");
    }
}
