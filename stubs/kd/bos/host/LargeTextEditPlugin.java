// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.host;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The platform's large text editor (ide_largertextedit): shows the custom param largeTextValue in
 * the field largetext; the operation btnok returns the edited text to the parent and closes.
 */
public class LargeTextEditPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Object text = getView().getFormShowParameter().getCustomParam("largeTextValue");
        getModel().setValue("largetext", text == null ? null : String.valueOf(text));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("btnok".equals(e.getOperateKey())) {
            getView().returnDataToParent(getModel().getValue("largetext"));
            getView().close();
        }
    }
}
