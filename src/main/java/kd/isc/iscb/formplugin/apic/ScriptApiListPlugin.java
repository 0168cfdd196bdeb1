/*
 * Guards and extends the list of script APIs stored as isc_apic_script. Before a save, enable,
 * disable or delete, it cancels the whole operation when any selected row is preset data. After an
 * operation, it sets the record_log flag on the rows that succeeded, or opens a WSDL import form
 * by file or by URL. Batch category changes are passed to the parent only when none of the
 * succeeded rows is preset.
 */
package kd.isc.iscb.formplugin.apic;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;

public class ScriptApiListPlugin extends AbstractApiListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 先执行父类方法
		super.beforeDoOperation(args);

		Object source = args.getSource();
		// Only operations whose source is an AbstractOperate are checked, and the parent's checks
		// have already run by this point.
		if (source instanceof AbstractOperate) {
			AbstractOperate o = (AbstractOperate) source;
			String operateKey = o.getOperateKey();
			if ("save".equals(operateKey) // 新增/修改
					|| "enable".equals(operateKey) // 启用
					|| "disable".equals(operateKey) // 禁用
					|| "delete".equals(operateKey) // 删除
			) { // 判断API是否是预置的
				checkPreset(args);
			}
		}
	}

	/** 判断API脚本是否是预置数据 */
	private void checkPreset(BeforeDoOperationEventArgs args) {
		// 获取选中的数据
		ListSelectedRowCollection data = args.getListSelectedData();
		// The query covers every selected key, so a single preset row among several selected rows
		// cancels the operation for all of them.
		Object[] primaryKeyValues = data.getPrimaryKeyValues();
		// 查询是否选中的含有预置的API脚本数据
		boolean exists = QueryServiceHelper.exists("isc_apic_script",
				new QFilter[] { new QFilter("id", "in", primaryKeyValues).and("preset", "=", "1") });
		if (exists) {
			getView().showTipNotification(
					ResManager.loadKDString("预置数据，不允许启用/禁用/删除操作。", "ScriptApiListPlugin_0", "isc-iscb-platform-formplugin"));
			// The tip is shown and the cancel is set in the same branch, so the user always sees
			// why nothing happened.
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// 先执行父类方法
		super.afterDoOperation(evt);

		String operateKey = evt.getOperateKey();
		// The logging keys are compared case-sensitively, while the two WSDL import keys are
		// compared ignoring case.
		if ("turn_on_logging".equals(operateKey)) { // 开启记录日志
			turnLoggingOnOrOff(evt, ApiRecordLog.TURN_ON);
		} else if ("turn_off_logging".equals(operateKey)) { // 关闭记录日志
			turnLoggingOnOrOff(evt, ApiRecordLog.TURN_OFF);
		} else if ("import_by_wsdl_file".equalsIgnoreCase(operateKey)) { // 通过wsdl文件导入
			FormOpener.showForm(this, "isc_import_wsdl", null, new HashMap<String, Object>(), null);
		} else if ("import_by_wsdl_url".equalsIgnoreCase(operateKey)) { // 通过wsdl 链接导入
			FormOpener.showForm(this, "isc_import_wsdl_url", null, new HashMap<String, Object>(), "receive_wsdl_data");
		}
	}

	private void turnLoggingOnOrOff(AfterDoOperationEventArgs evt, ApiRecordLog record) {
		// Only rows whose operation succeeded are considered, so failed rows keep their current
		// flag.
		List<Object> ids = evt.getOperationResult().getSuccessPkIds();
		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("isc_apic_script");
		// 根据传入的ids和日志标记条件查询相应的数据行
		QFilter filter = new QFilter("id", "in", ids).and("record_log", "!=", record.getCode());
		Map<Object, DynamicObject> scriptMap = BusinessDataServiceHelper.loadFromCache(entityType, new QFilter[] { filter });
		// When every row already has the target value, the method returns before saving and shows
		// no success message.
		if(scriptMap.size() < 1) {
			return;
		}
		
		// 遍历设置，并保存
		Collection<DynamicObject> scripts = scriptMap.values();
		for (DynamicObject script : scripts) {
			script.set("record_log", record.getCode());
			script.set("modifier", RequestContext.get().getCurrUserId());
			script.set("modifytime", new Timestamp(System.currentTimeMillis()));
		}
		// All changed rows are written in one update call after the loop has stamped each of them.
		SaveServiceHelper.update(scripts.toArray(new DynamicObject[0]));
		// 提示用户
		getView().showSuccessNotification(String.format(
				ResManager.loadKDString("记录API调用日志开关：已%s。", "ScriptApiListPlugin_3", "isc-iscb-platform-formplugin"), 
				record.getName()));
	}

	/** 判断是否含有预置数据 */
	@Override
	public void modifyCategory(AfterDoOperationEventArgs evt) {
		// 判断是否含有预置数据，如果有，提示用户不允许进行批量修改分类操作
		List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
		// The check uses the ids that succeeded. If any of them is preset, the parent's category
		// change is skipped for the whole batch, not just for the preset rows.
		QFilter filter = new QFilter("id", "in", successPkIds).and("preset", "=", "1");
		boolean exists = QueryServiceHelper.exists("isc_apic_script", new QFilter[] { filter });
		if (exists) {
			getView().showTipNotification(
					ResManager.loadKDString("所选数据中包含预置数据，不允许批量修改分类操作。", "ScriptApiListPlugin_2", "isc-iscb-platform-formplugin"));
		} else {
			super.modifyCategory(evt);
		}
	}

}
