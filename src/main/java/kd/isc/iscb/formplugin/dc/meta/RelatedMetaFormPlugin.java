/*
 * List plugin over metadata schemas that finds the schemas referencing a selected one. An optional
 * filter from the caller narrows the list. The donothing operation needs exactly one selected row.
 * It then opens another schema list, limited to the same data source, whose property rows use the
 * selected number as data_schema.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;

public class RelatedMetaFormPlugin extends AbstractListPlugin {

	private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";

	@Override
	public void initialize() {
		super.initialize();
		// Binding the filter container to isc_metadata_schema gives it that bill's filter fields.
		FilterContainer fc = this.getControl("filtercontainerap");
		fc.setBillFormId(ISC_METADATA_SCHEMA);
		fc.setTitle(new LocaleString(ResManager.loadKDString("关联集成对象","RelatedMetaFormPlugin_0","isc-iscb-platform-formplugin")));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The caller's filter is a string parsed by QFilter.of. The listener adds it whenever the
		// list raises its set-filter event, so it holds across later refreshes; the refresh
		// applies it to the rows already bound.
		Object filter = parameter.getCustomParam("filter");
		if (filter != null) {
			QFilter qFilter = QFilter.of(filter.toString());
			BillList billList = ((BillList) getControl("billlistap"));
			FilterParameter fp = new FilterParameter();
			billList.setFilterParameter(fp);
			billList.addSetFilterListener(event -> event.getQFilters().add(qFilter));
			billList.refresh();
			billList.clearSelection();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		if ("donothing".equals(operateKey)) {
			BillList billList = (BillList) getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Exactly one row is required because the lookup uses a single schema's number.
			if (CollectionUtils.isEmpty(selectedRows)) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。","RelatedMetaFormPlugin_1","isc-iscb-platform-formplugin"));
				return;
			}

			if (selectedRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。","RelatedMetaFormPlugin_2","isc-iscb-platform-formplugin"));
				return;
			}

			showRelatedMeta(selectedRows);
		}
	}

	private void showRelatedMeta(ListSelectedRowCollection selectedRows) {
		String number = selectedRows.get(0).getNumber();
		if (D.s(number) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("该集成对象编码为空，无法关联查询。","RelatedMetaFormPlugin_3","isc-iscb-platform-formplugin"));
			return;
		}
		Object pk = selectedRows.get(0).getPrimaryKeyValue();
		// Only the group field is loaded, which is enough to read group_id and keep the search
		// inside the selected schema's data source.
		DynamicObject current = BusinessDataServiceHelper.loadSingleFromCache(pk, ISC_METADATA_SCHEMA, "group");
		Object dataSourceId = current.get("group_id");
		// Matches any schema in that group with at least one property row whose data_schema equals
		// the selected number, that is, schemas that use it as a struct or enum type.
		QFilter qFilter = new QFilter("group", "=", dataSourceId).and(new QFilter("prop_entryentity.data_schema", "=", number));

		FormOpener.openBillList(this, ISC_METADATA_SCHEMA, "isc_related_metadata", ResManager.loadKDString("关联集成对象","RelatedMetaFormPlugin_0","isc-iscb-platform-formplugin"), Collections.singletonList(qFilter));
	}
}
