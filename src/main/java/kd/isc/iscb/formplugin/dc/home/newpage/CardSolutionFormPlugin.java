/*
 * Lists solutions in the card's bill list and swaps it for a no-data panel whenever a fetched page
 * is empty. The custom data provider is attached in afterCreateNewData, while the row and button
 * listeners are attached in registerListener. Clicking a row opens that solution in view mode in a
 * new main tab, and the more button opens the full solution list.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.isc.iscb.formplugin.FormUrlUtil;

//首页方案卡片：列表展示方案，无数据时显示空提示，单击行查看方案详情
public class CardSolutionFormPlugin extends AbstractFormPlugin
		implements ListRowClickListener, CreateListDataProviderListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("more_solution", "solution_label");

		BillList list = getControl("billlistap");
		list.addListRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BillList list = getControl("billlistap");
		list.addCreateListDataProviderListener(this);
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
		// The anonymous provider keeps the default query and only inspects its result, so
		// visibility follows the last fetched page. An empty fetch hides the list and shows
		// no_data; any rows reverse that.
		ListDataProvider provider = new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				if (rows.isEmpty()) {
					showNoData();
				} else {
					showList();
				}
				return rows;
			}
		};
		e.setListDataProvider(provider);
	}

	private void showNoData() {
		getView().setVisible(Boolean.FALSE, "billlistap");
		getView().setVisible(Boolean.TRUE, "no_data");
	}

	private void showList() {
		getView().setVisible(Boolean.TRUE, "billlistap");
		getView().setVisible(Boolean.FALSE,"no_data");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		if ("more_solution".equals(key)) {
			// Opens the solution center list itself in a new main tab, also passing appid iscb as
			// a custom parameter.
			ListShowParameter param = new ListShowParameter();
			param.setBillFormId("isc_solution_center");
			param.setAppId("iscb");
			param.setCustomParam("appid", "iscb");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(param);
		} else if ("solution_label".equals(key)) {
			getView().openUrl(FormUrlUtil.getUrlForOpen("CardResourceFormPlugin_1"));
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRow row = evt.getCurrentListSelectedRow();

		BillShowParameter param = new BillShowParameter();
		param.setAppId("iscb");
		param.setFormId("isc_solution_center");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The clicked row's primary key selects the bill, and VIEW status opens it for viewing
		// rather than editing.
		param.setPkId(row.getPrimaryKeyValue());
		param.setStatus(OperationStatus.VIEW);
		getView().showForm(param);
	}
}
