/*
 * Backs the list page of database link configurations: it turns row clicks, hyperlinks and toolbar
 * operations into checks on the selected link and opens the matching form. Hyperlinks on number,
 * logo or name open the link's form in edit or view mode, based on the permit text of its
 * connection type. afterDoOperation sends each operation key to a handler that validates the
 * selected link and opens a form; beforeDoOperation can veto deletes. listRowClick shows or hides
 * toolbar buttons by the row's database_type. A nested data provider fills in missing
 * connection-type references, writes them back with a batch SQL update, and adds a logo URL column
 * before rows are displayed.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3CloudWebApiFactory;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class DatabaseLinkListPlugin extends AbstractListPlugin {

	private static final String DATABASE_TYPE = "database_type";
	private static final String LICENSE_SN = "license_sn";
	/**
	 * Marker property: MyListDataProvider changes rows only when their entity type declares this
	 * field.
	 */
	private static final String LICENSE_INFO = "license_info";

	private static final String NUMBER = "number";
	private static final String LOGO = "logo";
	private static final String NAME = "name";

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String field = args.getFieldName();
		if (NUMBER.equals(field) || LOGO.equals(field) || NAME.equals(field)) {
			// Cancelling stops the platform's default hyperlink handling, so only the form chosen
			// below by DatabaseType.getForm(type) opens.
			args.setCancel(true);
			BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
			ListSelectedRow current = billList.getCurrentSelectedRowInfo();
			Object selectedId = current.getPrimaryKeyValue();
			// getCnType runs outside the try below, so its KDBizException for a missing connection
			// type is not caught by this method's message handler.
			DynamicObject cnType = getCnType(selectedId);
			String type = D.s(cnType.get(NUMBER));
			String permit = D.s(cnType.getString("permit"));
			try {
				// The link opens in edit mode only when the permit text contains the substring
				// "UPDATE" (for example "VIEW,UPDATE"). A null permit or any other text opens it
				// read-only through showView.
				if (permit == null) {
					showView(this, DatabaseType.getForm(type), selectedId, false);
				} else if (permit.contains("UPDATE")) {
					FormOpener.showEdit(this, DatabaseType.getForm(type), selectedId);
				} else {
					showView(this, DatabaseType.getForm(type), selectedId, false);
				}
			} catch (Exception e) {
				// Any failure while resolving or opening the form is shown to the user as a
				// message rather than thrown.
				this.getView().showMessage(D.s(e));
			}
		}
	}

	/**
	 * Resolves the connection type in two steps: it loads the link with only dum_link and
	 * database_type, then reloads the referenced type by id to read permit and number. It throws
	 * KDBizException when the link has no dum_link, or when no connection type has that id.
	 */
	private DynamicObject getCnType(Object selectedId) {
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(selectedId, "isc_database_link",	"dum_link,database_type");
		DynamicObject dumLink = cfg.getDynamicObject("dum_link");
		if (null == dumLink) {
			throw new KDBizException(ResManager.loadKDString("打开失败，当前连接配置的连接类型在系统中不存在。",
					"DatabaseLinkListPlugin_50", "isc-iscb-platform-formplugin", new Object[0]));
		}
		String id = D.s(dumLink.getPkValue());
		DynamicObject cnType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "permit,number",
				new QFilter[] { new QFilter("id", "=", id) });
		if (null == cnType) {
			throw new KDBizException(String.format(ResManager.loadKDString("连接配置对应的id为：%s的连接类型不存在。",
					"DatabaseLinkListPlugin_28", "isc-iscb-platform-formplugin", new Object[0]), id));
		}
		return cnType;
	}

	/**
	 * Opens the given entity as a modal bill in VIEW status. It always sends update=false, and
	 * passes disable_view_trace to the opened form as a custom parameter.
	 */
	public static void showView(AbstractFormPlugin form, String entity, Object id, boolean disable_view_trace) {
		BillShowParameter param = new BillShowParameter();
		param.setFormId(entity);
		param.setPkId(id);
		param.getOpenStyle().setShowType(ShowType.Modal);

		param.setStatus(OperationStatus.VIEW);
		param.setCustomParam("disable_view_trace", disable_view_trace);
		param.setCustomParam("update", false);
		form.getView().showForm(param);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Each branch matches exactly one operation key, and unknown keys do nothing. Any
		// exception from a handler, including the IscBizException thrown by the validate methods,
		// is caught below and shown by FormOpener.showErrorMessage.
		try {
			String operateKey = args.getOperateKey();
			if ("test".equals(operateKey)) {
				test(args);
			} else if ("deploy".equals(operateKey)) {
				deploy(args);
			} else if ("undeploy".equals(operateKey)) {
				undeploy(args);
			} else if ("view_permit".equals(operateKey)) {
				showPermit(args);
			} else if ("push_permit".equals(operateKey)) {
				pushPermit(args);
			} else if ("init_env".equals(operateKey)) {
				initEnvironment(args);
			} else if ("show_evt_que".equals(operateKey)) {
				showEventQueue(args);
			} else if ("evt_bind".equals(operateKey)) {
				showEventBinding(args);
			} else if ("delete".equals(operateKey)) {
				// The delete itself runs by the time this point is reached; the permit veto
				// happens earlier, in beforeDoOperation. Here only the license cache is refreshed.
				IscLicenseUtil.refreshCache();
			} else if ("network_test".equals(operateKey)) {
				networkTest(args);
			} else if ("cur_account_info".equals(operateKey)) {
				showContextInfo();
			} else if ("notice_config".equals(operateKey)) {
				showNoticeForm(args);
			} else if ("notice_manage".equals(operateKey)) {
				// Filter on id > 0 so the list shows every notification row rather than a subset.
				QFilter filter = new QFilter("id", ">", "0");
				FormOpener.showList(this, "isc_link_notification", filter);
			} else if ("show_udf_event_list".equals(operateKey)) {
				QFilter filter = new QFilter("id", ">", 0);
				FormOpener.showList(this, "isc_user_defined_event", filter);
			} else if ("addnew".equals(operateKey)) {
				Map<String, Object> customParams = new HashMap<>(3);
				// 接受外部的参数
				FormOpener.buildOpenFormParam(getView(), customParams, "source_app", "autoCreateIscxConnector", "autoCreateDataSource");
				FormOpener.showForm(this, "isc_database_link_chose", customParams);
			} else if ("guideadd".equals(operateKey)) {
				showGuideForm();
			} else if ("check_deploy_info".equals(operateKey)) {
				showDeployInfo(args);
			} else if ("get_sp_time".equals(operateKey)) {
				getConnectorInfo(args);
			} else if ("callback_test".equals(operateKey)) {
				DatabaseLinkUtil.callbackTest(this, args);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/**
	 * 查看sp包相关信息
	 */
	private void getConnectorInfo(AfterDoOperationEventArgs args) {
		// A null selection exits silently; FormOpener.getSelectedId yields null when nothing
		// applicable is selected.
		Object id = FormOpener.getSelectedId(this, args);
		if (id == null) {
			return;
		}
		DynamicObject dblink = ConnectionConfig.getConfig(D.l(id));
		String type = dblink.getString(DATABASE_TYPE);
		// Only links whose database_type is "eas" have build information, taken from
		// Util.getConnectorInfo; any other type gets an error notification naming that type.
		if ("eas".equals(type)) {
			Map<String, Object> params = new HashMap<>();
			params.put("content", Util.getConnectorInfo(dblink));
			FormOpener.showForm(this, "isc_text_content_dialog",
					ResManager.loadKDString("sp包构建信息", "DatabaseLinkFormPlugin_39", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		} else {
			getView().showErrorNotification(
					String.format(ResManager.loadKDString("连接类型：%1$s，不支持查看sp包构建时间。", "DatabaseLinkFormPlugin_38", "isc-iscb-platform-formplugin", new Object[0]), type));
		}
	}

	/**
	 * 显示连接器向导
	 */
	private void showGuideForm() {
		// Exactly one selected row pre-fills the wizard; no selection opens a blank wizard; more
		// than one row only shows a message.
		ListSelectedRowCollection successPkIds = this.getSelectedRows();
		Map<String, Object> params = new HashMap<>(3);
		if (successPkIds.size() == 1) {
			// 当选择一行时，将连接配置id和连接类型编码放入params中，便于向导窗口的初始化同步数据
			DynamicObject cnType = getCnType(successPkIds.get(0).getPrimaryKeyValue());
			String permit = D.s(cnType.getString("permit"));
			// Here update is the string "true" or "false" rather than a boolean, and it is "true"
			// only when the type's permit contains "UPDATE".
			params.put("update", "false");
			if (permit != null && permit.contains("UPDATE")) {
				params.put("update", "true");
			}

			params.put("wizard_data_base_link_id", successPkIds.get(0).getPrimaryKeyValue());
			params.put("linkTypeNumber", cnType.getString(NUMBER));
			FormOpener.showTabForm(this, "isc_data_link_guide", null, params, null);
		} else if (successPkIds.isEmpty()) {

			putSourceApp(params);
			FormOpener.showTabForm(this, "isc_data_link_guide", null, params, null);
		} else {
			this.getView().showMessage(ResManager.loadKDString("只能选择一行。", "DatabaseLinkListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * 接收外部来源应用
	 * @param params 向导参数集合
	 */
	private void putSourceApp(Map<String, Object> params) {
		// Copies source_app from this list's custom parameters into the wizard parameters, and
		// only when it is non-null.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String source_app = D.s(customParams.get("source_app"));
		if (source_app != null) {
			params.put("source_app", source_app);
		}
	}

	public void showNoticeForm(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		// D.l converts the selected id to a long, so a missing or non-positive id skips the whole
		// action without any message.
		if (D.l(id) > 0) {
			QFilter[] qf = QFilterUtil.builder()
									.put("dblink", "=", id)
									.build();
			DynamicObjectCollection notices = QueryServiceHelper.query("isc_link_notification", "id", qf, "modifydate desc");
			// Sorting by modifydate descending makes index 0 the most recently modified
			// notification for this link. That one is opened; if none exists, a new notification
			// bill is opened with the link id preset.
			if (notices.size() > 0) {
				FormOpener.showView(this, "isc_link_notification", notices.get(0).get("id"));
			} else {
				Map<String, Object> params = new HashMap<>(2);
				params.put("link", id);
				FormOpener.showModalBill(this, "isc_link_notification",
						ResManager.loadKDString("连接通知", "DatabaseLinkListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), params, null);
			}
		}
	}

	private void test(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if (id != null) {
			Map<String, Object> params = new HashMap<>(1);
			params.put("id", id);
			// The connection test is delegated with a single-entry map holding only the link id.
			DatabaseLinkUtil.testConnection(params, getView(), null);
		}
	}

	private void deploy(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if (id != null) {
			// Validation runs before choosing the deploy form, so a link whose factory lacks
			// remote deploy fails here with IscBizException. A type that passes validation but has
			// no deploy form still throws in getDeployFormNumberByConnType.
			validateOperation(id, ResManager.loadKDString("远程部署", "DatabaseLinkListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
			Map<String, Object> params = new HashMap<>();
			params.put("id", id);
			String formNumber = getDeployFormNumberByConnType(id);
			// The "deploy_back" action id makes closedCallBack refresh the list when this dialog
			// closes.
			FormOpener.showForm(this, formNumber, 
					ResManager.loadKDString("连接器部署", "DatabaseLinkListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), params, "deploy_back");
		}
	}

	/**
	 * Reads only the database_type column of the link with the given id, as a string.
	 */
	private static String getDatabaseTypeByDblinkId(Object id) {
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_database_link",DATABASE_TYPE, qFilter.toArray());
		return D.s(dynamicObject.get(DATABASE_TYPE));
	}

	/**
	 * 根据DblinkId获取部署表单编号
	 *
	 * @param id DblinkId
	 * @return 连接器部署表单编号
	 */
	private String getDeployFormNumberByConnType(Object id) {
		String database_type = getDatabaseTypeByDblinkId(id);
		// Only "eas", "ierp" and "k3cloud_sdk" map to a deploy form. Any other type, including
		// null, raises IllegalArgumentException, which afterDoOperation displays as an error.
		if ("eas".equals(database_type)) {
			return "isc_eas_connector_deploy";
		} else if ("ierp".equals(database_type)) {
			return "isc_ierp_connector_deploy";
		} else if ("k3cloud_sdk".equals(database_type)) {
			return "isc_k3cloud_link_deploy";
		} else {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s连接类型不支持部署。", "DatabaseLinkListPlugin_29", "isc-iscb-platform-formplugin", new Object[0]), database_type));
		}
	}

	/**
	 * 根据DblinkId获取反部署表单编号
	 *
	 * @param id DblinkId
	 * @return 连接器反部署表单编号
	 */
	public static String getUnDeployFormNumberByConnType(Object id) {
		// Same three types as the deploy mapping, each pointing to its undeploy form. This variant
		// is public static so it can be called without a plugin instance.
		String database_type = getDatabaseTypeByDblinkId(id);
		if ("eas".equals(database_type)) {
			return "isc_eas_database_undeploy";
		} else if ("ierp".equals(database_type)) {
			return "isc_ierpdatabase_undeploy";
		} else if ("k3cloud_sdk".equals(database_type)) {
			return "isc_k3cloud_undeploy";
		} else {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s连接类型不支持反部署。", "DatabaseLinkListPlugin_30", "isc-iscb-platform-formplugin", new Object[0]), database_type));
		}
	}

	private void undeploy(AfterDoOperationEventArgs args) {
		long dblinkId = D.l(FormOpener.getSelectedId(this, args));
		// A zero id means nothing was selected. The checks then run in order: connection state
		// first, then remote-deploy support, then the form is chosen.
		if (dblinkId != 0L) {
			checkAvaliableUndeploy(dblinkId);
			validateOperation(dblinkId, ResManager.loadKDString("远程反部署", "DatabaseLinkListPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
			Map<String, Object> params = new HashMap<>();
			params.put("id", dblinkId);
			String formNumber = getUnDeployFormNumberByConnType(dblinkId);
			FormOpener.showForm(this, formNumber, 
					ResManager.loadKDString("连接器反部署", "DatabaseLinkListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), params, "undeploy_back");
		}
	}

	private void checkAvaliableUndeploy(long dblinkId) {
		QFilter qFilter = new QFilter("id", "=", dblinkId);
		DynamicObject dblink = QueryServiceHelper.queryOne("isc_database_link", "state", new QFilter[] { qFilter });
		// Undeploy is refused unless the stored state is exactly "S". A link row that cannot be
		// found is not rejected by this check.
		if (dblink != null && !"S".equals(dblink.getString("state"))) {
			throw new IscBizException(
					ResManager.loadKDString("连接状态异常,请先测试通过后再进行反部署。","DatabaseLinkListPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	private void showPermit(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if (id != null) {
			validateOperation(id, ResManager.loadKDString("管理授权", "DatabaseLinkListPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
			FormOpener.showList(this, "isc_connector_permit", "data_source.dblink", id);
		}
	}

	private void pushPermit(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if (id != null) {
			validateOperation(id, ResManager.loadKDString("推送授权", "DatabaseLinkListPlugin_13", "isc-iscb-platform-formplugin", new Object[0]));
			Map<String, Object> params = new HashMap<>();
			params.put("id", id);
			FormOpener.showForm(this, "isc_connector_pusher",
					ResManager.loadKDString("推送授权", "DatabaseLinkListPlugin_13", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		}
	}

	private void validateOperation(Object id, String operation) {
		// The resource license is pushed before the connection is obtained. The finally block pops
		// it even when getConnection or the support check throws. Try-with-resources closes the
		// wrapper first, so the pop always comes after the close.
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(id))) {
			if (!cn.getFactory().supportsRemoteDeploy()) {
				throw new IscBizException(
						String.format(ResManager.loadKDString("该连接不支持%s。","DatabaseLinkListPlugin_31", "isc-iscb-platform-formplugin", new Object[0]), operation));
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	private void validateInitEnv(Object id, String operation) {
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(id))) {
			DynamicObject cfg = cn.getConfig();
			// Same as validateOperation, except that a "self" link passes even when its factory
			// lacks remote deploy.
			if (!cn.getFactory().supportsRemoteDeploy() && !"self".equals(cfg.get(DATABASE_TYPE))) {
				throw new IscBizException(
						String.format(ResManager.loadKDString("该连接不支持%s。","DatabaseLinkListPlugin_31", "isc-iscb-platform-formplugin", new Object[0]), operation));
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	private void initEnvironment(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if (id != null) {
			validateInitEnv(id, ResManager.loadKDString("环境初始化", "DatabaseLinkListPlugin_16", "isc-iscb-platform-formplugin", new Object[0]));
			Map<String, Object> params = new HashMap<>();
			params.put("id", id);
			FormOpener.showForm(this, "isc_init_panel", 
					ResManager.loadKDString("环境初始化", "DatabaseLinkListPlugin_16", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Narrows the list rows by the resource isolation settings carried in this page's custom
		// parameters.
		ResourceIsolateUtil.setListFilter(e, customParams);
	}

	private void showEventQueue(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if (id == null) {
			return;
		}
		DynamicObject dblink = ConnectionConfig.getConfig(D.l(id));
		// isc_hub links skip the connection checks. They open the isc_res_evt_log list in a new
		// main tab, and that list is not filtered by this link.
		if (!"isc_hub".equals(dblink.getString(DATABASE_TYPE))) {
			ConnectionManager.pushResLicense(true);
			String formName = "isc_con_evt_que";
			try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(id))) {
				// A factory without event support only gets a tip. The early return still passes
				// through finally, so the license is popped.
				if (!cn.getFactory().supportsEvent()) {
					getView().showTipNotification(
							ResManager.loadKDString("该连接类型不支持查看“触发日志”。", "DatabaseLinkListPlugin_17", "isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(1500));
					return;
				} else {
					// A live test of the connection runs before the queue form opens; if it
					// throws, the form is not shown and afterDoOperation reports the error.
					cn.getFactory().test(cn);
					// K3CloudWebApiFactory connections use their own queue form; every other
					// event-capable factory uses isc_con_evt_que.
					if (cn.getFactory() instanceof K3CloudWebApiFactory) {
						formName = "isc_k3_evt_que";
					}
				}
			} finally {
				ConnectionManager.popResLicense();
			}
			Map<String, Object> params = new HashMap<>();
			params.put("dblink", id);
			params.put("name", dblink.getString("name"));
			params.put("frompage", "databaseLink");
			FormOpener.showTabForm(this, formName, null, params, null);
		} else {
			ListShowParameter param = new ListShowParameter();
			param.setBillFormId("isc_res_evt_log");
			param.setFormId("bos_list");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(param);
		}
	}

	private void showEventBinding(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if (id == null) {
			return;
		}
		DynamicObject dblink = ConnectionConfig.getConfig(D.l(id));
		// Mirrors showEventQueue. isc_hub links list every isc_res_evt_bnd row. Other links must
		// support events and pass factory.test before the binding form opens, and
		// K3CloudWebApiFactory selects the isc_k3_evt_bnd variant.
		if (!"isc_hub".equals(dblink.getString(DATABASE_TYPE))) {
			String evtBndForm = "isc_con_evt_bnd";
			ConnectionManager.pushResLicense(true);
			try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(id))) {
				if (!cn.getFactory().supportsEvent()) {
					getView().showTipNotification(
							ResManager.loadKDString("该连接类型不支持查看“事件绑定”。", "DatabaseLinkListPlugin_18", "isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(1500));
					return;
				} else {
					cn.getFactory().test(cn);
					if (cn.getFactory() instanceof K3CloudWebApiFactory) {
						evtBndForm = "isc_k3_evt_bnd";
					}
				}
			} finally {
				ConnectionManager.popResLicense();
			}
			Map<String, Object> params = new HashMap<>();
			params.put("dblink", id);
			FormOpener.showTabForm(this, evtBndForm, null, params, null);
		} else {
			FormOpener.showList(this, "isc_res_evt_bnd", new QFilter("id", ">", (Object) 0));
		}
	}

	private void showContextInfo() {
		Map<String, Object> params = new HashMap<>();
		// The dialog text is two localized lines joined by a newline: the current account id, then
		// the tenant id, both read from RequestContext.
		params.put("content", String.format(ResManager.loadKDString("账套ID：%s。", "DatabaseLinkListPlugin_32", "isc-iscb-platform-formplugin", new Object[0]),
				RequestContext.get().getAccountId()) + "\n"
				+ String.format(ResManager.loadKDString("租户ID：%s。", "DatabaseLinkListPlugin_33", "isc-iscb-platform-formplugin", new Object[0]),
						RequestContext.get().getTenantId()));
		FormOpener.showForm(this, "isc_text_content_dialog", 
				ResManager.loadKDString("数据中心列表", "DatabaseLinkListPlugin_21", "isc-iscb-platform-formplugin", new Object[0]), params, null);
	}

	private void networkTest(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if (id != null) {
			DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, "isc_database_link", DATABASE_TYPE);
			// "self" links are refused with an exception before the network check panel opens;
			// every other type is passed through.
			if ("self".equals(cfg.getString(DATABASE_TYPE))) {
				throw new IscBizException(ResManager.loadKDString("当前账套不需要网络测试。", "DatabaseLinkListPlugin_22", "isc-iscb-platform-formplugin", new Object[0]));
			}
			Map<String, Object> params = new HashMap<>();
			params.put("id", id);

			FormOpener.showForm(this, "isc_check_network_panel", 
					ResManager.loadKDString("网络检查", "DatabaseLinkListPlugin_23", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replaces the default data provider, so every page of list data goes through
		// MyListDataProvider.getData.
		args.setListDataProvider(new MyListDataProvider());
		LicenseCache.getTenant();
	}

	static class MyListDataProvider extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// Only the rows of the requested page are enriched, not the whole table.
			DynamicObjectCollection rows = super.getData(start, limit);
			if (rows.isEmpty()) {
				return rows;
			}
			// Only the first row's entity type is checked, since all rows in one collection share
			// the same type.
			if (!rows.get(0).getDataEntityType().getProperties().containsKey(LICENSE_INFO)) {
				return rows;
			}
			// 处理连接类型
			refreshConnectionType(rows);
			// 将连接类型的Logo也拼接到dblink的对象中，列表显示
			setLinkLogoField(rows);
			return rows;
		}

		/**
		 * For each row with no dum_link number, looks up the connection type whose number equals
		 * the row's database_type, with one query per such row. A match is set on the row in
		 * memory and also queued as a [typeId, linkId] pair. For example, link 1001 of type "eas",
		 * where that type has id 55, queues [55, 1001]. Rows with no matching type stay unchanged.
		 */
		private void refreshConnectionType(DynamicObjectCollection rows) {
			List<List<Object>> batch = new ArrayList<>();
			Object database_type;
			for (DynamicObject row : rows) {
				String dum_link = D.s(row.get("dum_link.number"));
				if (dum_link == null) {
					database_type = row.get(DATABASE_TYPE);
					DynamicObject conn = BusinessDataServiceHelper.loadSingle("isc_connection_type", "number,name,id",
							new QFilter[] { new QFilter(NUMBER, "=", database_type) });
					if (conn != null) {
						List<Object> values = new ArrayList<>(2);
						values.add(conn.get("id"));
						values.add(row.get("id"));
						batch.add(values);
						row.set("dum_link", conn);
					}
				}
			}
			if (!batch.isEmpty()) {
				innerRefreshType(batch);
			}
		}

		private void innerRefreshType(List<List<Object>> batch) {
			// Each batch entry binds its values in placeholder order: fdum_link first, then fid.
			// The types list follows that same order.
			Connection cn = TX.getConnection("ISCB", false);
			try {
				String sql = "update t_isc_database_link set fdum_link = ? where fid = ?";
				List<Integer> types = new ArrayList<>(2);
				types.add(Integer.valueOf(Types.VARCHAR));
				types.add(Integer.valueOf(Types.BIGINT));
				DbUtil.executeBatch(cn, sql, batch, types);
			} finally {
				DbUtil.close(cn, true);
			}
		}

		private void setLinkLogoField(DynamicObjectCollection rows) {
			// The logo property must be added to the collection's type before any row.set(LOGO,
			// ...) call. Its default "0" stays on every row when no row has a dum_link id.
			rows.getDynamicObjectType().getProperties().add(new DynamicSimpleProperty(LOGO, String.class, "0"));
			String url = DatabaseLinkUtil.getLogoUrl();
			// Collecting the ids into a set removes duplicates, so getLogoMap runs a single IN
			// query however many rows share a type.
			Set<String> idSet = new HashSet<>();
			for (DynamicObject row : rows) {
				String id = D.s(row.get("dum_link.id"));
				if (id != null) {
					idSet.add(id);
				}
			}
			if (idSet.isEmpty()) {
				return;
			}
			Map<String, String> map = getLogoMap(url, idSet);
			for (DynamicObject row : rows) {
				// A row whose type id is not in the map gets a null logo. Lookup keys are id
				// strings, so they must match the D.s form used as keys in getLogoMap.
				row.set(LOGO, map.get(row.getString("dum_link.id")));
			}
		}

		private Map<String, String> getLogoMap(String url, Set<String> idSet) {
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("isc_connection_type", "id,number,logo",
					new QFilter[] { new QFilter("id", "in", idSet) });
			Map<String, String> map = new HashMap<>(dynamicObjects.size());
			for (DynamicObject object : dynamicObjects) {
				String logo = D.s(object.get(LOGO));
				// A blank logo falls back to "default_logo.png". The value stored is the base URL,
				// then a fixed directory, then the path returned by
				// ConnectionTypeLogoUtil.getRealLogoPath.
				logo = logo != null ? logo : "default_logo.png";
				map.put(D.s(object.get("id")), url + "/kingdee/isc/connection_type_logo/" + ConnectionTypeLogoUtil.getRealLogoPath(logo));
			}
			return map;
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
		// With no current row, init_env, deploy and evt_bind are shown again; the other buttons
		// keep their last state. If the selected link no longer exists, the method returns without
		// changing anything.
		if (currentListSelectedRow == null) {
			this.getView().setVisible(Boolean.TRUE, "init_env", "deploy", "evt_bind");
			return;
		}

		Object primaryKeyValue = currentListSelectedRow.getPrimaryKeyValue();
		DynamicObject object = QueryServiceHelper.queryOne("isc_database_link", "id, database_type", new QFilter[] { new QFilter("id", "=", primaryKeyValue) });
		if (object == null) {
			return;
		}
		String type = D.s(object.get(DATABASE_TYPE));

		boolean visible = "eas".equals(type);
		// Worked cases: "ierp" shows init_env, deploy, evt_bind and network_test, and hides the
		// eas-only buttons and show_udf_event_list. "isc_hub" hides init_env, deploy and
		// network_test, and shows evt_bind and show_udf_event_list.
		boolean initEnvVisible = "eas".equals(type) || "self".equals(type) || "ierp".equals(type);
		this.getView().setVisible(initEnvVisible, "init_env");// 本地，EAS，IERP可展示
		this.getView().setVisible(visible, "get_deploy_info", "get_sp_time", "callback_test"); // eas可展示

		// After this reassignment, visible covers eas, ierp and k3cloud_sdk, the same three types
		// that getDeployFormNumberByConnType accepts.
		visible = visible || "ierp".equals(type) || "k3cloud_sdk".equals(type);
		this.getView().setVisible(visible, "deploy");

		this.getView().setVisible(visible || "db_proxy".equals(type) || "self".equals(type) || "isc_hub".equals(type), "evt_bind");

		this.getView().setVisible(!"self".equals(type) && !"isc_hub".equals(type), "network_test");

		this.getView().setVisible("isc_hub".equals(type), "show_udf_event_list");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		ListSelectedRowCollection collection = evt.getListSelectedData();
		// Only operation sources with a non-empty selection are inspected. This guarantees at
		// least one id, so the IN clause built in executeDelete is never empty.
		if (evt.getSource() instanceof AbstractOperate && collection.size() > 0) {
			AbstractOperate operate = (AbstractOperate) evt.getSource();
			String operateKey = operate.getOperateKey();
			if ("delete".equals(operateKey)) {
				executeDelete(evt, collection);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Both callbacks refresh the list whenever the deploy or undeploy dialog closes, so the
		// state and type columns are reloaded.
		if ("deploy_back".equals(actionId) || "undeploy_back".equals(actionId)) {
			this.getView().invokeOperation("refresh");
		}
	}

	private void executeDelete(BeforeDoOperationEventArgs evt, ListSelectedRowCollection collection) {
		Object[] ids = collection.getPrimaryKeyValues();
		int length = ids.length;
		List<Object> values = new ArrayList<>(length);
		List<Integer> types = new ArrayList<>(length);
		// getSelectSql fills values and types as it writes the SQL, so each id binds to its own
		// placeholder as a BIGINT.
		String selectSql = getSelectSql(ids, length, values, types);
		if (values.size() > 0) {
			Connection cn = TX.getConnection("ISCB", true);
			try {
				List<DataRow> dataRows = DbUtil.executeList(cn, selectSql, values, types);
				for (DataRow dataRow : dataRows) {
					String permit = D.s(dataRow.get("fpermit"));
					// The LEFT JOIN matches on database_type to the type number. A link with no
					// matching type, or a null fpermit, is allowed to delete. The first link whose
					// permit lacks "DELETE" (for example "VIEW,UPDATE") cancels the whole
					// operation for all selected rows and shows one notification.
					if (permit != null && !permit.contains("DELETE")) {

						this.getView().showErrorNotification(String.format(
								ResManager.loadKDString("编码为:(%s)的连接配置没有删除权限。",
										"DatabaseLinkListPlugin_34", "isc-iscb-platform-formplugin", new Object[0]),
								dataRow.get("fnumber")));

						evt.setCancel(true);
						// Stops at the first refusal, so only one link number is reported even
						// when several links lack the permission.
						break;
					}
				}
			} finally {
				DbUtil.close(cn);
			}
		}
	}

	private String getSelectSql(Object[] ids, int length, List<Object> values, List<Integer> types) {
		StringBuilder selectSql = new StringBuilder();
		selectSql.append("SELECT a.fnumber,b.fpermit FROM t_isc_database_link a LEFT JOIN t_iscb_connection_type b")
				.append(" ON a.fdatabase_type = b.fnumber WHERE A.fid IN (");
		// Writes one placeholder per id, with commas only between them; three ids give "IN
		// (?,?,?)".
		for (int i = 0; i < length; i++) {
			selectSql.append('?');
			values.add(ids[i]);
			types.add(Integer.valueOf(Types.BIGINT));
			if (i < length - 1) {
				selectSql.append(',');
			}
		}
		selectSql.append(')');
		return selectSql.toString();
	}

	/**
	 * 显示连接器部署信息
	 *
	 * @param args 操作事件入参
	 */
	private void showDeployInfo(AfterDoOperationEventArgs args) {
		long dblinkId = D.l(FormOpener.getSelectedId(this, args));
		// A zero id means nothing was selected. Non-eas links are rejected by checkIsEas before
		// the info form opens.
		if (dblinkId != 0L) {
			checkIsEas(dblinkId);
			Map<String, Object> params = new HashMap<>();
			params.put("id", dblinkId);
			FormOpener.showForm(this, "isc_connector_info",
					ResManager.loadKDString("检查部署信息", "DatabaseLinkListPlugin_26", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		}
	}

	/**
	 * 校验EAS连接器是否支持检查部署信息
	 *
	 * @param dblinkId dblinkId
	 */
	private void checkIsEas(long dblinkId) {
		// The nested try blocks fix the order of cleanup. The inner finally closes the connection,
		// even after a type check fails. The outer finally then pops the resource license, the
		// same close-then-pop order used in validateOperation.
		ConnectionManager.pushResLicense(true);
		ConnectionWrapper connection = null;
		try {
			try {
				connection = ConnectionManager.getConnection(dblinkId);
				DynamicObject cfg = connection.getConfig();
				if (!"eas".equals(cfg.getString(DATABASE_TYPE))) {
					throw new IscBizException(ResManager.loadKDString("当前连接类型不支持检查部署信息。", "DatabaseLinkListPlugin_27", "isc-iscb-platform-formplugin", new Object[0]));
				}
			} finally {
				ConnectorUtil.close(connection);
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}
}
