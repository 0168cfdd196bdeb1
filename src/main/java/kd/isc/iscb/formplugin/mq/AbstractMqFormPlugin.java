/*
 * A subclass calls checkEnable from its beforeDoOperation; when it returns true, the operation is
 * cancelled and a Yes/No confirm is pending. The answer arrives in confirmCallBack, which finds
 * the entity name in the page cache. It sets enable to "0" in the database, calls disableStatus,
 * then updates the form, and the user repeats the operation. The two methods share only the
 * callback id and the cached entity name.
 */
package kd.isc.iscb.formplugin.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * The base of forms whose records run while enabled (subscriptions, timers): an enabled record is
 * not changed; the user is asked to disable it first, and disabling runs the subclass's
 * disableStatus (stop what runs).
 */
public abstract class AbstractMqFormPlugin extends AbstractFormPlugin {
    /**
     * The callback id ties the confirm to this class, and the cache key carries the entity name
     * from checkEnable to confirmCallBack.
     */
    private static final String DISABLE_CALLBACK = "mq_disable_before_change";
    private static final String ENTITY_CACHE = "mq_disable_entity";

    /**
     * True (the operation cancelled and a Yes/No confirm shown) when the record is enabled in the
     * database; a new record is never enabled.
     */
    protected boolean checkEnable(String entity, BeforeDoOperationEventArgs args) {
        // An id of 0 means the record was never saved, so nothing can be enabled yet.
        long id = D.l(getModel().getValue("id"));
        if (id == 0) {
            return false;
        }
        // Only id and enable are loaded, and the stored value is checked, not the form's, so an
        // unsaved change to the enable field does not count.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, entity, "id,enable");
        if (stored == null || !D.x(stored.get("enable"))) {
            return false;
        }
        // The user's operation is dropped, not resumed; after disabling they must run it again, as
        // the success tip asks.
        args.setCancel(true);
        getPageCache().put(ENTITY_CACHE, entity);
        getView().showConfirm(ResManager.loadKDString("数据已启用，禁用后才能修改，是否禁用？", "AbstractMqFormPlugin_0", "isc-iscb-platform-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(DISABLE_CALLBACK, this));
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (DISABLE_CALLBACK.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String entity = getPageCache().get(ENTITY_CACHE);
            // The full record is loaded here, unlike the two-field load in checkEnable, because it
            // is saved back and passed whole to disableStatus.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), entity);
            stored.set("enable", "0");
            SaveServiceHelper.update(new DynamicObject[]{stored});
            // The hook runs after the database update, so it sees a record already saved as
            // disabled.
            disableStatus(stored);
            // The form's own field is set too, so the page shows the record as disabled without
            // reloading.
            getModel().setValue("enable", "0");
            getView().showSuccessNotification(ResManager.loadKDString("已禁用，请再次操作。", "AbstractMqFormPlugin_1", "isc-iscb-platform-formplugin"));
        }
    }

    /** What stops when a record is disabled here. */
    protected void disableStatus(DynamicObject entity) {
    }
}
