/*
 * Shows the operations from a parsed Swagger document in a grid and turns the one the user picks
 * into a new web API record. afterBindData copies the swagger map of operation names to operation
 * data into the entry rows. The select_opers operation passes the chosen row's data under
 * SwaggerString to a new isc_apic_webapi form opened under the grandparent view, then closes the
 * parent window.
 */
package kd.isc.iscb.formplugin.apic.wsdl;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.except.IscBizException;

public class SelecSwaggerOperFormplugin extends AbstractFormPlugin {
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String OPERATION = "operation";
	private static final String OPERATION_DATA = "operation_data";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		@SuppressWarnings("unchecked")
		Map<String, String> swagger = (Map<String, String>) params.get("swagger");
		// Existing rows are cleared first so that binding again does not duplicate the operations;
		// the grid is refreshed only after all rows are added.
		getModel().deleteEntryData(ENTRY_ENTITY);
		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		for (Map.Entry<String, String> entry : swagger.entrySet()) {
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
				getView().getParentView().close();
			} catch (Throwable e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	private void select_oper() {
		int[] rowNum = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
		// Exactly one row must be selected; selecting none or several raises the prompt to choose
		// an operation.
		if(rowNum.length == 1) {
			DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowNum[0]);
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			// The key is written into this form's own custom parameter map, so the map passed on
			// still holds the swagger map and any other parameters given to this form.
			params.put("SwaggerString", rowEntity.getString(OPERATION_DATA));
			FormOpener.addNewByParent(this, "isc_apic_webapi", params,getView().getParentView().getParentView());
			getView().getParentView().close();
			getView().sendFormAction(getView().getParentView());
		}else {
			throw new IscBizException(ResManager.loadKDString("请选择要导入的操作。", "SelectWsdlOperFormplugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("close_current_win".equals(action)) {
			getView().close();
		}
	}

}
