/*
 * Guards the number field of an API caller bill. The save button is disabled when the bill opens
 * in view status. A changed number that fails the OpenApiServiceUtil check only raises an error
 * notification. A save whose number fails the same check is cancelled.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.OpenApiServiceUtil;
import kd.isc.iscb.util.dt.D;

public class APICallerFormPlugin extends AbstractFormPlugin {

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//设置是否可修改
		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		BillOperationStatus billStatus = billShowParameter.getBillStatus();
		// The save button stays enabled for any status other than VIEW, such as adding or editing.
		getView().setEnable(billStatus != BillOperationStatus.VIEW, new String[]{"save"});
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("number".equals(name)) {
			// Only the first entry of the change set is read for the new number.
			String newValue = D.s(e.getChangeSet()[0].getNewValue());
			// This only warns and leaves the value in the model, so the check in beforeDoOperation
			// is what actually blocks an invalid number.
			if (!OpenApiServiceUtil.isValid(newValue)) {
				this.getView().showErrorNotification(ResManager.loadKDString("编码只能包含字母、数字、下划线。", "APICallerFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		super.beforeDoOperation(args);
		// Only sources that are an AbstractOperate carry an operate key, so any other source
		// passes through unchecked.
		if(args.getSource() instanceof AbstractOperate) {
			AbstractOperate oper = (AbstractOperate)args.getSource();
			String operateKey = oper.getOperateKey();
			if ("save".equals(operateKey)) {
				String number = D.s(this.getModel().getValue("number"));
				if (!OpenApiServiceUtil.isValid(number)) {
					this.getView().showErrorNotification(ResManager.loadKDString("编码只能包含字母、数字、下划线。", "APICallerFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
					// Cancelling stops the save operation itself, not just the message.
					args.setCancel(true);
				}
			}
		}
	}

}
