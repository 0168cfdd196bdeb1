/*
 * Backs the editing form for a connection type. Button clicks open script editors with an action
 * id, and closedCallBack matches that id to write the returned remark and script body into a
 * paired field. On save, beforeDoOperation runs a chain of checks (factory class, reference
 * parameters, required scripts, extension script, custom parameter rules) and cancels the
 * operation when one fails. The authorization-type maps loaded once in the static block drive the
 * rows added to and removed from the parameter entry. afterCopyData sets a page-cache flag that
 * afterBindData reads, so copied records skip the defaults that new records get.
 */
package kd.isc.iscb.formplugin.dc;

import static kd.isc.iscb.util.dt.D.l;
import static kd.isc.iscb.util.dt.D.s;
import static kd.isc.iscb.util.dt.D.x;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.InitBindDataUtil;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.connector.webapi.SupportWebhookWebApiFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * 连接类型配置表单插件
 */
public class ConnectionTypeFormPlugin extends AbstractFormPlugin{
	
	/**
	 * Each script uses four keys: a remark field (X), a script body field (X_tag), an editor
	 * button (X_editor) and a callback action id (get_X). These keys tie click, closedCallBack and
	 * checkScript together.
	 */
	private static final String SCRIPT_EXTENSION = "script_extension";
	private static final String CONFIG_FORM = "config_form";
	private static final String FACTORY_CLASS = "factory_class";
	private static final String GET_REFRESH_SCRIPT = "get_refresh_script";
	private static final String REFRESH_SCRIPT_TAG = "refresh_script_tag";
	private static final String REFRESH_SCRIPT = "refresh_script";
	private static final String GET_TEST_SCRIPT = "get_test_script";
	private static final String TEST_SCRIPT_TAG = "test_script_tag";
	private static final String TEST_SCRIPT = "test_script";
	private static final String GET_INVOKE_SCRIPT = "get_invoke_script";
	private static final String INVOKE_SCRIPT_TAG = "invoke_script_tag";
	private static final String INVOKE_SCRIPT = "invoke_script";
	private static final String GET_LOGIN_SCRIPT = "get_login_script";
	private static final String LOGIN_SCRIPT_TAG = "login_script_tag";
	private static final String LOGIN_SCRIPT = "login_script";
	private static final String FIELD = "field";
	private static final String SCRIPT = "script";
	private static final String REMARK = "remark";
	private static final String REFRESH_SCRIPT_EDITOR = "refresh_script_editor";
	private static final String TEST_SCRIPT_EDITOR = "test_script_editor";
	private static final String INVOKE_SCRIPT_EDITOR = "invoke_script_editor";
	private static final String LOGIN_SCRIPT_EDITOR = "login_script_editor";
	private static final String REFRESH_ENV = "refresh_env";


	/**
	 * Maps an authorization type value to its preset parameter rows, each with params_number,
	 * params_name, params_type and params_preset. It is static, so every plugin instance reads the
	 * same map.
	 */
	private static Map<String, List<Map<String, Object>>> authType;
	/**
	 * Maps an authorization type value to the default login script body that
	 * setNewAuthorizationInfo copies into the login script field.
	 */
	private static Map<String, String> authLoginScript;

	private static Log logger = LogFactory.getLog(ConnectionTypeFormPlugin.class);

