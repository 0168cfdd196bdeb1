/*
 * Runs while a list's filter container is set up and adds filterscheme to the hidden fields, so
 * the saved scheme selector is not shown.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.form.events.FilterContainerInitArgs;

/** The filter panels of the monitoring lists hide the saved filter schemes of the portal. */
public class PortalFilterSettingUtil {

    public static void hiddenFilter(FilterContainerInitArgs args) {
        args.getHiddenFields().add("filterscheme");
    }
}
