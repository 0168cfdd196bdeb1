/*
 * Checks with a single existence query whether a related base schema record exists, so a form can
 * enable or disable the button that opens it.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Whether buttons that open a related record can be enabled. */
public final class ShowEnableUtil {

    private ShowEnableUtil() {
    }

    /** Whether a base schema (isc_base_schema) exists for the integration object. */
    public static boolean IsBaseSchemaExist(long dataSchemaId) {
        // An id of 0 returns false without running a query.
        return dataSchemaId != 0 && QueryServiceHelper.exists("isc_base_schema",
                new QFilter[] { new QFilter("data_schema", "=", dataSchemaId) });
    }
}
