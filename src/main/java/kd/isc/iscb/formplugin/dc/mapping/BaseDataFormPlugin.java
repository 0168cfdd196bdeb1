/*
 * Backs a base-data editing dialog. After binding, it fills baseschema from the show parameters,
 * then loads that isc_base_schema record to fill dataschema and the optional oid. It disables the
 * custom fields when the model's data schema has type ENUM. A successful save returns "save" to
 * the parent and closes the dialog.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class BaseDataFormPlugin extends AbstractFormPlugin {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> params = formShowParameter.getCustomParams();
		Object baseschemaId = params.get("baseschema");
		// Without a baseschema parameter nothing is prefilled, but the enum check below still
		// runs.
		if (null != baseschemaId) {
			// base schema
			getModel().setValue("baseschema", baseschemaId);
			// 查询 dataschema id，填入
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(baseschemaId, "isc_base_schema");
			if (null != dynamicObject) {
				getModel().setValue("dataschema", dynamicObject.get("data_schema_id"));
				// data oid
				Object oid = params.get("oid");
				// oid is filled only when the base schema record was found.
				if (null != oid) {
					getModel().setValue("oid", params.get("oid"));
				}
			}
		}
		setCusFieldDisableIfTypeIsEnum();
	}

	private void setCusFieldDisableIfTypeIsEnum() {
		long dataschemaId = D.l(getModel().getValue("dataschema_id"));
		// Zero means no data schema is set, so the lookup is skipped; the load fetches only the
		// "type" property.
		if (dataschemaId != 0) {
			DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataschemaId, "isc_metadata_schema",
					"type");
			String type = dataSchema.getString("type");
			if ("ENUM".equals(type)) {
				// 限制客制化字段的使用
				getView().setEnable(false, "cus_field1", "cus_field2", "cus_field3");
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		eventArgs.getOperationResult().isSuccess();
		String operateKey = eventArgs.getOperateKey();
		// A failed save leaves the dialog open, and only a successful save sends the "save" marker
		// to the parent.
		if ( "save".equals(operateKey) && eventArgs.getOperationResult().isSuccess()) {
			this.getView().returnDataToParent("save");
			this.getView().close();
		}
	}
}
