/*
 * A form plugin for script example categories that switches the form between locked and editable
 * states. After data binds for an existing record (id not 0) that is not in VIEW status, the
 * content panel is locked and only modify is offered. A preset record also loses modify, so it
 * cannot be edited at all. The modify operation unlocks the panel and swaps modify for save. A
 * successful save returns the form to VIEW status and locks the panel again.
 */
package kd.isc.iscb.formplugin.tools.scriptexample;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;

public class ScriptExampleSortFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // An id of 0 marks a new, unsaved record, which stays editable so it can be filled in.
        // Forms opened in VIEW status are not touched.
        if (OperationStatus.VIEW != this.getView().getFormShowParameter().getStatus() && D.l(this.getModel().getValue("id")) != 0) {
            this.getView().setEnable(Boolean.FALSE, "conentpanel");
            // D.x reads the preset flag as a boolean. Hiding both buttons leaves no route into
            // edit mode for preset categories.
            if (D.x(this.getModel().getValue("preset"))) {
                this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_modify");
                this.getView().showTipNotification(ResManager.loadKDString("预置的分类不能修改。", "ScriptExampleSortFormPlugin_0", "isc-iscb-platform-formplugin"));
            } else {
                this.getView().setVisible(Boolean.FALSE, "bar_save");
                this.getView().setVisible(Boolean.TRUE, "bar_modify");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String op = args.getOperateKey();
        if ("modify".equals(op)) {
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.FALSE, "bar_modify");
            this.getView().setVisible(Boolean.TRUE, "bar_save");
            this.getView().setEnable(Boolean.TRUE, "conentpanel");
        } else if ("save".equals(op) && args.getOperationResult().isSuccess()) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "bar_save");
            this.getView().setVisible(Boolean.TRUE, "bar_modify");
            this.getView().setEnable(Boolean.FALSE, "conentpanel");
        }
    }
}
