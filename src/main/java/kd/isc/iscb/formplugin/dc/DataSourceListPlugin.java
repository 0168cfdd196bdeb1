/*
 * Customises the data-source list. A click on the number hyperlink opens the record in an edit
 * form instead of the default page, and row clicks do nothing. A new record opened with a
 * source_app parameter goes to an add form that carries the list's custom params. Deleting preset
 * records is blocked, and a successful topology operation opens the selected record's topology
 * view in a tab. The list filter applies the same custom params through ResourceIsolateUtil.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.common.topology.TopologyFormUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 数据源列表插件
 */
public class DataSourceListPlugin extends AbstractListPlugin {
	private static final String ISC_DATA_SOURCE = "isc_data_source";
	private static final String PRESET = "preset";

	@Override
	// 行点击不做处理
	public void listRowClick(ListRowClickEvent evt) {
	}

	@Override
	//编码超链接打开表单
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Only the number column is handled. The default open is cancelled and the current row's
		// primary key is opened through FormOpener, and any exception text is shown as a message.
		if (!"number".equals(args.getFieldName())) {
			return;
		}
		args.setCancel(true);//不打开新的页面

		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		ListSelectedRow current = billList.getCurrentSelectedRowInfo();
		Object selectedId = current.getPrimaryKeyValue();
		try {
			FormOpener.showEdit(this, ISC_DATA_SOURCE, selectedId);
		} catch (Exception e) {
			this.getView().showMessage(D.s(e));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The operation source is cast to AbstractOperate to read its key and entity id.
		AbstractOperate oper = (AbstractOperate) args.getSource();
		String operateKey = oper.getOperateKey();
		String entityName = oper.getEntityId();
		if ("delete".equals(operateKey)) {
			this.delete(args, entityName);
		} else if ("new".equals(operateKey)) {
			// With a source_app parameter, the platform's own new is cancelled and replaced by an
			// add form that receives all of the list's custom params.
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			String source_app = D.s(customParams.get("source_app"));
			if (source_app != null) {//带参数打开新增页面并取消原操作
				FormOpener.showAddNew(this, ISC_DATA_SOURCE, customParams);
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		try {
			// A null or failed result stops here, and an error while opening the topology view is
			// shown as a message instead of being thrown.
			if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
				return;
			}
			String operationKey = evt.getOperateKey();
			if ("topology".equals(operationKey)) {
				this.showTopologyView(evt);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		ResourceIsolateUtil.setListFilter(e, customParams);
	}

	private void showTopologyView(AfterDoOperationEventArgs args) {
		long id = D.l(FormOpener.getSelectedId(this, args));
		// An id of zero or below opens nothing.
		if (id > 0) {
			Map<String, Object> params = new HashMap<>(2);
			params.put("type", ISC_DATA_SOURCE);
			params.put("id", id);
			// The tab title comes from TopologyFormUtil given "isc_data_source,<id>", and the view
			// receives the same type and id as params.
			FormOpener.showTabForm(this, "isc_topology_view", TopologyFormUtil.getName(ISC_DATA_SOURCE + "," + id),
					params, "");
		}
	}

	private void delete(BeforeDoOperationEventArgs args, String entityName) {
		// Only the data-source entity is checked. If any selected row is preset, the whole delete
		// is cancelled; for example, deleting three rows of which one is preset deletes none.
		if (ISC_DATA_SOURCE.equals(entityName)) {
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			Object[] pks = listSelectedData.getPrimaryKeyValues();
			QFilter filter = new QFilter("id", "in", pks);
			filter = filter.and(new QFilter(PRESET, "=", "1"));
			if (QueryServiceHelper.exists(entityName, new QFilter[] { filter })) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("预置数据源不允许删除。", "DataSourceListPlugin_0", "isc-iscb-platform-formplugin"));
				args.setCancel(true);
			}
		}
	}
}
