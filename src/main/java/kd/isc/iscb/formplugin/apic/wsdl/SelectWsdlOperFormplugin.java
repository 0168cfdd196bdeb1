/*
 * Lists the operations of a parsed WSDL in a grid and opens a new isc_apic_script form for the one
 * the user selects. afterBindData loads the wsdl_opers map of operation names to operation data
 * into the entry rows. select_opers sends only the chosen row's operation data to the new form,
 * with the callback id close_current_win.
 */
package kd.isc.iscb.formplugin.apic.wsdl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.except.IscBizException;

public class SelectWsdlOperFormplugin extends AbstractFormPlugin {
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String OPERATION = "operation";
	private static final String OPERATION_DATA = "operation_data";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		@SuppressWarnings("unchecked")
		Map<String, String> wsdl_opers = (Map<String, String>) params.get("wsdl_opers");
		// Clearing the entry first keeps repeated binding from adding the operations twice.
		getModel().deleteEntryData(ENTRY_ENTITY);
		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		for (Map.Entry<String, String> entry : wsdl_opers.entrySet()) {
			DynamicObject obj = entries.addNew();
			obj.set(OPERATION, entry.getKey());
			obj.set(OPERATION_DATA, entry.getValue());
		}

		getView().updateView(ENTRY_ENTITY);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if("select_opers".equals(args.getOperateKey())) {
			try {
				select_oper();
			} catch (Throwable e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	private void select_oper() {
		int[] rowNum = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
		// Any selection other than a single row throws, and afterDoOperation shows the message in
		// an error dialog.
		if(rowNum.length == 1) {
			DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowNum[0]);
			// A fresh map is built, so the script form gets only the operation data and none of
			// this form's custom parameters.
			Map<String, Object> params = new HashMap<>();
			params.put(OPERATION_DATA, rowEntity.getString(OPERATION_DATA));
			FormOpener.showAddNew(this, "isc_apic_script", params, "close_current_win");
		}else {
			throw new IscBizException(ResManager.loadKDString("请选择要导入的操作。", "SelectWsdlOperFormplugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}
}
