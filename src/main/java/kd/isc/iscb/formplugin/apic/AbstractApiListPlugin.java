/*
 * Adds two list operations to the API lists, reacting only after they succeed. show_log opens the
 * shared call-log list. modify_category opens a category picker under the MODIFY_CATEGORY action
 * id. When the picker closes, closedCallBack matches that id and applies the chosen category to
 * the list's bill entity.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.isc.iscb.formplugin.dc.tree.ApiTreeUtil;
import kd.isc.iscb.formplugin.tpl.AbstractIscListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

/**
 * The base of the API lists: the call log of the selected APIs, and the category of the selected
 * APIs changed in bulk (modify_category: the category picker, then the change).
 */
public abstract class AbstractApiListPlugin extends AbstractIscListPlugin {
    /**
     * Serves as both the operation key and the picker's action id, which is how closedCallBack
     * recognises the picker's return.
     */
    private static final String MODIFY_CATEGORY = "modify_category";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Failed operations, or ones with no result, open neither the picker nor the log.
        if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
            return;
        }
        if (MODIFY_CATEGORY.equals(evt.getOperateKey())) {
            modifyCategory(evt);
        } else if ("show_log".equals(evt.getOperateKey())) {
            ApiCommonUtil.openLog(this, evt);
        }
    }

    /** Opens the category picker for the operation's rows; subclasses may refuse first. */
    public void modifyCategory(AfterDoOperationEventArgs evt) {
        // Opens the picker with no preselected rows and no extra parameters. The action id ties
        // its close to closedCallBack.
        FormOpener.showListForSelected(this, "isc_schema_category",
                ResManager.loadKDString("批量分类", "AbstractApiListPlugin_0", "isc-iscb-platform-formplugin"),
                new Object[0], Collections.emptyMap(), MODIFY_CATEGORY);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (MODIFY_CATEGORY.equals(evt.getActionId())) {
            // The bill form id of this list tells ApiTreeUtil which entity's records to
            // recategorise from the picker's returned data.
            ApiTreeUtil.modifyCategory(evt, getView(), ((IListView) getView()).getBillFormId());
        }
    }
}
