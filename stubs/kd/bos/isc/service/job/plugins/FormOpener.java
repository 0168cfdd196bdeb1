// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.isc.service.job.plugins;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The platform's form helpers of its job service. */
public class FormOpener {
    public static void showErrorMessage(AbstractFormPlugin plugin, String message) {
        plugin.getView().showErrMessage(message, null);
    }
}