	static {
		// 初始化预置认证类型结构文件
		try (InputStream in = ConnectionTypeFormPlugin.class.getResourceAsStream("/preset_auth.json")){
			// If reading or parsing throws, the catch leaves an empty map, so class initialization
			// still succeeds and later lookups return null.
			String jsonStr = NetUtil.readText(in);
			authType = (Map) Script.parseJson(jsonStr);
		} catch (Exception ex) {
			authType = new HashMap<>();
			logger.warn("预置认证类型解析失败，原因是：", ex);
		}
		// This load is separate from the first one, so one resource failing does not clear the
		// other map.
		try (InputStream in = ConnectionTypeFormPlugin.class.getResourceAsStream("/preset_auth_login.json")){
			String jsonStr = NetUtil.readText(in);
			authLoginScript = (Map) Script.parseJson(jsonStr);
		} catch (Exception ex) {
			authLoginScript = new HashMap<>();
			logger.warn("预置认证类型默认登录脚本解析失败，原因是：", ex);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// click() picks its branch from the control key; keys without a branch there do nothing in
		// click.
		this.addClickListeners(new String[]{REFRESH_ENV});
		this.addClickListeners(new String[]{"authorization_type"});
		this.addClickListeners(new String[]{LOGIN_SCRIPT_EDITOR, INVOKE_SCRIPT_EDITOR, TEST_SCRIPT_EDITOR, REFRESH_SCRIPT_EDITOR,
				CONFIG_FORM, "reg_event_script_editor", "unreg_event_script_editor", "event_handle_scrip_editor"});
		this.addClickListeners(new String[]{"enum_values"});
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		// Each editor branch fills the same base parameters: remark (description), script (body),
		// field (target field) and billStatus. The actionId passed to showEditor is the one
		// closedCallBack matches when writing the edited values back.
		if(src instanceof Button){
			Button button = (Button)src;
			HashMap<String, Object> params = new HashMap<String, Object>();

			String key = button.getKey();
			if(LOGIN_SCRIPT_EDITOR.equals(key)){
				params.put(REMARK, this.getModel().getValue(LOGIN_SCRIPT));
				params.put(SCRIPT, this.getModel().getValue(LOGIN_SCRIPT_TAG));
				params.put(FIELD, LOGIN_SCRIPT);
				this.setBillStatus(params);
				params.put("env", "connector_type_login");
				params.put("context_variables", getInnerVariables());
				params.put("dynamic_tips", getTips());
				params.put("id", getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this, ResManager.loadKDString("会话登录脚本编辑",
					"ConnectionTypeFormPlugin_0", "isc-iscb-platform-formplugin"), params, GET_LOGIN_SCRIPT);
			}else if(INVOKE_SCRIPT_EDITOR.equals(key)){
				params.put(REMARK, this.getModel().getValue(INVOKE_SCRIPT));
				params.put(SCRIPT, this.getModel().getValue(INVOKE_SCRIPT_TAG));
				params.put(FIELD, INVOKE_SCRIPT);
				this.setBillStatus(params);
				params.put("env", "connector_type_invoke");
				// Invoke and refresh scripts get the base variables plus $session and Relogin;
				// login and test scripts get only the base list.
				params.put("context_variables", getInnerVariablesHaveSession());
				params.put("dynamic_tips", getTips());
				params.put("id", getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this, ResManager.loadKDString("调用脚本编辑",
					"ConnectionTypeFormPlugin_1", "isc-iscb-platform-formplugin"), params, GET_INVOKE_SCRIPT);
			}else if (TEST_SCRIPT_EDITOR.equals(key)){
				params.put(REMARK, getModel().getValue(TEST_SCRIPT));
				params.put(SCRIPT, getModel().getValue(TEST_SCRIPT_TAG));
				params.put(FIELD, TEST_SCRIPT);
				this.setBillStatus(params);
				params.put("env", "connector_type_state_check");
				params.put("context_variables", getInnerVariables());
				params.put("dynamic_tips", getTips());
				params.put("id", getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this, ResManager.loadKDString("测试脚本编辑",
					"ConnectionTypeFormPlugin_2", "isc-iscb-platform-formplugin"), params, GET_TEST_SCRIPT);
			}else if (REFRESH_SCRIPT_EDITOR.equals(key)){
				params.put(REMARK, getModel().getValue(REFRESH_SCRIPT));
				params.put(SCRIPT, getModel().getValue(REFRESH_SCRIPT_TAG));
				params.put(FIELD, REFRESH_SCRIPT);
				this.setBillStatus(params);
				params.put("env", "connector_type_session_refresh");
				params.put("context_variables", getInnerVariablesHaveSession());
				params.put("dynamic_tips", getTips());
				params.put("id", getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this, ResManager.loadKDString("会话刷新脚本编辑",
					"ConnectionTypeFormPlugin_3", "isc-iscb-platform-formplugin"), params, GET_REFRESH_SCRIPT);
			}else if("reg_event_script_editor".equals(key)) {
				params.put(REMARK, getModel().getValue("reg_event_script"));
				params.put(SCRIPT, getModel().getValue("reg_event_script_tag"));
				params.put(FIELD, "reg_event_script");
				this.setBillStatus(params);
				params.put("env", "connector_type_reg");
				// The three event scripts get the base variables plus $data, and they send no
				// dynamic tips.
				params.put("context_variables", getInnerVariablesHave$data());
				params.put("id", getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this, ResManager.loadKDString("订阅脚本编辑", "ConnectionTypeFormPlugin_40",
					"isc-iscb-platform-formplugin"), params, "get_reg_script");
			}else if("unreg_event_script_editor".equals(key)) {
				params.put(REMARK, getModel().getValue("unreg_event_script"));
				params.put(SCRIPT, getModel().getValue("unreg_event_script_tag"));
				params.put(FIELD, "unreg_event_script");
				this.setBillStatus(params);
				params.put("env", "connector_type_unreg");
				params.put("context_variables", getInnerVariablesHave$data());
				params.put("id", getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this, ResManager.loadKDString("取消订阅脚本编辑", "ConnectionTypeFormPlugin_41",
						"isc-iscb-platform-formplugin"), params, "get_unreg_script");
			}else if("event_handle_scrip_editor".equals(key)) {
				params.put(REMARK, getModel().getValue("event_handle_script"));
				params.put(SCRIPT, getModel().getValue("event_handle_script_tag"));
				params.put(FIELD, "event_handle_script");
				this.setBillStatus(params);
				params.put("env", "connector_type_handle_evt");
				params.put("context_variables", getInnerVariablesHave$data());
				params.put("id", getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this, ResManager.loadKDString("事件处理脚本编辑", "ConnectionTypeFormPlugin_42",
						"isc-iscb-platform-formplugin"), params, "get_evt_handle_script");
			}
		}else if(src instanceof TextEdit) {
			TextEdit edit = (TextEdit) src;
			String key = edit.getKey();
			if(CONFIG_FORM.equals(key)) {
				// The F7 list shows only form metadata whose parent number is isc_database_link.
				// The chosen row returns under getFormNumber, which closedCallBack sends to
				// setConfigForm.
				QFilter[] filters = new QFilter[1];
				filters[0] = new QFilter("parentid.number", "=", "isc_database_link");
				FormOpener.showF7(this, "bos_formmeta", filters, "getFormNumber", false);
			}else if("enum_values".equals(key)) {
				// 弹出枚举编辑界面
				int[] entries = ((EntryGrid)getControl("entryentity")).getSelectRows();
				// Only the first selected row is edited. Its index goes to the editor as row_index
				// and comes back unchanged, so the result lands in the same row.
				int rowIndex = entries[0];
				DynamicObject row = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex);
				String enumValues = row.getString("enum_values");
				Map<String, Object> params = new HashMap<>();
				params.put("old_values", enumValues);
				params.put("row_index", rowIndex);
				getView().getFormShowParameter().getCustomParams();
				FormOpener.showForm(this, "iscx_dm_enum_editor", null, params, "returnEnumValues");
			} 
		}
	}
	/**
	 * 获取自定义api动态提示
	 */
	private List<Map<String, Object>> getTips() {
		// Builds one tip group titled "this" with one child per parameter row. For example, a row
		// with params_number server_ip and params_name 端口 gives the title "server_ip//端口" and the
		// inserted text "server_ip". With no rows, the group has an empty children list.
		DynamicObjectCollection pageCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		
		List<Map<String, Object>> tips = new ArrayList<>();
		Map<String, Object> childTip = new HashMap<>();
		childTip.put("title", "this");
		childTip.put("group", "this.");
		List<Map<String, Object>> childList = new ArrayList<>();
		for (DynamicObject obj : pageCollection) {
			Map<String, Object> each = new HashMap<>();
			each.put("title", obj.get("params_number") + "//" + obj.get("params_name"));
			each.put("text", obj.get("params_number"));
			childList.add(each);
		}
		childTip.put("children", childList);
		tips.add(childTip);
		return tips;
	}
	private void setBillStatus(HashMap<String, Object> params) {
		// The cast needs the form to be shown through a BillShowParameter. The bill status is
		// passed on to the editor.
		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		params.put("billStatus", billShowParameter.getBillStatus());
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Save checks run only if no earlier handler cancelled. A preset record stops at once.
		// After that, each check only sets cancel, so later checks still run and can show their
		// own messages. The one exception is checkRefParams, which returns early.
		AbstractOperate source = (AbstractOperate)args.getSource();
		if(!args.isCancel() && source instanceof Save) {
			if(IsPrest(args)) {
				return;
			}
			// A failed factory class check cancels the save but does not return. Its message comes
			// from checkConnectorFactoryClassValid itself.
			boolean valid = checkConnectorFactoryClassValid(s(getModel().getValue(FACTORY_CLASS)));
			if(!valid) {
				args.setCancel(true);
			}
			// checkRefParams reports problems by throwing. The cascade message becomes a tip and
			// the save stops here, so the later checks are skipped.
			try {
				//检查引用类型鉴权参数的基础资料类型
				checkRefParams();
			}catch (Exception e) {
				getView().showTipNotification(StringUtil.getCascadeMessage(e));
				args.setCancel(true);
				return;
			}
			if(!checkScript()) {
				args.setCancel(true);
			}
			
			checkExtensionScript(getView(), args, s(getModel().getValue("number")), s(getModel().getValue(FACTORY_CLASS)),
					s(getModel().getValue(CONFIG_FORM)), s(getModel().getValue(SCRIPT_EXTENSION)));
			// The logo and custom-page steps run even when an earlier check has already cancelled
			// the save.
			setLogoField();
			doCustomPageSetting(args);
			// 判断连接类型编码是否改变，改变后弹出提示
			checkCnNumberIsChange();
		}else if("modify".equals(source.getOperateKey())) {
			// 预置的连接类型不允许修改
			if(IsPrest(args)) {
				return;
			}
			// 启用状态下提示是否禁用
			if(l(getModel().getValue("enable")) == 1L) {
				// An enabled record cannot be modified directly. This modify is cancelled, and
				// answering Yes in confirmCallBack runs disable and then modify again.
				getView().showConfirm(ResManager.loadKDString("连接类型禁用后才能保存，是否禁用？",
					"ConnectionTypeFormPlugin_4", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("disable", this));
				args.setCancel(true);
			}
		}
	}
	
	/**
	 * 检查引用类型的鉴权参数是否设置了合法的基础资料类型
	 */
	private void checkRefParams() {
		// Checks only rows whose type is "ref". It stops at the first row with no entity type or
		// with an entity type the metadata cache rejects, and throws a message naming that row's
		// params_number.
		DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		for (DynamicObject item : entryentity) {
			String params_number = s(item.get("params_number"));
			String params_type = s(item.get("params_type"));
			if("ref".equals(params_type)) {
				String entity_type = s(item.get("entity_type"));
				if(null == entity_type) {
					throw new IscBizException(String.format(ResManager.loadKDString("编码为【%s】的鉴权参数未填写【基础资料类型】字段。",
							"ConnectionTypeFormPlugin_51", "isc-iscb-platform-formplugin"), params_number));	
				}
				try {
					// An unknown entity number makes this lookup throw. The cause is kept in the
					// rethrown message through getCascadeMessage.
					EntityMetadataCache.getDataEntityType(entity_type);
				}catch (Exception e) {
					throw new IscBizException(String.format(ResManager.loadKDString("编码为【%1$s】的鉴权参数所设置基础资料类型不合法，原因：%2$s",
							"ConnectionTypeFormPlugin_50", "isc-iscb-platform-formplugin"), params_number, StringUtil.getCascadeMessage(e)));	
				}
			}
		}
		
	}
	
	/**
	 * Only warns and never cancels. It needs a saved id and at least one isc_database_link whose
	 * dum_link points at this type. If the stored number is ABC and the page shows ABD, the
	 * message gives old ABC and new ABD.
	 */
	private void checkCnNumberIsChange() {
		Object id = getModel().getValue("id");
		String id_str = s(id);
		if(id_str == null) {
			return;
		}
		if (!QueryServiceHelper.exists("isc_database_link", new QFilter[] { new QFilter("dum_link.id", "=", id_str) })) {
			// 不存在关联
			return;
		}
		String pageNumber = s(getModel().getValue("number"));
		// Loads only the number field of the stored record, for comparison with the page value.
		DynamicObject dbObj = BusinessDataServiceHelper.loadSingle(id_str, "isc_connection_type", "number");
		String dbNumber = s(dbObj.get("number"));
		if(!dbNumber.equals(pageNumber)) {
			getView().showErrorNotification(ResManager.loadKDString("连接类型编码可能发生了变化，会导致现有的连接配置不可用，需要重新配置连接配置。", "ConnectionTypeFormPlugin_29", "isc-iscb-platform-formplugin")
					+ "\n" + String.format(ResManager.loadKDString("旧编码【%1$s】，新编码【%2$s】。", "ConnectionTypeFormPlugin_30", "isc-iscb-platform-formplugin"), dbNumber, pageNumber));
		}
	}
	
	/**
	 * For custom types, sets the common config form, validates parameter numbers, and for saved
	 * records compares the entry against the stored version. For other types it empties the
	 * parameter entry before saving.
	 */
	private void doCustomPageSetting(BeforeDoOperationEventArgs args) {
		boolean x = x(getModel().getValue("iscustom"));
		if(x) {// 自定义
			// Custom types always use the common link configuration form, whatever was chosen
			// before.
			getModel().setValue(CONFIG_FORM, "isc_database_link_common");
			// 验证是否符合规范
			boolean isMatch = isMatch();
			if(!isMatch) {// 取消保存
				args.setCancel(true);
				return;
			}
			// 检查是否改了参数类型和参数编码
			String id = s(getModel().getValue("id"));
			if(id == null) {
				return;
			}
			// A new record has no stored version, so the stored-version comparisons below run only
			// when an id exists.
			DynamicObject dbObj = BusinessDataServiceHelper.loadSingle(id, "isc_connection_type");
			if(hasChangePassWordParam(dbObj)) {
				args.setCancel(true);
				return;
			}
			checkParamNumberIsChange(dbObj);
		}else {// 不是自定义现在持久化数据时要删除掉鉴权参数
			// The entry is cleared in the model and the grid is refreshed, so the saved record
			// carries no parameter rows.
			getModel().deleteEntryData("entryentity");
			getView().updateView("entryentity");
		}
	}
	
	/**
	 * Runs only when a link configuration references this type, and only shows a message without
	 * cancelling. Numbers in the stored entry but missing from the page count as removed. For
	 * example, stored {server_ip, token} and page {server_ip, api_key} gives [token], so the
	 * message is shown.
	 */
	private void checkParamNumberIsChange(DynamicObject dbObj) {
		if (!QueryServiceHelper.exists("isc_database_link", new QFilter[] { new QFilter("dum_link.id", "=", dbObj.get("id")) })) {
			// 不存在关联
			return;
		}
		
		DynamicObjectCollection dbCollection = dbObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection pageCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		Map<String, Object> dbMap = getParamsNumberMap(dbCollection);
		Map<String, Object> pageMap = getParamsNumberMap(pageCollection);
		
		List<String> numbers = new ArrayList<>();
		for (Map.Entry<String, Object> entry : dbMap.entrySet()) {
			if(!pageMap.containsKey(entry.getKey())) {
				numbers.add(entry.getKey());
			}
		}
		if(!numbers.isEmpty()) {
			FormOpener.showMessage(this, 
					ResManager.loadKDString("存在使用中的连接配置，请同步进行修改鉴权信息。",
							"ConnectionTypeFormPlugin_8",
							"isc-iscb-platform-formplugin"), 
					"");
		}
	}
	
	private Map<String, Object> getParamsNumberMap(DynamicObjectCollection collection) {
		// Used as a set of params_number values. Duplicate numbers collapse into one key, and a
		// null number becomes a null key.
		Map<String, Object> map = new HashMap<>(collection.size());
		for (DynamicObject object : collection) {
			String number = s(object.get("params_number"));
			map.put(number, number);
		}
		return map;
	}
	
	/**
	 * For each stored password row, it looks for a page row with the same number but a different
	 * type. The first match shows a tip and returns true. A password row that was deleted or
	 * renumbered on the page matches nothing here.
	 */
	private boolean hasChangePassWordParam(DynamicObject dbObj) {
		DynamicObjectCollection dbCollection = dbObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection pageCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		
		for (DynamicObject dbObject : dbCollection) {
			if("password".equals(s(dbObject.get("params_type")))) {
				for (DynamicObject pageObject : pageCollection) {
					if(s(dbObject.get("params_number")).equals(s(pageObject.get("params_number")))
							&& !"password".equals(s(pageObject.get("params_type")))) {
						getView().showTipNotification(String.format(ResManager.loadKDString("参数分录[%s]的参数类型不能由密码类型修改为其他类型。", "ConnectionTypeFormPlugin_31", "isc-iscb-platform-formplugin"), s(dbObject.get("params_number"))));
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private boolean isMatch() {
		// 判断是不是符合字母下划线
		Pattern expression = Pattern.compile("[a-zA-Z_-]+");
		DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		for (DynamicObject object : collection) {
			String number = s(object.get("params_number"));
			// Rows with a null number are skipped instead of reported.
			if(number == null) {
				continue;
			}
			Matcher matcher = expression.matcher(number);
			if(!matcher.matches()) {
				getView().showTipNotification(String.format(ResManager.loadKDString("鉴权参数分录的编码只能由字母或下划线组成。非法编码：%s。", "ConnectionTypeFormPlugin_32", "isc-iscb-platform-formplugin"), number));
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The flag is set before the base handler runs, so the base close logic sees it.
		e.setSkipNoField(true);
		super.beforeClosed(e);
	}
	
	private void setLogoField() {
		// Keeps only the part after the last '/'. For example, ".../connection_type_logo/abc.png"
		// becomes "abc.png". With no slash, the index is -1 and substring(0) keeps the whole
		// string.
		String fullPath = s(getModel().getValue("logotemp"));
		int index = fullPath.lastIndexOf('/');
		getModel().setValue("logo", fullPath.substring(index + 1));
	}

	/**
	 * Shared by the save and modify paths. For a preset record it shows the tip, cancels the
	 * operation and returns true, and callers then stop.
	 */
	private boolean IsPrest(BeforeDoOperationEventArgs args){
		boolean x = x(this.getModel().getValue("preset"));
		if(x){
			this.getView().showTipNotification(ResManager.loadKDString("预置的连接类型不允许修改。如需修改预置连接类型，请复制创建新的连接类型进行修改。",
				"ConnectionTypeFormPlugin_12", "isc-iscb-platform-formplugin"));
			args.setCancel(true);
			return true;
		}
		return false;
	}
	private void checkExtensionScript(IFormView view, BeforeDoOperationEventArgs args, String number, String factoryClass,
			String configForm, String scriptExtension) {
		// The item is built from the page values as they are at this point. When building the
		// factory fails, getFactory returns the Exception itself instead of throwing, and its
		// string form goes into the message.
		FactoryManager.Item item = new FactoryManager.Item(number, factoryClass, configForm, scriptExtension);
		Object factory = item.getFactory();
		if(factory instanceof Exception) {
			view.showTipNotification(String.format(ResManager.loadKDString("类型为：%1$s的连接类型保存失败，原因：%2$s。",
				"ConnectionTypeFormPlugin_33", "isc-iscb-platform-formplugin"), number, s(factory)));
			args.setCancel(true);
		}
	}
	
	private boolean checkScript() {
		try {
			// Only factories assignable to ExtensibleConnectionFactory need scripts; any other
			// class passes at once.
			Class<?> clazz = ReflectionUtil.getClass(s(getModel().getValue(FACTORY_CLASS)));
			if(!ExtensibleConnectionFactory.class.isAssignableFrom(clazz)) {
				return true;
			}
			StringBuilder msg = new StringBuilder();
			// The invoke script is required only for non-custom types; the test script is always
			// required.
			if(StringUtil.isEmpty(s(getModel().getValue(INVOKE_SCRIPT_TAG))) && !x(getModel().getValue("iscustom"))) {
				msg.append(ResManager.loadKDString("API调用脚本为空",
					"ConnectionTypeFormPlugin_15", "isc-iscb-platform-formplugin"));
			}
			if(StringUtil.isEmpty(s(getModel().getValue(TEST_SCRIPT_TAG)))) {
				if(msg.length() > 0) {
					msg.append(", ");
				}
				msg.append(ResManager.loadKDString("服务器状态测试脚本为空",
					"ConnectionTypeFormPlugin_16", "isc-iscb-platform-formplugin"));
			}
			if(msg.length() <= 0) {
				return true;
			}
			// Messages are joined with ", " and closed with '。'. For example, both empty gives
			// "API调用脚本为空, 服务器状态测试脚本为空。". A class lookup failure goes to the catch and returns
			// false.
			msg.append('。');
			getView().showMessage(msg.toString());
			return false;
		} catch (Exception e1) {
			getView().showErrorNotification(String.format(ResManager.loadKDString("根据连接器工厂类路径未找到该类，错误信息：%s",
				"ConnectionTypeFormPlugin_34", "isc-iscb-platform-formplugin"), e1.getMessage()));
			return false;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Both refresh_env and enable reset the shared database environment. Only refresh_env
		// reports success.
		if(REFRESH_ENV.equals(operateKey)) {
			DatabaseType.resetEnvironment();
			getView().showSuccessNotification(ResManager.loadKDString("刷新环境成功。",
				"ConnectionTypeFormPlugin_18", "isc-iscb-platform-formplugin"));
		}else if("save".equals(operateKey) || "modify".equals(operateKey)) {
			// save and modify leave the view editable, while a successful form_save switches it to
			// view. Caching the show parameter keeps that status for later requests.
			getView().setStatus(OperationStatus.EDIT);
			getView().cacheFormShowParameter();
		}else if("form_save".equals(operateKey) && args.getOperationResult().isSuccess()) {
			getView().setStatus(OperationStatus.VIEW);
			getView().cacheFormShowParameter();
		}
		else if("enable".equals(operateKey)) {
			DatabaseType.resetEnvironment();
		}else if("chosepic".equals(operateKey)) {
			// The chosen logo path returns under getLogoPath and goes into logotemp. setLogoField
			// later cuts it down to the file name.
			FormOpener.showForm(this, "isc_connection_logo", ResManager.loadKDString("连接类型Logo",
				"ConnectionTypeFormPlugin_19", "isc-iscb-platform-formplugin"), null, "getLogoPath");
		}else if("preview".equals(operateKey)) {
			preDataLinkView();
		}else if(TEST_SCRIPT.equals(operateKey)) {
			Map<String, Object> params = new HashMap<>();
			// The test tab gets this type's id and the current status. Its return is handled by
			// the TEST_SCRIPT branch of closedCallBack.
			OperationStatus status = getView().getFormShowParameter().getStatus();
			params.put("con_type", getModel().getValue("id"));
			params.put("status", status.name());
			FormOpener.showTabForm(this, "isc_con_type_test", "", params, TEST_SCRIPT);
		}
		
	}
	
	private void preDataLinkView() {
		// Preview needs a saved id. It opens the common link form modally in ADDNEW status, with
		// this type's number and id as dum_link.
		String id = s(getModel().getValue("id"));
		if(id != null) {
			Map<String, Object> params = new HashMap<>();
			params.put("number", getModel().getValue("number"));
			params.put("dum_link", id);
			BillShowParameter param = new BillShowParameter();
			param.setFormId("isc_database_link_common");
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setStatus(OperationStatus.ADDNEW);
			param.setCustomParams(params);
			getView().showForm(param);
		}else {
			getView().showTipNotification(ResManager.loadKDString("请先保存数据。",
				"ConnectionTypeFormPlugin_20", "isc-iscb-platform-formplugin"));
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// getFormNumber is handled first because its return data is a selected-row collection.
		// Every other branch casts the return data to a Map.
		if("getFormNumber".equals(actionId)) {
			setConfigForm(e);
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>)e.getReturnData();
		// A cancelled or empty return stops here, so the fields keep their old values.
		if(params == null || params.isEmpty()) {
			return;
		}
		// When the editor asks to reopen as a tab, the caption and actionId come from the returned
		// data. The tab's later close then reaches the matching branch below.
		if("new_tab".equals(params.get("operate"))) {
			String caption = (String) params.get("caption");
			String opeActionId = (String) params.get("actionId");
			ScriptCommonUtil.showTabEditor(this, caption, params, opeActionId);
		}else if(GET_LOGIN_SCRIPT.equals(actionId)) {
			getModel().setValue(LOGIN_SCRIPT, params.get("remark"));
			getModel().setValue(LOGIN_SCRIPT_TAG, params.get("script"));
		}else if(GET_INVOKE_SCRIPT.equals(actionId)) {
			getModel().setValue(INVOKE_SCRIPT, params.get("remark"));
			getModel().setValue(INVOKE_SCRIPT_TAG, params.get("script"));
		}else if(GET_TEST_SCRIPT.equals(actionId)) {
			getModel().setValue(TEST_SCRIPT, params.get("remark"));
			getModel().setValue(TEST_SCRIPT_TAG, params.get("script"));
		}else if(GET_REFRESH_SCRIPT.equals(actionId)) {
			getModel().setValue(REFRESH_SCRIPT, params.get("remark"));
			getModel().setValue(REFRESH_SCRIPT_TAG, params.get("script"));
		}else if("getLogoPath".equals(actionId)) {
			getModel().setValue("logotemp", params.get("logo"));
		}else if("get_reg_script".equals(actionId)) {
			getModel().setValue("reg_event_script", params.get("remark"));
			getModel().setValue("reg_event_script_tag", params.get("script"));
		}else if("get_unreg_script".equals(actionId)) {
			getModel().setValue("unreg_event_script", params.get("remark"));
			getModel().setValue("unreg_event_script_tag", params.get("script"));
		}else if("get_evt_handle_script".equals(actionId)) {
			getModel().setValue("event_handle_script", params.get("remark"));
			getModel().setValue("event_handle_script_tag", params.get("script"));
		}
		else if(TEST_SCRIPT.equals(actionId)) {
			// The test tab can change the login, refresh and test script bodies, so all three are
			// written back. Their remark fields stay as they were.
			getModel().setValue(LOGIN_SCRIPT_TAG, params.get("login_editor"));
			getModel().setValue(REFRESH_SCRIPT_TAG, params.get("refresh_editor"));
			getModel().setValue(TEST_SCRIPT_TAG, params.get("test_editor"));
		}
		
		// Sits outside the else-if chain. Its action id matches none of the branches above, so
		// only this block runs for it.
		if("returnEnumValues".equals(actionId)) {
			Object new_values = params.get("new_values");
			DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			// A negative index skips the write, but the grid is still refreshed. The new values
			// are stored as the string from Json.toString.
			int row_index = D.i(params.get("row_index"));
			if(row_index >=0) {
				entryentity.get(row_index).set("enum_values", Json.toString(new_values, true));
			}
			getView().updateView("entryentity");
		}
	}
	
	private void setConfigForm(ClosedCallBackEvent e) {
		// Exactly one selected row is needed. With none or several, the config form stays
		// unchanged.
		ListSelectedRowCollection list = (ListSelectedRowCollection) e.getReturnData();
		if(list == null || list.size() != 1){
			return;
		}
		ListSelectedRow row = list.get(0);
		 getModel().setValue(CONFIG_FORM, row.getNumber());
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if("factory_class".equals(name)){
			// Checks the new value straight from the change set. This also shows or hides the
			// script and event panels.
			checkConnectorFactoryClassValid(s(e.getChangeSet()[0].getNewValue()));
		}else if(CONFIG_FORM.equals(name)) {
			checkConfigFormValid();
		}else if ("iscustom".equals(name)) {
			// Only turning custom on seeds the defaults. Turning it off leaves the entry as it is
			// until save clears it.
			if (x(getModel().getValue("iscustom"))) {
				initParamsEntry();
			}
		}else if("authorization_type".equals(name)) {
			// Only a single-value change is handled.
			if(e.getChangeSet().length != 1) {
				return;
			}
			updateAuthInfo(e);
		}
	}
	
	/**
	 * For example, changing the type from A to B removes the rows whose numbers are in A's preset
	 * list, appends B's preset rows, and replaces the login script. Rows with other numbers stay.
	 * Clearing the type only removes rows.
	 */
	private void updateAuthInfo(PropertyChangedArgs e) {
		// 刷新鉴权参数分录
		ChangeData changeData = e.getChangeSet()[0];
		String oldValue = s(changeData.getOldValue());
		String newValue = s(changeData.getNewValue());
		DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// The old type's rows are removed before new rows are added; both steps work on the same
		// entry collection, and the view is refreshed once afterwards.
		if(oldValue != null) {
			// 去除老的对应的鉴权参数分录参数
			deleteOldAuthorizationInfo(oldValue, entryentity);
		}
		if(newValue != null) {
			// 将新的参数信息装在鉴权参数分录里
			setNewAuthorizationInfo(newValue, entryentity);
		}
		getView().updateView("entryentity");
	}

	/**
	 * Only "Username" and "Password" get localized labels; any other name is returned as given.
	 */
	private String getDesc(String s) {
		if("Username".equals(s)) {
			return ResManager.loadKDString("用户名",
					"ConnectionTypeFormPlugin_52", "isc-iscb-platform-formplugin");
		}else if("Password".equals(s)) {
			return ResManager.loadKDString("密码",
					"ConnectionTypeFormPlugin_53", "isc-iscb-platform-formplugin");
		}
		return s;
	}
	
	private void setNewAuthorizationInfo(String newValue, DynamicObjectCollection entryentity) {
		List<Map<String, Object>> list = authType.get(newValue);
		// Rows are appended without checking for an existing number, so a number already in the
		// entry appears twice.
		for (Map<String, Object> map : list) {
			DynamicObject item = entryentity.addNew();
			item.set("params_number", map.get("params_number"));
			// 处理翻译问题
			String params_name = s(map.get("params_name"));
			item.set("params_name", getDesc(params_name));
			item.set("params_type", map.get("params_type"));
			item.set("params_preset", map.get("params_preset"));
		}
		// 修改脚本
		String newLoginScript = authLoginScript.get(newValue);
		getModel().setValue(LOGIN_SCRIPT, String.format(ResManager.loadKDString("默认登录脚本（%s 鉴权方式）", "ConnectionTypeFormPlugin_45", "isc-iscb-platform-formplugin"), newValue));
		getModel().setValue(LOGIN_SCRIPT_TAG, newLoginScript);
	}
	
	private void deleteOldAuthorizationInfo(String oldValue, DynamicObjectCollection entryentity) {
		List<Map<String, Object>> oldValueList = authType.get(oldValue);
		// Removal matches only params_number. Any row with a matching number is removed, including
		// one the user added by hand.
		List<String> oldKeys = new ArrayList<>(oldValueList.size());
		for (Map<String, Object> map : oldValueList) {
			String params_number = s(map.get("params_number"));
			oldKeys.add(params_number);
		}
		entryentity.removeIf(dynamicObject -> {
			String params_number = s(dynamicObject.get("params_number"));
			return oldKeys.contains(params_number);
		});
	}
	
	private void checkConfigFormValid() {
		if("isc_database_link".equals(s(getModel().getValue(CONFIG_FORM)))) {
			// The bare isc_database_link form is not accepted. Clearing it fires this property
			// again, but "" no longer matches, so the check does not repeat.
			getModel().setValue(CONFIG_FORM, "");
			getView().showMessage(ResManager.loadKDString("自定义连接器必须使用其专属的连接配置界面，类似“云之家”的“isc_database_link_yzj”。",
				"ConnectionTypeFormPlugin_21", "isc-iscb-platform-formplugin"));
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}
	@Override
	public void afterBindData(EventObject e) {
		// Runs on every open, so panel visibility follows the loaded factory class before any
		// edit.
		checkConnectorFactoryClassValid(s(getModel().getValue(FACTORY_CLASS)));
		
		String logopath = s(getModel().getValue("logo"));
		String url = DatabaseLinkUtil.getLogoUrl();
		url+="/kingdee/isc/connection_type_logo/";
		// With no stored logo, the default image under the logo base URL is shown. Otherwise the
		// stored name is resolved through ConnectionTypeLogoUtil.
		getModel().setValue("logotemp", logopath==null?url+"default_logo.png":url+ConnectionTypeLogoUtil.getRealLogoPath(logopath));
		
		String domain = s(getModel().getValue("domain"));
		getModel().setValue("domain", domain == null ? ConnectionTypeChooseFormPlugin.Domain.F : domain);
		// Only brand-new records are marked custom and seeded. Copies carry form_copy_type from
		// afterCopyData and keep their copied values.
		if(s(getModel().getValue("id")) == null && !"true".equals(s(getView().getPageCache().get("form_copy_type")))) {
			// 新增时
			getModel().setValue("iscustom", true);
			initParamsEntry();
		}
		getView().setVisible(!SystemContext.isProcEnv(), "baritemap");
	}

	/**
	 * 初始化参数分录与配置表单
	 */
	private void initParamsEntry() {
		getModel().setValue(CONFIG_FORM, "isc_database_link_common");
		String factoryClass = s(getModel().getValue(FACTORY_CLASS));
		if (!"kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory".equals(factoryClass)
				&& !"kd.isc.iscb.platform.core.connector.webapi.SupportWebhookWebApiFactory".equals(factoryClass)) {
			getModel().setValue(FACTORY_CLASS, "kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory");
		} else {
			// Writes back the same class name when it is already one of the two accepted
			// factories.
			getModel().setValue(FACTORY_CLASS, factoryClass);
		}
		DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		if(!collection.isEmpty()) {
			return;
		}
		collection.clear();
		DynamicObject ipObj = collection.addNew();
		ipObj.set("params_number", "server_ip");
		ipObj.set("params_name", ResManager.loadKDString("服务器IP或域名", "ConnectionTypeFormPlugin_22", "isc-iscb-platform-formplugin"));
		ipObj.set("params_type", "string");
		// The preset flag marks the row for beforeDeleteRow, which refuses single-row deletes of
		// such rows.
		ipObj.set("params_preset", true);

		DynamicObject portObj = collection.addNew();
		portObj.set("params_number", "server_port");
		portObj.set("params_name", ResManager.loadKDString("端口", "ConnectionTypeFormPlugin_23", "isc-iscb-platform-formplugin"));
		portObj.set("params_type", "long");
		portObj.set("params_preset", true);

		DynamicObject httpObj = collection.addNew();
		httpObj.set("params_number", "http_protocal");
		httpObj.set("params_name", ResManager.loadKDString("HTTP协议", "ConnectionTypeFormPlugin_24", "isc-iscb-platform-formplugin") );
		httpObj.set("params_type", "string");
		httpObj.set("params_preset", true);
		
		getView().updateView("entryentity");
	}

	private boolean checkConnectorFactoryClassValid(String className) {
		// An empty class hides both the script panel and the event panel and returns false. On the
		// failure paths below, visibility is left as it was.
		if(StringUtil.isEmpty(className)) {
			getView().setVisible(Boolean.FALSE, "flexpanelap", "flexpanelap_evt");
			return false;
		}
		try {
			Class<?> factoryClazz = ReflectionUtil.getClass(className);
			Class<ConnectionFactory> connectionClass = ConnectionFactory.class;
			Class<MessageQueueServerFactory> mqClass = MessageQueueServerFactory.class;
			// The class must be assignable to ConnectionFactory or MessageQueueServerFactory; if
			// it is neither, an error is shown.
			if(!connectionClass.isAssignableFrom(factoryClazz) 
					&& !mqClass.isAssignableFrom(factoryClazz)) {
				String text = String.format(
						ResManager.loadKDString(
								"连接器工厂类必须实现业务系统接口（%1$s）或消息服务器接口（%2$s）。",
								"ConnectionTypeFormPlugin_35", "isc-iscb-platform-formplugin"),
						connectionClass.getName(), mqClass.getName());
				getView().showErrorNotification(text);
				return false;
			}
			// A message-queue factory also needs a number not already used by a default MQ combo
			// item.
			if(mqClass.isAssignableFrom(factoryClazz)) {
				String number = s(getModel().getValue("number"));
				boolean existMqNumber = existMqNumber(number);
				if(existMqNumber) {
					getView().showErrorNotification(String.format(ResManager.loadKDString(
							"%s: “编码”已存在，请修改。", "ConnectionTypeFormPlugin_36", "isc-iscb-platform-formplugin"), number));
					return false;
				}
			}
			// flexpanelap is shown only for extensible factories, and flexpanelap_evt only for
			// webhook-capable web API factories.
			getView().setVisible(ExtensibleConnectionFactory.class.isAssignableFrom(factoryClazz), "flexpanelap");
			getView().setVisible(SupportWebhookWebApiFactory.class.isAssignableFrom(factoryClazz), "flexpanelap_evt");
			return true;
		}catch(Exception ex) {
			getView().showErrorNotification(
					String.format(ResManager.loadKDString("根据连接器工厂类路径未找到该类，错误信息：%s",
						"ConnectionTypeFormPlugin_34", "isc-iscb-platform-formplugin"), ex.getMessage()));
			return false;
		}
	}
	
	private boolean existMqNumber(String number) {
		// Compares each default item's value with the number. A null number never matches, because
		// equals(null) is false.
		List<ComboItem> list = InitBindDataUtil.getDefaultMq();
		for (ComboItem comboItem : list) {
			if(comboItem.getValue().equals(number)) {
				return true;
			}
		}
		return false;
	}
	
	private List<String> getInnerVariablesHaveSession() {
		// getInnerVariables builds a new list on each call, so the additions here do not reach
		// other callers.
		List<String> variables = getInnerVariables();
		variables.add("$session");
		variables.add("Relogin");
		return variables;
	}
	
	private List<String> getInnerVariablesHave$data() {
		// Adds $data on its own fresh copy of the base list, for the event scripts.
		List<String> variables = getInnerVariables();
		variables.add("$data");
		return variables;
	}
	
	private List<String> getInnerVariables() {
		// These names are offered to the editor as context variables. The list is mutable so the
		// two variants above can append to it.
		List<String> variables = new ArrayList<>();
		variables.add("$protocal");
		variables.add("this");
		variables.add("$ip");
		variables.add("$website");
		variables.add("$port");
		variables.add("$user");
		variables.add("$password");
		variables.add("$lang");
		variables.add("$data_center");
		variables.add("$web_app");
		variables.add("$tenant_id");
		variables.add("$account_id");
		variables.add("$app_id");
		variables.add("$app_securet");
		return variables;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// 判断是不是禁用
		if("disable".equals(evt.getCallBackId())) {
			if(evt.getResult() == MessageBoxResult.Yes) {// 执行禁用操作
				getView().invokeOperation("disable");
				getView().invokeOperation("modify");
			}
		}
	}
	
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		int[] row = e.getRowIndexs();
		// Only single-row deletes are checked. A multi-row delete goes ahead even if it includes
		// preset rows.
		if(row.length == 1) {
			DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			DynamicObject object = collection.get(row[0]);
			if(x(object.get("params_preset"))) {
				getView().showTipNotification(ResManager.loadKDString("预置的鉴权参数不允许删除。",
					"ConnectionTypeFormPlugin_28", "isc-iscb-platform-formplugin"));
				e.setCancel(true);
			}
		}
	}
	
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// Read in afterBindData to tell a copy from a new record, since neither has an id yet.
		getView().getPageCache().put("form_copy_type", "true");
	}
}
