/*
 * showDiff converts two service flow release records to maps and opens a diff dialog for the
 * isc_service_flow_r entity, with each side titled by its version.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;

/** The released versions of a service flow (isc_service_flow_r), and diffs between two of them. */
public class ServiceFlowReleasedListPlugin extends AbstractListPlugin {

    /** Opens the diff of two releases (or of a release and the flow turned into one). */
    public static void showDiff(AbstractFormPlugin form, DynamicObject a, DynamicObject b) {
        Map<String, Object> versionA = DynamicObjectUtil.object2Map(a);
        Map<String, Object> versionB = DynamicObjectUtil.object2Map(b);
        // The localized title takes one %s, filled with each side's version value, for example
        // "版本3".
        String title = ResManager.loadKDString("版本%s", "ServiceFlowReleasedListPlugin_0", "isc-iscb-platform-formplugin");
        // Side A is shown first and side B second, in the order the caller passes them.
        FormOpener.showDiffComp(form, "isc_service_flow_r", versionA, String.format(title, a.get("version")), versionB,
                String.format(title, b.get("version")));
    }
}
