/*
 * A list plugin for the isc_dataset_schema entity that reacts to toolbar operations after they
 * run. Export, zip export and import are handed to helpers, and two operations open import forms.
 * Publishing parses each selected schema's tree definition from JSON, validates the nodes,
 * publishes through DataSetSchemaPlugin and marks the schema enabled. closedCallBack handles the
 * returns from the import and export forms.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 数据集方案列表
 */
public class DataSetSchemaListPlugin extends AbstractListPlugin {
	final static private String ENTITY_NAME = "isc_dataset_schema";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Most keys are compared case-insensitively, but "importdataset" must match exactly.
		if ("exportdataset".equalsIgnoreCase(operateKey)) {
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			ExportUtil.exportDts(this, pkIds, ENTITY_NAME);
		}
		if ("importdataset".equals(operateKey)) {
			FormOpener.openImportForm(this, getView(), ENTITY_NAME);
		
		}
		if ("exportzip".equalsIgnoreCase(operateKey)) {
			ExportUtil.exportZip(this, args, ENTITY_NAME);
		}
		if ("bar_publish".equalsIgnoreCase(operateKey)) {
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			// Only the ids the operation reports as successful are loaded.
			DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("isc_dataset_schema"));
			for (DynamicObject dObject : dObjects) {
				DynamicObject dataSource = dObject.getDynamicObject("data_source");
				String jsonEditer = D.s(dObject.get("fdefine_json_tag"));
				String fullName = D.s(dObject.get("full_name"));
				// A schema without a definition ends the whole loop, so earlier schemas stay
				// published, later ones are skipped and no success notice appears.
				if(jsonEditer == null) {
					getView().showErrorNotification(ResManager.loadKDString("该数据集方案未进行定义方案，请编辑","DataSetSchemaListPlugin_0","isc-iscb-platform-formplugin"));
					return;
				}
				
				TreeNode rootNode;
				try {
					// A definition that fails to parse shows the reason and stack trace and
					// likewise ends the run for the remaining schemas.
					rootNode = SerializationUtils.fromJsonString(jsonEditer, TreeNode.class);
				} catch (Exception e) {
					FormOpener.showErrorMessage(getView(), String.format(ResManager.loadKDString("数据结构定义解析失败，原因为：%s","DataSetSchemaListPlugin_6","isc-iscb-platform-formplugin"),e.getMessage()),ShowStackTraceUtil.getErrorMsg(e));
					return;
				}
				String metaType = D.s(dObject.get("meta_type"));
				//1.校验是否为非法节点
				if(isIllegal(rootNode)) return ;
				//2.校验通过,发布
				Map<String, String> rootNodeMap = new HashMap<>(2);
				// The publish call gets the root node id and the schema's full name in this
				// two-entry map.
				rootNodeMap.put("rootNodeNum", rootNode.getId());
				rootNodeMap.put("rootNodeFullName", fullName);
				try {
					DataSetSchemaPlugin.publishDataSetSchema(rootNode, dataSource, metaType, fullName, true,rootNodeMap);
					// The schema is saved only when its enable value is not already "2". A publish
					// exception is shown and the loop moves on, so the final success notice still
					// appears after such errors.
					if(!"2".equals(dObject.get("enable"))) {
						dObject.set("enable", "2");
						SaveServiceHelper.save(new DynamicObject[] {dObject});
					}
				} catch (Exception e) {
					FormOpener.showErrorMessage(getView(), e);
				}
			}
			getView().showSuccessNotification(ResManager.loadKDString("发布成功。","DataSetSchemaListPlugin_2","isc-iscb-platform-formplugin"));
		}
		if ("frommetadata".equalsIgnoreCase(operateKey)) {
			Map<String, Object> params = new HashMap<>();
			// The "get_meta" action id links this form to the branch in closedCallBack that
			// reports the import result.
			FormOpener.showForm(this, "isc_import_meta2dataset", null, params, "get_meta");
		}
		if ("fromjson".equalsIgnoreCase(operateKey)) {
			Map<String, Object> params = new HashMap<>();
			params.put("entityName", "isc_dataset_schema");
			FormOpener.showForm(this, "isc_import_json2dataset", null, params, null);
		}
	}

	/**
	 * 校验是否为非法节点
	 */
	private boolean isIllegal(TreeNode rootNode) {
		// checkNonstandardNode returns an offending node or null. A non-null result shows that
		// node's id and returns true, which makes the publish loop stop.
		TreeNode checkErrorNode = DataSetSchemaEditerPlugin.checkNonstandardNode(rootNode);
		if(checkErrorNode != null) {
			getView().showTipNotification(String.format(ResManager.loadKDString("数据集方案定义中节点: %s 未填写名称或数据类型请修改。","DataSetSchemaListPlugin_7","isc-iscb-platform-formplugin"), checkErrorNode.getId()));
			return true;
		}
		return false;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (StringUtils.equals(evt.getActionId(), "importschema")) {
			// After a schema import dialog closes, the list is refreshed so new rows appear.
			getView().invokeOperation("refresh");
		}
		if (StringUtils.equals(evt.getActionId(), "get_meta")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
			// Success is reported only when the returned "importMeta" equals the string "true";
			// the view is updated either way.
			if (params != null && "true".equals(params.get("importMeta"))) {
				getView().showSuccessNotification(ResManager.loadKDString("导入成功。","DataSetSchemaListPlugin_5","isc-iscb-platform-formplugin"));
			}
			getView().updateView();
		}

		if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
			ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
		}
	}
}
