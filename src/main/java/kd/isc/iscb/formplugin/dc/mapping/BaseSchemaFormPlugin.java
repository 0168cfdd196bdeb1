/*
 * Maintains a reference-data model that is bound to one data schema ("isc_metadata_schema"). When
 * the user picks a schema, propertyChanged fills in the data source, name and number from the
 * schema and its group. initNumberNameField then shows or hides the five mapping combos and fills
 * them with the schema's property names, and afterBindData repeats this set-up when an existing
 * record is shown. On Save, beforeDoOperation rejects a second model for the same schema and, for
 * schemas that are not ENUM, requires the number and name mapping fields. Custom operations start
 * or reopen this record's sync job, or open the synced-data and log lists filtered by this
 * record's id.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.CssSetter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.platform.core.syndata.SynDataUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 描述：基础资料模型表单插件
 */
public class BaseSchemaFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Keys of the combo fields that map schema properties onto synced data; the three cus fields
	 * get the same option list as the number and name fields.
	 */
	private static final String NAME_FIELD = "name_field";
	private static final String NUMBER_FIELD = "number_field";
	private static final String CUS_FIELD_3 = "cus_field3";
	private static final String CUS_FIELD_2 = "cus_field2";
	private static final String CUS_FIELD_1 = "cus_field1";
	private static final String NUMBER = "number";
	private static final String DATA_SCHEMA = "data_schema";


	/**
	 * 描述：保存前判断，每个集成对象之后可以建一条基础资料模型
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Save) {
			//获取数据方案id
			long data_schema_id = D.l(this.getModel().getValue("data_schema_id"));
			// Finds any base schema already bound to the same data schema id, loading only id,
			// number and name.
			QFilter qFilter = new QFilter(DATA_SCHEMA, "=", data_schema_id);
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("isc_base_schema", "id,number,name", new QFilter[] { qFilter });
			//obj.getString(NUMBER)为数据库中的编码
			if (null != obj && !obj.get("id").equals(this.getModel().getValue("id"))) {
				getView().showErrorNotification(String.format(ResManager.loadKDString("该集成对象已存在基础资料模型[%s]", "BaseSchemaFormPlugin_3", "isc-iscb-platform-formplugin"), obj.getString(NUMBER)));
				args.setCancel(true);

			}
			//点击保存时，判断映射字段是否录入
			DynamicObject metaSchema = BusinessDataServiceHelper.loadSingle(data_schema_id, "isc_metadata_schema", "id,type");
			// The mapping fields are required only when the schema is missing or its type is not
			// ENUM; for ENUM schemas initNumberNameField hides these fields, so they could not be
			// filled in.
			if (metaSchema == null || !"ENUM".equals(metaSchema.getString("type"))) {
				// A field counts as not filled in when D.s of its value is null.
				if (D.s(this.getModel().getValue(NUMBER_FIELD)) == null || D.s(this.getModel().getValue(NAME_FIELD)) == null) {
					getView().showTipNotification(ResManager.loadKDString("保存失败，当前参照数据方案的编码字段或名称字段未填写。", "BaseSchemaFormPlugin_5", "isc-iscb-platform-formplugin"));
					args.setCancel(true);

				}
			}
		}
	}

	/**
	 * 描述：绑定数据后执行
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		long dataSchemaId = (Long) getModel().getValue("data_schema_id");
		// A positive id means a schema is already chosen, so the combos are rebuilt from it;
		// without this, a reopened record would show empty option lists.
		if (dataSchemaId > 0) {
			DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");
			initNumberNameField(dataSchema);
		}
		// When the opener passes a SCHEMA_NOT_EDITABLE custom param that D.x treats as true, the
		// schema picker is locked.
		if (D.x(getView().getFormShowParameter().getCustomParam("SCHEMA_NOT_EDITABLE"))) {
			getView().setEnable(false, new String[] { DATA_SCHEMA });
		}
	}

	/**
	 * 描述：前端单据操作
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("sync_data".equals(args.getOperateKey())) {//同步参照数据
			syncdata();
		} else if ("view_data".equals(args.getOperateKey())) {//查看参照数据
			FormOpener.showList(this, "isc_basic_data", "baseschema", getModel().getValue("id"));
		} else if ("view_log".equals(args.getOperateKey())) {//查看日志
			FormOpener.showList(this, "isc_sync_data_log", "base_schema", getModel().getValue("id"));
		}

	}

	/**
	 * 描述：执行同步操作
	 */
	private void syncdata() {
		long baseSchemaId = (Long) getModel().getValue("id");
		String number = (String) getModel().getValue("number");
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(baseSchemaId);
		//job存在的情况
		if (!jobs.isEmpty()) {
			FormOpener.reopenJob(this, jobs.get(0).getId(), String.format(ResManager.loadKDString("参照数据方案：%s", "BaseSchemaFormPlugin_4", "isc-iscb-platform-formplugin"), number), null);
			return;
		}
		// Id 0 means the record has not been saved yet, and the sync job needs a persisted owner
		// id.
		if (baseSchemaId == 0) {
			getView().showMessage(ResManager.loadKDString("请先保存当前记录再操作同步任务。", "BaseSchemaFormPlugin_2", "isc-iscb-platform-formplugin"));
			return;
		}
		Job job = SynDataUtil.createSynJob(baseSchemaId, number);
		FormOpener.startJob(this, job, null);
	}

	/**
	 * 描述：选择数据方案时，出发事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		if (DATA_SCHEMA.equals(property.getName())) {
			doWhenSchemaFieldChange(e);
		}
		// The view is refreshed after every property change, not only after schema changes.
		getView().updateView();
	}

	/**
	 * 描述：数据方案中参照数据的变更
	 * @param e
	 */
	private void doWhenSchemaFieldChange(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is used.
		if (changeSet.length > 0) {
			DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
			// 数据方案被清空时不做处理
			if (newValue == null) {
				return;
			}

			// The full schema is reloaded because the picked value may not carry its group, type
			// or property rows.
			long schema_id = (Long) newValue.get("id");
			DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("isc_metadata_schema");
			DynamicObject schema = BusinessDataServiceHelper.loadSingle(schema_id, entityType);
			DynamicObject group = schema.getDynamicObject("group");
			getModel().getDataEntity().set("data_source", group);
			// 名称为数据方案的"分组名称-元数据名称"
			String title = group.getString("name") + "-" + schema.getString("name");

			getModel().getDataEntity().set("name", title);
			getModel().getDataEntity().set(NUMBER, schema.get(NUMBER));

			initNumberNameField(schema);
		}
	}

	/**
	 * ENUM schemas hide all five mapping combos; any other type shows them and refills their
	 * options from the schema's property rows.
	 */
	private void initNumberNameField(DynamicObject schema) {
		String type = schema.getString("type");
		if ("ENUM".equals(type)) {
			getView().setVisible(false, new String[] { NUMBER_FIELD, NAME_FIELD, CUS_FIELD_1, CUS_FIELD_2, CUS_FIELD_3 });
		} else {
			getView().setVisible(true, new String[] { NUMBER_FIELD, NAME_FIELD, CUS_FIELD_1, CUS_FIELD_2, CUS_FIELD_3 });
			initComboValue(schema);
		}
	}

	private void initComboValue(DynamicObject schema) {
		ComboEdit number_field=this.getView().getControl("number_field");
		ComboEdit name_field=this.getView().getControl("name_field");
		ComboEdit cus_field1=this.getView().getControl("cus_field1");
		ComboEdit cus_field2=this.getView().getControl("cus_field2");
		ComboEdit cus_field3=this.getView().getControl("cus_field3");
		// 设置combo的值
		List<ComboItem> comboItems = getComboItems(schema);
		// Controls missing from the form layout are skipped, so each combo is filled only if it
		// exists.
		if(number_field!=null){
			number_field.setComboItems(comboItems);	
		}
		if(name_field!=null){
			name_field.setComboItems(comboItems);	
		}
		if(cus_field1!=null){
			cus_field1.setComboItems(comboItems);	
		}
		if(cus_field2!=null){
			cus_field2.setComboItems(comboItems);	
		}
		if(cus_field3!=null){
			cus_field3.setComboItems(comboItems);	
		}
		// Defaults are chosen only for a new record whose number and name fields are both empty,
		// so a value the user picked or one already saved is never overwritten.
		if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			Object numberField = getModel().getValue(NUMBER_FIELD);
	        Object nameField = getModel().getValue(NAME_FIELD);
	        if (ObjectUtils.isEmpty(numberField) && ObjectUtils.isEmpty(nameField)) {
	        	int count = 0;
	        	// Properties are walked in schema order: a value recognised by
	        	// MapDataUtil.existNumber becomes the number field, otherwise one recognised by
	        	// existName becomes the name field. count tracks assignments rather than distinct
	        	// fields, so two number matches also end the loop. For example, with [id, code,
	        	// title], where code passes existNumber and title passes existName, both fields
	        	// are set and the loop stops at title.
	        	for (ComboItem comboItem : comboItems) {
	                if (MapDataUtil.existNumber(comboItem.getValue())) {
	                    if (number_field != null) {
	                        getModel().setValue(NUMBER_FIELD, comboItem.getValue());
	                        count++;
	                    }
	                } else if (MapDataUtil.existName(comboItem.getValue())) {
	                    if (name_field != null) {
	                        getModel().setValue(NAME_FIELD, comboItem.getValue());
	                        count++;
	                    }
	                }
	                if (count==2) {
	                    break;
	                }
	            }
	        }
		}
}

	private List<ComboItem> getComboItems(DynamicObject schema) {
		// Each property row's prop_name serves as both the value and the caption; order follows
		// prop_entryentity and duplicate names are kept.
		List<ComboItem> items = new ArrayList<>();
		//获取schema的字段
		DynamicObjectCollection prop_entryentity = (DynamicObjectCollection) schema.get("prop_entryentity");
		//设置combo
		for (DynamicObject dynamicObject : prop_entryentity) {
			ComboItem comboItem = new ComboItem();
			comboItem.setValue(dynamicObject.getString("prop_name"));
			comboItem.setCaption(new LocaleString(dynamicObject.getString("prop_name")));
			items.add(comboItem);
	    }
		return items;
	}

	/**
	 * 描述：元数据F7的选择事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String field=evt.getProperty().getName();
		// The key is compared case-insensitively; only the data-schema picker gets the adjusted
		// window size.
		if (field.equalsIgnoreCase(DATA_SCHEMA)) {
			CssSetter.setF7WindowSize(evt);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Attaching the listener here is what makes beforeF7Select fire for the data_schema
		// picker.
		BasedataEdit dataSchema= this.getView().getControl(DATA_SCHEMA);
		dataSchema.addBeforeF7SelectListener(this);
	}
}
