// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

import kd.bos.host.FormMeta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormMeta m = FormMeta.load(formId);
        return new FormConfig(m == null ? formId : m.caption());
    }
}
