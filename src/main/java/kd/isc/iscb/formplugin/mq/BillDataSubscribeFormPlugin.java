/*
 * Subscription form built on the bill data form. It fills the operation combo from the chosen
 * metadata's actions. It asks for confirmation when a field is marked as candidate key and undoes
 * the mark on cancel. It refuses to save without at least one candidate key, and new records are
 * saved with enable set to 0. After save, enable or disable, and whenever disableStatus runs, the
 * EntityEventRouter cache is cleared.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.dc.DataCopyFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MessageBoxUtil;
import kd.isc.iscb.platform.core.dc.mq.EntityEventRouter;
import kd.isc.iscb.util.dt.D;

public class BillDataSubscribeFormPlugin extends AbstractBillDataFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Loading here makes an opened record show the actions of its stored metadata.
		loadEvents();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent args) {
		super.confirmCallBack(args);
		MessageBoxResult result = args.getResult();
		try {
			// 取消确认时撤销候选键勾选
			String callback = args.getCallBackId();
			// The callback id matches the one passed to showCandidateKeyConfirm in
			// propertyChanged.
			if ("candidate_key".equals(callback) && result.equals(MessageBoxResult.Cancel)) {
						// Resetting to false does not reopen the dialog, since propertyChanged
						// only asks for confirmation on a new value of TRUE.
						getModel().setValue("candidate_key", false);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		MessageBoxUtil.setCandidateKeyWarning((Label) getView().getControl("warnlabelap"));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if ("meta_data".equals(name)) {
			DynamicObject meta = (DynamicObject) getModel().getValue("meta_data");
			// The group follows the chosen metadata and is cleared with it; the operation combo is
			// then reloaded.
			getModel().setValue("group", meta != null ? meta.get("group_id") : null);
			loadEvents();
		}
		// Only the first entry of the change set is examined.
		if ("candidate_key".equals(name)
                && changeSet[0].getNewValue().equals(Boolean.TRUE)) {
			MessageBoxUtil.showCandidateKeyConfirm(getView(), "candidate_key");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate operate = (AbstractOperate) args.getSource();
			String operateKey = operate.getOperateKey();
			if ("save".equals(operateKey)) {
				// When checkEnable returns true, the candidate key check and the enable reset are
				// skipped.
				if (checkEnable("isc_mq_bill_data_sub", args)) {
					return;
				}
				// Cancelling does not return, so the enable reset below still runs on a cancelled
				// save.
				if (!hasJudgeFields()) {
					getView().showTipNotification(
							ResManager.loadKDString("请设置候选键。","BillDataSubscribeFormPlugin_0",
							"isc-iscb-platform-formplugin"));
					args.setCancel(true);
				}
				// An id of 0 marks a record that has never been saved, so new subscriptions start
				// with enable 0.
				if (D.l(getModel().getValue("id")) == 0) {
					getModel().setValue("enable", 0);
				}
			} else if ("modify".equals(operateKey)) {
				checkEnable("isc_mq_bill_data_sub", args);
			}

		}
	}

	private boolean hasJudgeFields() {
		DynamicObjectCollection fieldEntries = getModel().getDataEntity(true).getDynamicObjectCollection(FIELDS_ENTRY);
		// anyMatch is false on an empty entry, so a form with no field rows also fails this check.
		return fieldEntries.stream().anyMatch(item -> D.x(item.get("candidate_key")));
	}

	private void loadEvents() {
		long metaId = (Long) getModel().getValue("meta_data_id");
		// With no metadata chosen, the combo keeps its current items.
		if (metaId != 0) {
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
			List<ComboItem> items = DataCopyFormPlugin.getActionComboItems(meta);
			ComboEdit tar_action_label = (ComboEdit) getView().getControl("operation");
			tar_action_label.setComboItems(items);
		}
	}

    @Override
    protected void disableStatus(DynamicObject entity) {
        // Replaces the inherited behaviour with a cache clear alone.
        EntityEventRouter.clearCache();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
	    super.afterDoOperation(evt);
        try {
            String operationKey = evt.getOperateKey();
            // Operation keys are compared without regard to letter case; other operations leave
            // the cache alone.
            if (operationKey.equalsIgnoreCase("save") ||
                    "enable".equalsIgnoreCase(operationKey) || "disable".equalsIgnoreCase(operationKey)) {
                EntityEventRouter.clearCache();
            }
        } catch (Exception e) {
            throw D.e(e);
        }
    }
}
