/*
 * Edits one mapping-data row that links a value, under a mapping rule, to a target reference-data
 * record. A mapping_rule custom parameter presets the rule after binding, and the target_data
 * picker is then filtered to that rule's target data schema. Choosing a target copies its oid,
 * number and name into target_id, target_number and target_name, and clearing the target clears
 * all three. Before Save, a blank number is generated. After a successful save the form either
 * enables the row given by pkId (when opened with is_from_data_match) or returns "save" to its
 * parent, and it closes in both cases.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class MappingDataFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final String NUMBER = "number";
	private static final String TARGET_DATA = "target_data";
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> params = formShowParameter.getCustomParams();
		Object mappingRule = params.get("mapping_rule");
		// The rule is preset only when the opener passes mapping_rule; otherwise the current value
		// stays.
		if (mappingRule != null) {
			getModel().setValue("mapping_rule", mappingRule);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		// Only target_data changes copy fields, but the view is refreshed after every property
		// change.
		if (TARGET_DATA.equals(property.getName())) {
			doWhenTargetDataFieldChange(e);
		}
		this.getView().updateView();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Save) {
			//判断number是否为空
			String number = (String)(getModel().getValue(NUMBER));
			// A blank number is replaced by Hash.mur64 of a fresh random UUID's UTF-8 bytes,
			// giving each new row a generated code; a number that is already set is kept.
			if (StringUtil.isEmpty(number)) {
				getModel().setValue(NUMBER, Hash.mur64(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operateKey = eventArgs.getOperateKey();
		FormShowParameter p = this.getView().getFormShowParameter();
		Map<String, Object> params = p.getCustomParams();
		boolean fromDataMatch = D.x(params.get("is_from_data_match"));
		if ("save".equals(operateKey) && fromDataMatch) {

			// Only on success: the row named by the pkId parameter (not this form's own id) is
			// loaded, its enable is set to "1" and it is persisted with SaveServiceHelper.update
			// before the form closes.
			if (eventArgs.getOperationResult().isSuccess()) {
				long id = D.l(params.get("pkId"));
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "isc_mapping_data");
				dynamicObject.set("enable", "1");
				SaveServiceHelper.update(dynamicObject);
				this.getView().close();
			}
		} else if ("save".equals(operateKey)) {
			// A plain save hands "save" back to the parent before closing; a failed save leaves
			// the form open.
			if (eventArgs.getOperationResult().isSuccess()) {
				this.getView().returnDataToParent("save");
				this.getView().close();
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit target_data = this.getView().getControl("target_data");
		target_data.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		if ("target_data".equals(fieldKey)) {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			long ruleId = (Long) this.getModel().getValue("mapping_rule_id");
			// 设置过滤参数
			if (ruleId > 0) {
				DynamicObject converRule = BusinessDataServiceHelper.loadSingle(ruleId, "isc_value_conver_rule");
				showParameter.getListFilterParameter().setFilter(new QFilter("dataschema", "=", converRule.getLong("target_data_schema_id")));
			}
		}
	}

	/**
	 * 描述：目标字段变化时的处理
	 */
	private void doWhenTargetDataFieldChange(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet.length > 0) {
			DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
			// These start as null, so clearing the target also blanks the three copied fields.
			String oid = null;
			String number = null;
			String name = null;
			if (null != newValue) {
				long target_data_id = newValue.getLong("id");
				// The full basic-data record is reloaded to read oid, number and name, which the
				// picked value may not carry.
				DynamicObject targetData = BusinessDataServiceHelper.loadSingle(target_data_id, "isc_basic_data");
				oid = targetData.getString("oid");
				number = targetData.getString("number");
				name = targetData.getString("name");
			}
			getModel().getDataEntity().set("target_id", oid);
			getModel().getDataEntity().set("target_number", number);
			getModel().getDataEntity().set("target_name", name);
		}
	}
}
