/*
 * List plugin for resource history records (entity isc_res_history) that handles two list
 * operations: comparing two selected versions and restoring one. For comparison, afterDoOperation
 * loads both selected records, requires the same resid and res_type, orders them so the lower
 * version is A, and showDiff parses the stored JSON snapshots and opens the isc_diff_comp form.
 * Restore runs in two phases: beforeDoOperation checks the selection, cancels the operation and
 * shows a Yes/No confirm carrying the selected id; confirmCallBack then skips a record that is
 * already the newest existing version and otherwise calls restoreHistory. The restore button is
 * hidden when the hidden_restore custom parameter is set.
 */
package kd.isc.iscb.formplugin.trace;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.common.RecycleResourceListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class ResourceHistoryListPlugin extends AbstractListPlugin implements Const {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			String operateKey = args.getOperateKey();
			if ("diff_comp".equals(operateKey)) {
				// When no pair is returned the comparison is skipped without any message.
				Pair<Object, Object> twins = FormOpener.getSelectedTwins(this, args);
				if (twins != null) {
					DynamicObject ra = load(twins.getA());
					DynamicObject rb = load(twins.getB());
					// Versions can only be compared within one resource, so both resid and
					// res_type must match; the thrown message is shown by the catch below rather
					// than reaching the framework.
					if (!ra.get("resid").equals(rb.get("resid")) || !ra.get("res_type").equals(rb.get("res_type"))) {
						throw new IscBizException(
								ResManager.loadKDString("所选资源不属于同一个单据。", "ResourceHistoryListPlugin_0",
										"isc-iscb-platform-formplugin"));
					}
					// 保证顺序
					if (D.i(ra.get("version")) > D.i(rb.get("version"))) {
						// Swap so A is the older version, e.g. selected versions 5 and 3 become
						// A=3 and B=5.
						DynamicObject tmp = ra;
						ra = rb;
						rb = tmp;
					}
					showDiff(this, ra, rb);
				}
			} else if ("restore".equals(operateKey)) {
				// 还原
				restoreHistory(D.l(FormOpener.getSelectedId(this, args)));
			}
		} catch (Exception e) {
			// Any failure in either operation, including the mismatch above, ends in an error
			// dialog.
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/**
	 * Looks up the row's type and stored content and passes both to
	 * RecycleResourceListPlugin.restore; a pkid of 0 is treated as no selection and ignored.
	 */
	private void restoreHistory(long pkid) {
		if (pkid == 0L) {
			return;
		}
		DynamicObject obj = QueryServiceHelper.queryOne("isc_res_history", "res_type,res_content_tag",
				new QFilter[] { new QFilter("id", "=", pkid) });
		String resType = obj.getString("res_type");
		RecycleResourceListPlugin.restore(resType, obj.getString("res_content_tag"));
	}

	private static void showDiff(AbstractFormPlugin form, DynamicObject ra, DynamicObject rb) {
		// Both snapshots are JSON text in res_content_tag and are parsed into maps so the diff
		// form can compare them field by field.
		Map<String, Object> a = (Map<String, Object>) Json.toObject(ra.getString("res_content_tag"));
		Map<String, Object> b = (Map<String, Object>) Json.toObject(rb.getString("res_content_tag"));
		// json转换json进行比较
		Object raDefJsonTag = a.get("define_json_tag");
		// define_json_tag holds JSON nested as a string; it is parsed in both maps so inner fields
		// are compared instead of one long string, and B is parsed whenever A has the key.
		if (raDefJsonTag != null) {
			a.put("define_json_tag", Json.toObject(D.s(raDefJsonTag)));
			b.put("define_json_tag", Json.toObject(D.s(b.get("define_json_tag"))));
		}
		// 解析details_tag中的内容
		if ("iscx_resource".equals(ra.get("res_type"))) {
			Object detailsTag = a.get("details_tag");
			if (detailsTag != null) {
				a.put("details_tag", Json.toObject(D.s(detailsTag)));
				b.put("details_tag", Json.toObject(D.s(b.get("details_tag"))));
			}
		}
		// When the snapshots came from different operations, keys found on only one side are
		// dropped from both, e.g. A {name, x} and B {name, y} both become {name}.
		if (!Objects.equals(ra.get("operate_key"), rb.get("operate_key"))) {
			removeKeys(a, b);
			removeKeys(b, a);
		}
		Map<String, Object> params = new HashMap<>();
		params.put("A", a);
		params.put("B", b);
		params.put("entity", ra.get("res_type"));
		FormOpener.showForm(form, "isc_diff_comp",
				String.format(ResManager.loadKDString("数据差异对比%s", "ResourceHistoryListPlugin_4",
						"isc-iscb-platform-formplugin", new Object[0]),showName(a)), params, null);
	}

	/**
	 * Builds the title suffix from the snapshot's name: a plain value becomes "_" plus its text, a
	 * multilingual map becomes "_" plus the value MultiLangUtil picks, and a missing name or a
	 * null multilingual value gives an empty string.
	 */
	private static String showName(Map<String, Object> mb) {
		Object name = mb.get("name");
		String zh_cn = "";
		if (name != null) {
			if (!(name instanceof Map)) {
				return "_" + D.s(name);
			}
			zh_cn = MultiLangUtil.getMultiLangValue(name);
            if (zh_cn != null) {
                return "_" + zh_cn;
            }
		}
		return zh_cn;
	}

	/**
	 * Removes from a, through the iterator, each entry whose key b lacks; calling it in both
	 * directions leaves the two maps with the same key set.
	 */
	private static void removeKeys(Map<String, Object> a, Map<String, Object> b) {
		Iterator<Map.Entry<String, Object>> it = a.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> e = it.next();
			if (!b.containsKey(e.getKey())) {
				it.remove();
			}
		}
	}

	private DynamicObject load(Object id) {
		return BusinessDataServiceHelper.loadSingle(id, "isc_res_history");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// 接受还原
		if ("continue_restore".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
			// The custom value is the selected primary key that beforeDoOperation passed as text
			// to showConfirm.
			Object id = evt.getCustomVaule();
			// Restoring is refused when this row is the newest history entry and the live resource
			// still exists.
			if (this.isLatestVersion(id)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("已是当前版本。", "ResourceHistoryListPlugin_3",
								"isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			this.restoreHistory(D.l(id));
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("还原成功。", "ResourceHistoryListPlugin_7",
							"isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	//还原前校验：连接配置不支持还原；当前环境存在的ID相同的资源将会被覆盖，是否继续？
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();

		if ("restore".equals(operationKey)) {
			// 只能选择一行
			if (args.getListSelectedData().size() != 1) {
				// Restore works on exactly one record; zero or several selected rows cancel the
				// operation.
				args.setCancel(true);
				this.getView()
						.showTipNotification(ResManager.loadKDString("只能选择一行。", "ResourceHistoryListPlugin_2",
								"isc-iscb-platform-formplugin", new Object[0]));
				return;
			}

			DynamicObject obj = QueryServiceHelper.queryOne("isc_res_history", "res_type,res_content_tag",
					new QFilter[] { new QFilter("id", "=", args.getListSelectedData().get(0).getPrimaryKeyValue()) });
			//连接配置不支持还原
			if (obj != null && "isc_database_link".equals(obj.getString("res_type"))) {
				// Database link configurations cannot be restored from history.
				args.setCancel(true);
				this.getView()
						.showTipNotification(ResManager.loadKDString("连接配置不支持还原。", "ResourceHistoryListPlugin_5",
								"isc-iscb-platform-formplugin", new Object[0]));
				return;
			}

			// The operation is cancelled here as well; the restore itself runs only in
			// confirmCallBack after the user answers Yes.
			args.setCancel(true);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_restore", this);
			this.getView()
					.showConfirm(ResManager.loadKDString("当前环境存在的ID相同的资源将会被覆盖，是否继续？",
									"ResourceHistoryListPlugin_6", "isc-iscb-platform-formplugin",
									new Object[0]), null, MessageBoxOptions.YesNo,
							ConfirmTypes.Default, confirmCallBacks, null,
							D.s(args.getListSelectedData().get(0).getPrimaryKeyValue()));
		}
	}

	/**
	 * Takes the newest history row for the same resid by created_time descending, limit 1, and
	 * returns true only when its version equals this row's and a record with that resid exists in
	 * the res_type entity; e.g. with versions 1 to 4 and 4 newest, selecting 4 of an existing
	 * resource gives true and selecting 2 gives false.
	 */
	private boolean isLatestVersion(Object id) {
		QFilter filter = new QFilter("id", "=", D.l(id));
		DynamicObject obj = QueryServiceHelper.queryOne("isc_res_history",
				"resid,res_type,version", filter.toArray());
		DynamicObjectCollection objs = QueryServiceHelper.query("isc_res_history", "version",
				new QFilter[] { new QFilter("resid", "=", obj.get("resid")) }, "created_time desc", 1);
		return QueryServiceHelper.exists(obj.getString("res_type"), obj.get("resid"))
				&& objs.get(0).getInt("version") == obj.getInt("version");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		// hidden_restore comes from the show parameters of the opening form, so a caller can open
		// this list without the restore button.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(D.x(customParams.get("hidden_restore"))){
			this.getView().setVisible(false, new String[]{"restore"});
		}
	}

}
