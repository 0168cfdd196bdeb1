/*
 * Subclasses call isFromCache to choose between keeping restored values and loading records anew.
 */
package kd.isc.iscb.formplugin.guide;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * A page of a guide step. A page opened again with the values it had before (custom param
 * stringFromCache) keeps them instead of loading its records anew.
 */
public class GuideClickFormPlugin extends AbstractFormPlugin {

    protected boolean isFromCache() {
        // Only the param's presence counts; its content is never read.
        return getView().getFormShowParameter().getCustomParam("stringFromCache") != null;
    }
}
