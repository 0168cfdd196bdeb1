/*
 * Backs the editor form of an OpenAPI node in a service flow. It fills two tree grids, one for
 * request body parameters and one for response parameters, from the node's saved custom
 * parameters, from a chosen OpenAPI's metadata, or from imported JSON, and hands the edited
 * configuration back through getReturnData. Rows in each tree link by id and pid, where pid 0
 * means top level, and coverToMap turns a tree into an id-keyed map that the assignment checks and
 * the dotted full names walk. Reloads are split across beforeDoOperation, which asks for
 * confirmation, and confirmCallBack, which does the work. Dialogs opened from click and
 * afterDoOperation report back through closedCallBack, matched by action id.
 */
package kd.isc.iscb.formplugin.sf;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

/**
 * Module           :服务流编辑-OpenApi节点表单插件
 * 
 * OpenApi组件配置页面插件.
 */
public class OpenAPISdkEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const {
	// 日志
	private static Log logger = LogFactory.getLog(OpenAPISdkEditorFormPlugin.class);
	// 静态OpenAPI响应信息
	private static Map<String, Object> saveResp;
	/**
	 * The five response templates are static, so they are read once per class load and shared by
	 * every form instance. setDefaultResponse passes them to jsonToResponse as if they were
	 * imported JSON.
	 */
	private static Map<String, Object> saveRespWithoutStatus;
	private static Map<String, Object> queryResp;
	private static Map<String, Object> queryRespWithoutStatus;
	private static Map<String, Object> defaultResp;

	/**
	 * 从资源文件里面解析朝映现有OpenAPI响应结构
	 */
	static {
		// Each template sits under its own top-level key of the resource. If a key is absent, its
		// field stays null, and jsonToResponse then shows a tip instead of building rows. Only an
		// IOException falls back to empty maps, which later produce an empty response tree.
		try (InputStream in = OpenAPISdkEditorFormPlugin.class.getResourceAsStream("/openapi/openapi_resp.json")) {
			String jsonStr = NetUtil.readText(in);
			Map<String, Object> parseJson = (Map<String, Object>) Script.parseJson(jsonStr);
			saveResp = (Map<String, Object>) parseJson.get("save_resp");
			saveRespWithoutStatus = (Map<String, Object>) parseJson.get("save_resp_without_status");
			queryResp = (Map<String, Object>) parseJson.get("query_resp");
			queryRespWithoutStatus = (Map<String, Object>) parseJson.get("query_resp_without_status");
			defaultResp = (Map<String, Object>) parseJson.get("default_resp");
		} catch (IOException e) {
			saveResp = new HashMap<>();
			saveRespWithoutStatus = new HashMap<>();
			queryResp = new HashMap<>();
			queryRespWithoutStatus = new HashMap<>();
			defaultResp = new HashMap<>();
			logger.warn("OpenAPI响应信息渲染时，解析失败，原因是：", e);
		}
	}

	/**
	 * Model field keys double as keys in the node's custom parameter map, so beforeBindData and
	 * getReturnData read and write the same names.
	 */
	private static final String API_URL_FORMAT = "api_urlformat";
	private static final String API_INFO = "api_info";
	private static final String IS_ALL_RESP = "is_all_resp";

	// 请求返回值参数
	private static final String REQ_INFO = "req_info";
	/**
	 * REQ_INFO and RESP_INFO hold lists of row maps. getReturnData writes them, and initReqEntries
	 * and initRespEntries read them back on the next open.
	 */
	private static final String RESP_INFO = "resp_info";
	// 参数序列(请求、返回)
	private static final String ID = "id";
	/**
	 * Every tree row carries a generated or copied id, and its pid names the parent row's id. A
	 * pid of 0 marks a top-level row, matching the synthetic root that coverToMap keys at 0L.
	 */
	private static final String PID = "pid";

	/**
	 * Field keys of the request tree entry. The fixed value and the variable are mutually
	 * exclusive per row and along each ancestor or descendant path; see
	 * reqVarSetCancelBeforePostBack.
	 */
	private static final String TREE_BODY = "tree_body";
	private static final String RELOAD_REQ = "reload_req";
	private static final String REQ_BODY_P_NAME = "req_body_p_name";
	private static final String REQ_BODY_P_TYPE = "req_body_p_type";
	private static final String REQ_BODY_P_REQUIRED = "req_body_p_required";
	private static final String REQ_BODY_P_IS_ARRAY = "req_body_p_is_array";
	private static final String REQ_BODY_P_DEFAULT_VALUE = "req_body_p_default_value";
	private static final String REQ_BODY_P_DES = "req_body_p_des";
	private static final String REQ_BODY_P_FIXED_VALUE = "req_body_p_fixed_value";
	private static final String REQ_BODY_P_VAR = "req_body_p_var";

	/**
	 * Field keys of the response tree entry. A non-null RESP_VAR value may appear on at most one
	 * row; see respVarSetCancelBeforePostBack.
	 */
	private static final String TREE_RESP = "tree_resp";
	private static final String RELOAD_RESP = "reload_resp";
	private static final String RESP_P_NAME = "resp_p_name";
	private static final String RESP_P_TYPE = "resp_p_type";
	private static final String RESP_P_IS_ARRAY = "resp_p_is_array";
	private static final String RESP_P_DES = "resp_p_des";
	private static final String RESP_VAR = "resp_var";

	/**
	 * Operation keys that also serve as action ids, so the JSON dialog opened in afterDoOperation
	 * comes back to the matching branch of closedCallBack.
	 */
	private static final String JSON_IMPORT_REQ = "json_import_req";
	private static final String JSON_IMPORT_RESP = "json_import_resp";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These keys are the only controls handled by click. The two variable keys open the
		// variable selector, the two wait keys open the retry script editor, and the remaining two
		// open the API picker or the chosen API.
		addClickListeners(API_URL_FORMAT, "vector_api", REQ_BODY_P_VAR, RESP_VAR, "wait_for_premise",
				"wait_for_on_failed");
	}

	/**
	 * Title:展示数据操作，需要把之前选定api编码，title等信息回显
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The node configuration arrives as custom parameters of the show parameter. The same map
		// object is filled and returned by getReturnData.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		long flowId = D.l(params.get("flow"));
		boolean editable = D.x(params.get("editable"));

		Label node_labelap = getView().getControl("node_labelap");
		node_labelap.setText(ResManager.loadKDString("\u6ce8\u610f\uff1a\u6b64\u8282\u70b9\u7684\u4f7f\u7528\u4f9d\u8d56\u5f53\u524d\u73af\u5883OpenAPI\uff0c\u4f46\u4e0d\u5bf9OpenAPI\u8d44\u6e90\u6570\u636e\u505a\u5f3a\u5f15\u7528\uff0c\u5f53\u6d89\u53ca\u5bfc\u5165\u5bfc\u51fa\u6216\u73af\u5883\u8fc1\u79fb\u65f6\uff0c\u9700\u540c\u6b65\u4eba\u5de5\u5904\u7406OpenAPI\u7684\u6570\u636e\u8fc1\u79fb\u3002",
				"OpenAPISdkEditorFormPlugin_15", "isc-iscb-platform-formplugin"));

		// The form stays editable only when a flow id is present and the caller passes editable as
		// true. Otherwise it opens read-only, and afterDoOperation then closes it on any
		// operation.
		if (flowId != 0 && editable) {
			BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
		} else {
			getView().setStatus(OperationStatus.VIEW);
		}
		// Header fields are set before initParamEntries because initRespEntries reads IS_ALL_RESP
		// back from the model to decide whether to seed the $result row.
		getModel().setValue("title", params.get("title"));
		getModel().setValue(API_URL_FORMAT, params.get(API_URL_FORMAT));
		getModel().setValue(API_INFO, params.get(API_INFO));
		getModel().setValue(IS_ALL_RESP, params.get(IS_ALL_RESP));
		getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));

		initParamEntries(params);

		// Filling the model above counts as a change. Resetting the flag keeps the freshly opened
		// form from looking edited.
		getModel().setDataChanged(false);
	}

	/** 服务流加载时候，对请求，响应参数初始化. */
	private void initParamEntries(Map<String, Object> params) {
		// Request rows are restored before response rows; the two trees do not depend on each
		// other.
		initReqEntries(params);
		initRespEntries(params);
	}

	/** 服务流加载，请求数据初始化. */
	private void initReqEntries(Map<String, Object> params) {
		DynamicObjectCollection treeBody = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_BODY);
		Object reqObj = params.get(REQ_INFO);
		// A missing, non-list or empty REQ_INFO leaves whatever rows the entry already holds. Only
		// a non-empty list replaces them, copying id, pid and seq verbatim so saved parent links
		// and order survive.
		if (reqObj instanceof List) {
			List<Map<String, Object>> reqInfo = (List<Map<String, Object>>) reqObj;
			if (!reqInfo.isEmpty()) {
				treeBody.clear();
				for (Map<String, Object> req : reqInfo) {
					DynamicObject item = treeBody.addNew();
					item.set(ID, req.get(ID));
					item.set(PID, req.get(PID));
					item.set("seq", req.get("seq"));
					item.set(REQ_BODY_P_NAME, req.get(REQ_BODY_P_NAME));
					item.set(REQ_BODY_P_TYPE, req.get(REQ_BODY_P_TYPE));
					item.set(REQ_BODY_P_REQUIRED, req.get(REQ_BODY_P_REQUIRED));
					item.set(REQ_BODY_P_IS_ARRAY, req.get(REQ_BODY_P_IS_ARRAY));
					item.set(REQ_BODY_P_DEFAULT_VALUE, req.get(REQ_BODY_P_DEFAULT_VALUE));
					item.set(REQ_BODY_P_DES, req.get(REQ_BODY_P_DES));
					item.set(REQ_BODY_P_FIXED_VALUE, req.get(REQ_BODY_P_FIXED_VALUE));
					item.set(REQ_BODY_P_VAR, req.get(REQ_BODY_P_VAR));
				}
				getView().updateView(TREE_BODY);
			}
		}

	}

	/** 服务流加载，响应数据初始化. */
	private void initRespEntries(Map<String, Object> params) {
		DynamicObjectCollection treeResp = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_RESP);
		Object respObj = params.get(RESP_INFO);
		// Read from the model rather than from params. When params has no IS_ALL_RESP, the model
		// value is whatever the field already holds after the setValue in beforeBindData.
		boolean isAllResp = D.x(getModel().getValue(IS_ALL_RESP));
		// 没有响应信息且为完整响应时，填充$result
		if (respObj == null && params.get(IS_ALL_RESP) == null && isAllResp) {
			// Fires only when nothing about the response was saved and the flag is on, so a new
			// node with full response enabled starts with the single $result row. For example,
			// params with neither resp_info nor is_all_resp and a true model flag yield one row
			// named $result, pid 0, type unknown.
			treeResp.clear();
			addNewAllResultRespItem(treeResp);
			getView().updateView(TREE_RESP);
		} else if (respObj instanceof List) {
			// Saved response rows are restored as-is, including RESP_VAR assignments. An empty
			// list leaves the tree untouched, just like the request side.
			List<Map<String, Object>> resp_info = (List<Map<String, Object>>) respObj;
			if (!resp_info.isEmpty()) {
				treeResp.clear();
				for (Map<String, Object> resp : resp_info) {
					DynamicObject item = treeResp.addNew();
					item.set(ID, resp.get(ID));
					item.set(PID, resp.get(PID));
					item.set("seq", resp.get("seq"));
					item.set(RESP_P_NAME, resp.get(RESP_P_NAME));
					item.set(RESP_P_TYPE, resp.get(RESP_P_TYPE));
					item.set(RESP_P_IS_ARRAY, resp.get(RESP_P_IS_ARRAY));
					item.set(RESP_P_DES, resp.get(RESP_P_DES));
					item.set(RESP_VAR, resp.get(RESP_VAR));
				}
				getView().updateView(TREE_RESP);
			}
		}
	}

	/** Title:操作之前的事件，重新加载请求或响应前需校验OpenAPI并确认. */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The source is cast to AbstractOperate without a type check, so every operation reaching
		// this form is expected to be one.
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		// Both reload operations need an API URL that still resolves to an openapi_apilist row. A
		// missing URL or a lookup miss cancels with a tip and never reaches the confirmation.
		if (("reload_req").equals(operationKey) || ("reload_resp").equals(operationKey)) {
			String apiUrlformat = D.s(getModel().getValue(API_URL_FORMAT));
			if (apiUrlformat == null) {
				getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u62e9\u7684OpenAPI\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u91cd\u65b0\u52a0\u8f7d\u3002",
						"OpenAPISdkEditorFormPlugin_1", "isc-iscb-platform-formplugin"));
				args.setCancel(true);
				return;
			}
			DynamicObject item = QueryServiceHelper.queryOne("openapi_apilist", "id,apiservicetype",
					new QFilter[] { new QFilter("urlformat", "=", apiUrlformat) });

			if (item == null) {
				getView().showTipNotification(ResManager.loadKDString("\u6839\u636e\u5f53\u524dOpenAPI_URL\u83b7\u53d6\u5230\u7684OpenAPI\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u91cd\u65b0\u52a0\u8f7d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9API\u3002",
						"OpenAPISdkEditorFormPlugin_2", "isc-iscb-platform-formplugin"));
				args.setCancel(true);
				return;
			}
			// The operation key is reused as the confirm callback id, which is how confirmCallBack
			// tells a request reload from a response reload.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operationKey, this);
			getView().showConfirm(ResManager.loadKDString("\u91cd\u65b0\u52a0\u8f7d\u64cd\u4f5c\u4f1a\u6839\u636eOpenAPI\u6a21\u578b\u4fe1\u606f\u8986\u76d6\u5f53\u524d\u4fe1\u606f\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\u64cd\u4f5c\uff1f",
					"OpenAPISdkEditorFormPlugin_3", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo,
					confirmCallBacks);
			// The operation is cancelled even after showing the confirmation. The reload itself
			// happens only in confirmCallBack when the user answers Yes, so the framework's own
			// handling of the operation never runs.
			args.setCancel(true);
		}
	}

	/** Title:消息对话框关闭后，用户确认则重新加载OpenAPI数据. */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		// Any answer other than Yes, including closing the box, discards the reload.
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		if (("reload_req").equals(callBackId) || ("reload_resp").equals(callBackId)) {
			String apiUrlformat = D.s(getModel().getValue(API_URL_FORMAT));
			// The API is looked up again by URL because the confirmation is asynchronous. The
			// apiservicetype column then picks the entity that holds the full metadata through
			// getApiEntityName.
			DynamicObject item = QueryServiceHelper.queryOne("openapi_apilist", "id,apiservicetype",
					new QFilter[] { new QFilter("urlformat", "=", apiUrlformat) });
			DynamicObject api = BusinessDataServiceHelper.loadSingle(item.get("id"),
					getApiEntityName(D.i(item.get("apiservicetype"))));
			if (api != null) {
				// Each reload rebuilds only its own tree. Any fixed values or variables configured
				// in that tree are lost, since the rebuilt rows start with them null.
				if (("reload_req").equals(callBackId)) {
					setDefaultRequest(api);
				} else {
					setDefaultResponse(api);
				}
				getView().showSuccessNotification(ResManager.loadKDString("\u5df2\u91cd\u65b0\u52a0\u8f7d\u5e76\u8986\u76d6\u5230\u5f53\u524d\u9875\u9762\uff0c\u8bf7\u6309\u9700\u91cd\u65b0\u914d\u7f6e\u3002",
						"OpenAPISdkEditorFormPlugin_4", "isc-iscb-platform-formplugin"));
			}
		}
	}

	/** Title:响应确定操作提交数据，以及打开json导入页面. */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// In a read-only form, every completed operation simply closes the view, so the branches
		// below run only while editing.
		if (!D.x(getView().getFormShowParameter().getCustomParam("editable"))) {
			getView().close();
			return;
		}
		if ("btnok".equals(operateKey)) {
			// The OK button is evaluated only when its operation succeeded. Failures are reported
			// through getValidators instead.
			if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
				checkOpResultAndShowTipsMsg(args);
			}
		} else if (JSON_IMPORT_REQ.equals(operateKey)) {
			// Both JSON imports open the same data-content form with empty parameters. The action
			// id alone decides which tree the returned text is written into.
			FormOpener.showForm(this, "isc_data_content",
					ResManager.loadKDString("\u5bfc\u5165\u8bf7\u6c42\u4fe1\u606f\uff08json\u683c\u5f0f\uff09", "OpenAPISdkEditorFormPlugin_5", "isc-iscb-platform-formplugin"),
					new HashMap<String, Object>(), JSON_IMPORT_REQ);
		} else if (JSON_IMPORT_RESP.equals(operateKey)) {
			FormOpener.showForm(this, "isc_data_content",
					ResManager.loadKDString("\u5bfc\u5165\u54cd\u5e94\u4fe1\u606f\uff08json\u683c\u5f0f\uff09", "OpenAPISdkEditorFormPlugin_6", "isc-iscb-platform-formplugin"),
					new HashMap<String, Object>(), JSON_IMPORT_RESP);
		}
	}

	/** Title:点击事件，OpenApi选择对话框、查看OpenAPI、变量选择及重试脚本. */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Every registered control is handled by this method; keys not in registerListener fall
		// through all branches and do nothing.
		String key = ((Control) evt.getSource()).getKey();
		if (API_URL_FORMAT.equals(key)) {
			// 弹对话框
			FormOpener.showF7(this, "openapi_apilist", new QFilter[] { new QFilter("version", "=", "2") }, "get_api", false, false, true);
		} else if ("vector_api".equals(key)) {
			// Viewing the API needs the stored URL to still match an openapi_apilist row. The
			// row's apiservicetype then selects which entity form to open modally.
			String apiUrlformat = D.s(getModel().getValue(API_URL_FORMAT));
			if (apiUrlformat == null) {
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9OpenAPI\u3002", "OpenAPISdkEditorFormPlugin_7", "isc-iscb-platform-formplugin"));
				return;
			}
			DynamicObject item = QueryServiceHelper.queryOne("openapi_apilist", "id,apiservicetype",
					new QFilter[] { new QFilter("urlformat", "=", apiUrlformat) });
			if (item != null) {
				FormOpener.showBaseView(this, getApiEntityName(D.i(item.get("apiservicetype"))), item.get("id"), ShowType.Modal, new HashMap<>());
			} else {
				getView().showTipNotification(String
						.format(ResManager.loadKDString("URL\u4e3a\uff1a%s \u7684OpenAPI\u5728\u7cfb\u7edf\u4e2d\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664\uff0c\u65e0\u6cd5\u67e5\u770b\u3002", "OpenAPISdkEditorFormPlugin_8", "isc-iscb-platform-formplugin"), apiUrlformat));
			}
		} else if (REQ_BODY_P_VAR.equals(key) || RESP_VAR.equals(key)) {
			// The selector receives the flow id and the clicked field key. It returns the key with
			// its answer, so closedCallBack knows whether the chosen variable belongs to the
			// request or the response tree.
			Map<String, Object> param = new HashMap<>();
			param.put("flow_id", getView().getFormShowParameter().getCustomParam("flow"));
			param.put("key", key);
			EditorUtil.variableSelectorAddNewFlowProp(this, param);
			FormOpener.showForm(this, "isc_sf_var_selector",
					ResManager.loadKDString("\u9009\u62e9\u53d8\u91cf", "EditorUtil_2", "isc-iscb-platform-formplugin"), param,
					"get_property");
		} else if ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)) {
			// The current script text is handed over, and the field key doubles as the callback
			// action id, so retryScriptFormCallBack writes the result back into the same field.
			ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
		}
	}

	/** Title:对应Api类型的实体. */
	private String getApiEntityName(int apiservicetype) {
		// Maps the numeric apiservicetype stored on openapi_apilist to the entity holding that
		// kind of API. For example, 2 gives openapi_customapi. Any value outside 0 to 4 falls back
		// to openapi_apilist, the same as 0.
		switch (apiservicetype) {
		case 0:
			return "openapi_apilist";
		case 1:
			return "open_apiservice";
		case 2:
			return "openapi_customapi";
		case 3:
			return "openapi_scriptapi";
		case 4:
			return "openapi_customservlet";
		default:
			return "openapi_apilist";
		}
	}

	/** 重写编辑框提交出发的事件，加前端控制 REQ_BODY_P_FIXED_VALUE REQ_BODY_P_VAR 不能同时赋值 RESP_VAR 不允许重复赋值. */
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		// Runs before an edited cell reaches the model. Returning true from either helper cancels
		// the post-back, and the helpers have already redrawn the cell with its old value.
		if (e.getSource() instanceof FieldEdit) {
			FieldEdit fieldEdit = (FieldEdit) e.getSource();
			String fieldEditKey = fieldEdit.getKey();
			if (REQ_BODY_P_FIXED_VALUE.equals(fieldEditKey) || REQ_BODY_P_VAR.equals(fieldEditKey)) {
				int rowIndex = e.getRowIndex();
				String newValue = D.s(e.getValue());
				// The fixed value and the variable share one check, which inspects the row's other
				// field plus all ancestor and descendant rows.
				if (reqVarSetCancelBeforePostBack(fieldEditKey, rowIndex, newValue)) {
					e.setCancel(true);
				}
			} else if (RESP_VAR.equals(fieldEditKey)) {
				String newValue = D.s(e.getValue());
				int rowIndex = e.getRowIndex();
				if (respVarSetCancelBeforePostBack(fieldEditKey, rowIndex, newValue)) {
					e.setCancel(true);
				}
			}
		}
	}

	/** 如果响应变量有数据，需要对该变量进行重复性校验，不允许重复赋值. */
	private boolean respVarSetCancelBeforePostBack(String fieldEditKey, int rowIndex, String newValue) {
		// Clearing a cell (null newValue) is always allowed. Only a non-null value is checked
		// against the other rows.
		DynamicObjectCollection treeResp = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_RESP);
		if (newValue != null) {
			DynamicObject selectedRespRow = treeResp.get(rowIndex);
			int rowSeq = D.i(selectedRespRow.get("seq"));
			for (DynamicObject item : treeResp) {
				String respVar = D.s(item.get(RESP_VAR));
				int seq = D.i(item.get("seq"));
				// Rows are told apart by seq, not by list position, so the edited row's own
				// current value never counts as a clash. For example, giving v1 to the row with
				// seq 3 while seq 5 already holds v1 cancels and names row 5 in the tip.
				if (newValue.equals(respVar) && rowSeq != seq) {
					getView().showTipNotification(String.format(
							ResManager.loadKDString("\u54cd\u5e94\u4fe1\u606f\u4e2d\u8f93\u51fa\u53d8\u91cf\u4e0d\u5141\u8bb8\u91cd\u590d\u8d4b\u503c\uff0c\u5df2\u5b58\u5728\u8d4b\u503c\u884c\u53f7\uff1a[%s]\u3002",
									"OpenAPISdkEditorFormPlugin_12", "isc-iscb-platform-formplugin"),
							seq));
					// Redrawing the single cell puts the unchanged model value back on screen
					// after the cancel.
					getView().updateView(fieldEditKey, rowIndex);
					return true;
				}
			}
		}
		return false;
	}

	/** Title:检查父节点同时是否进行了赋值. */
	private boolean checkAllParent(Map<Long, Map<String, Object>> coverToMap, long checkId) {
		// Walks up the pid chain from checkId until it reaches the root id 0. It answers true as
		// soon as one ancestor has a fixed value or a variable.
		Map<String, Object> maps = coverToMap.get(checkId);
		if (checkId != 0) {
			// One ancestor with either assignment is enough, because a parent assigned as a whole
			// cannot also have a child assigned.
			if (D.s(maps.get(REQ_BODY_P_FIXED_VALUE)) != null || D.s(maps.get(REQ_BODY_P_VAR)) != null) {
				return true;
			} else {
				long pid = D.l(maps.get("pid"));
				return checkAllParent(coverToMap, pid);
			}
		}
		return false;
	}

	/** Title:检查所有子节点是否同时进行了赋值. */
	private boolean checkAllChildren(Map<Long, Map<String, Object>> coverToMap, long checkId) {
		// Looks checkId up in the coverToMap result and recurses depth first through each fields
		// list. It answers true at the first descendant holding a fixed value or a variable. A
		// missing id has no known children and answers false.
		Map<String, Object> maps = coverToMap.get(checkId);
		if (maps != null) {
			List<Map<String, Object>> fields = (List<Map<String, Object>>) maps.get("fields");
			for (Map<String, Object> field : fields) {
				if (D.s(field.get(REQ_BODY_P_FIXED_VALUE)) != null || D.s(field.get(REQ_BODY_P_VAR)) != null) {
					return true;
				} else if (checkAllChildren(coverToMap, D.l(field.get(ID)))) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean reqVarSetCancelBeforePostBack(String fieldEditKey, int rowIndex, String newValue) {
		// The check reads the model as it is before the new value lands, so the edited cell still
		// holds its previous content.
		DynamicObjectCollection tree_body = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_BODY);
		if (newValue != null) {
			DynamicObject item = tree_body.get(rowIndex);
			// Only the opposite field of the same row is tested here. Replacing an existing value
			// in the field being edited is allowed.
			String other = REQ_BODY_P_FIXED_VALUE.equals(fieldEditKey)
					? D.s(item.get(REQ_BODY_P_VAR))
					: D.s(item.get(REQ_BODY_P_FIXED_VALUE));
			// 检查是否同时赋值 赋值2个属性
			if (other != null) {
				getView().showTipNotification(ResManager.loadKDString("\u76f4\u63a5\u8d4b\u503c\u4e0e\u53d8\u91cf\u8d4b\u503c\u4e0d\u5141\u8bb8\u540c\u65f6\u914d\u7f6e\u3002",
						"OpenAPISdkEditorFormPlugin_9", "isc-iscb-platform-formplugin"));
				getView().updateView(fieldEditKey, rowIndex);
				return true;
			}
			// The id-keyed map is rebuilt on every check, so it always reflects the current rows.
			// A row appears in its parent's fields only if the parent row comes earlier in the
			// entry.
			Map<Long, Map<String, Object>> coverToMap = coverToMap(tree_body, true);
			// Checks children first, then parents. The first conflict found decides which tip is
			// shown, and the remaining checks are skipped.
			if (checkAllChildren(coverToMap, D.l(item.get(ID)))) {
				getView().showTipNotification(ResManager.loadKDString(
						"\u5f53\u524d\u8282\u70b9\u5176\u4e0b\u7ea7\u8282\u70b9\u5df2\u8fdb\u884c\u8d4b\u503c\uff0c\u4e0d\u5141\u8bb8\u7236\u7ea7\u4e0e\u5b50\u7ea7\u8282\u70b9\u540c\u65f6\u8fdb\u884c\u8d4b\u503c\uff0c\u5efa\u8bae\u66f4\u6539\u5176\u4e0b\u7ea7\u8282\u70b9\u8d4b\u503c\u4fe1\u606f\u540e\uff0c\u518d\u91cd\u65b0\u914d\u7f6e\u3002",
						"OpenAPISdkEditorFormPlugin_10", "isc-iscb-platform-formplugin"));
				getView().updateView(fieldEditKey, rowIndex);
				return true;
			}
			// The walk starts from the parent, not from the row itself, so the row's own old
			// assignment is ignored.
			long pid = D.l(item.get(PID));
			if (checkAllParent(coverToMap, pid)) {
				getView().showTipNotification(ResManager.loadKDString(
						"\u5f53\u524d\u8282\u70b9\u5176\u4e0a\u7ea7\u8282\u70b9\u5df2\u8fdb\u884c\u8d4b\u503c\uff0c\u4e0d\u5141\u8bb8\u7236\u7ea7\u4e0e\u5b50\u7ea7\u8282\u70b9\u540c\u65f6\u8fdb\u884c\u8d4b\u503c\uff0c\u5efa\u8bae\u66f4\u6539\u5176\u7236\u7ea7\u8282\u70b9\u8d4b\u503c\u4fe1\u606f\u540e\uff0c\u518d\u91cd\u65b0\u914d\u7f6e\u3002",
						"OpenAPISdkEditorFormPlugin_11", "isc-iscb-platform-formplugin"));
				getView().updateView(fieldEditKey, rowIndex);
				return true;
			}
		}
		return false;
	}

	/** Title:页面属性变更事件. */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String prop = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// An empty change set carries no values to compare, so nothing reacts.
		if (changeSet.length <= 0) {
			return;
		}
		String newValue = D.s(changeSet[0].getNewValue());
		String oldValue = D.s(changeSet[0].getOldValue());
		if (API_URL_FORMAT.equals(prop)) {
			// Only clearing a previously set API empties both trees. Switching from one API to
			// another leaves the rows, which closedCallBack rebuilds for the new API.
			if (oldValue != null && newValue == null) {
				// 清空请求和响应参数
				DynamicObjectCollection treeBody = getModel().getDataEntity(true)
						.getDynamicObjectCollection(TREE_BODY);
				treeBody.clear();
				getView().updateView(TREE_BODY);
				DynamicObjectCollection tree_resp = getModel().getDataEntity(true)
						.getDynamicObjectCollection(TREE_RESP);
				tree_resp.clear();
				getView().updateView(TREE_RESP);
			}
		} else if (REQ_BODY_P_FIXED_VALUE.equals(prop)) {
			// Covers fixed values that reach the model without going through beforeFieldPostBack.
			// Setting a fixed value for the first time silently drops an existing variable on that
			// row and tells the user.
			if (newValue != null && oldValue == null) {
				int rowIndex = changeSet[0].getRowIndex();
				DynamicObject item = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_BODY).get(rowIndex);
				if (D.s(item.get(REQ_BODY_P_VAR)) != null) {
					item.set(REQ_BODY_P_VAR, null);
					getView().showTipNotification(ResManager.loadKDString("\u76f4\u63a5\u8d4b\u503c\u4e0e\u53d8\u91cf\u8d4b\u503c\u4e0d\u5141\u8bb8\u540c\u65f6\u914d\u7f6e\u3002",
							"OpenAPISdkEditorFormPlugin_9", "isc-iscb-platform-formplugin"));
				}
			}
		} else if (IS_ALL_RESP.equals(prop)) {
			// Any change of the full-response flag discards the current response rows. Turning it
			// on seeds the single $result row; any other change reloads the API's default
			// response.
			boolean newV = D.x(changeSet[0].getNewValue());
			boolean oldV = D.x(changeSet[0].getOldValue());
			DynamicObjectCollection treeResp = getModel().getDataEntity(true)
					.getDynamicObjectCollection(TREE_RESP);
			treeResp.clear();
			if (newV && !oldV) {
				addNewAllResultRespItem(treeResp);
			} else {
				String api_urlformat = D.s(getModel().getValue(API_URL_FORMAT));
				if (api_urlformat != null) {
					// Unlike the other lookups, this one also requires version 2, the same filter
					// the API picker uses. An unmatched URL leaves the response tree empty.
					QFilter qFilter = new QFilter("version", "=", "2")
							.and("urlformat", "=", api_urlformat);
					DynamicObject item = QueryServiceHelper.queryOne("openapi_apilist", "id,apiservicetype",
							new QFilter[] { qFilter });
					if (item != null) {
						DynamicObject api = BusinessDataServiceHelper.loadSingle(item.get("id"),
								getApiEntityName(D.i(item.get("apiservicetype"))));
						// setDefaultResponse reads IS_ALL_RESP from the model again, which at this
						// point is already the new value.
						setDefaultResponse(api);
					}
				}
			}
			getView().updateView(TREE_RESP);
		}
	}

	/**
	 * Creates the one-row response used when the full result is taken as-is: a fresh id, pid 0 as
	 * top level, and the name and description both $result with type unknown.
	 */
	private void addNewAllResultRespItem(DynamicObjectCollection treeResp) {
		DynamicObject item = treeResp.addNew();
		item.set(ID, IDService.get().genLongId());
		item.set(PID, 0L);
		item.set(RESP_P_NAME, "$result");
		item.set(RESP_P_DES, "$result");
		item.set(RESP_P_TYPE, "unknown");
	}

	/** Title:表单回调. */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if ("get_api".equals(actionId)) {
			// Only a single selected API is accepted. An empty or multiple selection leaves the
			// form unchanged.
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			if (returnData != null && returnData.size() == 1) {
				Object pkId = returnData.get(0).getPrimaryKeyValue();
				DynamicObject item = QueryServiceHelper.queryOne("openapi_apilist", "id,apiservicetype",
						new QFilter[] { new QFilter("id", "=", pkId) });
				if (item != null) {
					// The picked API replaces the URL and display text, formatted as name(number),
					// and both trees are rebuilt at once without the confirmation that manual
					// reloads ask for.
					DynamicObject api = BusinessDataServiceHelper.loadSingle(pkId,
							getApiEntityName(D.i(item.get("apiservicetype"))));
					getModel().setValue(API_URL_FORMAT, D.s(api.get("urlformat")));
					getModel().setValue(API_INFO, D.s(api.get("name")) + "(" + D.s(api.get("number")) + ")");
					setDefaultRequest(api);
					setDefaultResponse(api);
				}
			}
		} else if (JSON_IMPORT_REQ.equals(actionId)) {
			String returnData = D.s(evt.getReturnData());
			if (returnData != null) {
				// The returned text goes through Util.getDataMap. A null map makes jsonToRequest
				// or jsonToResponse show the non-map tip instead of changing rows.
				Map<String, Object> returnDataMap = kd.isc.iscb.platform.core.api.webapi.Util.getDataMap(returnData);
				jsonToRequest(returnDataMap);
			}
		} else if (JSON_IMPORT_RESP.equals(actionId)) {
			String returnData = D.s(evt.getReturnData());
			if (returnData != null) {
				Map<String, Object> returnDataMap = kd.isc.iscb.platform.core.api.webapi.Util.getDataMap(returnData);
				jsonToResponse(returnDataMap);
			}
		} else if (("get_property").equals(actionId)) {
			Object returnData = evt.getReturnData();
			if (returnData == null) {
				return;
			}
			// full_number is the chosen variable's reference and key is the field that opened the
			// selector. Any key other than REQ_BODY_P_VAR is treated as a response variable.
			String key = D.s(((Map) returnData).get("key"));
			String value = D.s(((Map) returnData).get("full_number"));
			if (REQ_BODY_P_VAR.equals(key)) {
				EntryGrid treeEntry = (EntryGrid) getControl(TREE_BODY);
				int[] selectRows = treeEntry.getSelectRows();
				// The variable goes to the grid's selected row, so exactly one row must be
				// selected. Otherwise the answer is dropped.
				if (selectRows == null || selectRows.length != 1) {
					return;
				}
				int rowIndex = selectRows[0];
				DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_BODY);
				DynamicObject item = treeentryentity.get(rowIndex);
				// The same checks as a typed edit apply. On a conflict the cell is cleared rather
				// than kept, and the helper has already shown the tip.
				if (reqVarSetCancelBeforePostBack(key, rowIndex, value)) {
					item.set(key, null);
				} else {
					item.set(key, value);
				}
				getView().updateView(TREE_BODY, rowIndex);
			} else {
				EntryGrid treeEntry = (EntryGrid) getControl(TREE_RESP);
				int[] selectRows = treeEntry.getSelectRows();
				if (selectRows == null || selectRows.length != 1) {
					return;
				}
				int rowIndex = selectRows[0];
				DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_RESP);
				DynamicObject item = treeentryentity.get(rowIndex);
				// 检查赋值是否合理
				if (respVarSetCancelBeforePostBack(key, rowIndex, value)) {
					item.set(key, null);
				} else {
					item.set(key, value);
				}
				getView().updateView(TREE_RESP, rowIndex);
			}
		} else if ("wait_for_premise".equals(actionId) || "wait_for_on_failed".equals(actionId)) {
			// Both retry script fields share one callback, keyed by the field name used as the
			// action id.
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), actionId);
		}
	}

	/** Title:Json格式数据,解析构建请求. */
	private void jsonToRequest(Map<String, Object> returnDataMap) {
		// Import replaces the whole request tree. Every top-level JSON key becomes a row with pid
		// 0, and nested values become descendant rows.
		if (returnDataMap != null) {
			DynamicObjectCollection treeBody = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_BODY);
			// The tree is cleared once here, and innerImportRequest only appends, so rows come out
			// in JSON traversal order with parents before children.
			treeBody.clear();
			for (Map.Entry<String, Object> entry : returnDataMap.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				innerImportRequest(treeBody, key, value, 0);
			}
			getView().updateView(TREE_BODY);
		} else {
			getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5bfc\u5165Json\u529f\u80fd\u89e3\u6790\u7684\u7ed3\u6784\u975eMap\u683c\u5f0f\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u65b0\u5bfc\u5165\u3002",
					"OpenAPISdkEditorFormPlugin_17", "isc-iscb-platform-formplugin"));
		}
	}

	/** Title:重复执行递归体，根据Object类型进行导入json生成数据. */
	@SuppressWarnings("unchecked")
	private void innerImportRequest(DynamicObjectCollection treeBody, String key, Object value, long pid) {
		// 先赋值成功，再进行具体的解析
		DynamicObject item = addNewRequestByJsonImport(treeBody, key, pid);
		// The row is added before its value is inspected, so its generated id already exists when
		// child rows are given it as their pid.
		if (value instanceof List) {
			// 是数组情形
			importRequestWithList(treeBody, value, item);
		} else if (value instanceof Map) {
			// 是结构体情形
			importRequestWithMap(treeBody, (Map<String, Object>) value, item);
		} else {
			// Scalars and nulls get a type from the Java class the JSON parser produced; a JSON
			// null maps to unknown.
			item.set(REQ_BODY_P_TYPE, getIscFieldTypeFromValue(value).getTypeName());
		}
	}

	/** Title:添加请求参数的时候，是json自动解析的时候触发的逻辑. */
	@SuppressWarnings("unchecked")
	private void importRequestWithList(DynamicObjectCollection treeBody, Object value, DynamicObject item) {
		// Only the first element describes the array. For example, {"items":[{"a":1},{"b":"x"}]}
		// yields items as a struct array with child a of type int, and b is never seen.
		item.set(REQ_BODY_P_IS_ARRAY, Boolean.TRUE);
		// 处理子节点数据
		List<Object> list = (List<Object>) value;
		if (!list.isEmpty()) {
			Object o = list.get(0);
			if (o instanceof Map) {
				// 如果是结构体
				importRequestWithMap(treeBody, (Map<String, Object>) o, item);
			} else {
				// A first element that is itself a list is neither a Map nor a known scalar, so
				// the array is typed unknown.
				item.set(REQ_BODY_P_TYPE, getIscFieldTypeFromValue(o).getTypeName());
			}
		} else {
			// An empty array carries no element to inspect and is typed unknown.
			item.set(REQ_BODY_P_TYPE, IscFieldType.UNKNOWN.getTypeName());
		}
	}

	/** Title:添加请求参数的时候，是json自动解析的时候触发的逻辑. */
	private void importRequestWithMap(DynamicObjectCollection treeBody, Map<String, Object> value, DynamicObject item) {
		// Each key of the object becomes a child row whose pid is this row's generated id. For
		// example, {"data":{"no":"A"}} gives data as a struct at pid 0 and no as a string under
		// it.
		item.set(REQ_BODY_P_TYPE, IscFieldType.STRUCT.getTypeName());
		// 是结构体，需要继续往下加载
		Map<String, Object> map = value;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			innerImportRequest(treeBody, entry.getKey(), entry.getValue(), item.getLong(ID));
		}
	}

	/** Title:将解析出来的请求参数赋值到面板. */
	private DynamicObject addNewRequestByJsonImport(DynamicObjectCollection treeBody, String key, long pid) {
		DynamicObject item = treeBody.addNew();
		// Imported rows get fresh ids, because JSON carries none. They start not required, with
		// the key as description, and with neither a fixed value nor a variable.
		item.set(ID, IDService.get().genLongId());
		item.set(PID, pid);
		item.set(REQ_BODY_P_NAME, key);
		item.set(REQ_BODY_P_REQUIRED, 0);
		item.set(REQ_BODY_P_DES, key);
		return item;
	}

	/** Title:Json格式数据,解析构建响应. */
	private void jsonToResponse(Map<String, Object> returnDataMap) {
		// Mirrors jsonToRequest for the response tree. setDefaultResponse also calls it with the
		// static templates, so a null template leads to the same tip.
		if (returnDataMap != null) {
			DynamicObjectCollection treeResp = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_RESP);
			treeResp.clear();
			for (Map.Entry<String, Object> entry : returnDataMap.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				innerImportResponse(treeResp, key, value, 0);
			}
			getView().updateView(TREE_RESP);
		} else {
			getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5bfc\u5165Json\u529f\u80fd\u89e3\u6790\u7684\u7ed3\u6784\u975eMap\u683c\u5f0f\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u65b0\u5bfc\u5165\u3002",
					"OpenAPISdkEditorFormPlugin_17", "isc-iscb-platform-formplugin"));
		}
	}

	/** Title:重复执行递归体，根据Object类型进行导入json生成数据. */
	@SuppressWarnings("unchecked")
	private void innerImportResponse(DynamicObjectCollection treeResp, String key, Object value, long pid) {
		// The row is created first so that nested keys can use its id as their pid.
		DynamicObject item = addNewResponseByJsonImport(treeResp, key, pid);
		if (value instanceof List) {
			// 是数组情形
			importResponseWithList(treeResp, value, item);
		} else if (value instanceof Map) {
			// 是结构体情形
			importResponseWithMap(treeResp, (Map<String, Object>) value, item);
		} else {
			// Scalars are typed from their Java class, exactly as on the request side.
			item.set(RESP_P_TYPE, getIscFieldTypeFromValue(value).getTypeName());
		}
	}

	/** Title:将解析出来的响应参数赋值到面板. */
	private DynamicObject addNewResponseByJsonImport(DynamicObjectCollection treeResp, String key, long pid) {
		DynamicObject item = treeResp.addNew();
		// Imported response rows get fresh ids and the key as both name and description. RESP_VAR
		// is left unset, so no output variable is bound yet.
		item.set(ID, IDService.get().genLongId());
		item.set(PID, pid);
		item.set(RESP_P_NAME, key);
		item.set(RESP_P_DES, key);
		return item;
	}

	/** Title:添加响应参数的时候，是json自动解析的时候触发的逻辑. */
	@SuppressWarnings("unchecked")
	private void importResponseWithList(DynamicObjectCollection treeResp, Object value, DynamicObject item) {
		// As on the request side, only the first element decides the element type. An empty array
		// becomes unknown.
		item.set(RESP_P_IS_ARRAY, Boolean.TRUE);
		// 处理子节点数据
		List<Object> list = (List<Object>) value;
		if (!list.isEmpty()) {
			Object o = list.get(0);
			if (o instanceof Map) {
				// 如果是结构体
				importResponseWithMap(treeResp, (Map<String, Object>) o, item);
			} else {
				item.set(RESP_P_TYPE, getIscFieldTypeFromValue(o).getTypeName());
			}
		} else {
			item.set(RESP_P_TYPE, IscFieldType.UNKNOWN.getTypeName());
		}
	}

	/** Title:添加响应参数的时候，是json自动解析的时候触发的逻辑. */
	private void importResponseWithMap(DynamicObjectCollection treeResp, Map<String, Object> value, DynamicObject item) {
		// Each key of the object becomes a child row under this struct row, recursing through
		// innerImportResponse.
		item.set(RESP_P_TYPE, IscFieldType.STRUCT.getTypeName());
		// 是结构体，需要继续往下加载
		Map<String, Object> map = value;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			innerImportResponse(treeResp, entry.getKey(), entry.getValue(), item.getLong(ID));
		}
	}

	/** Title:默认加载OPENAPI为的响应内容. */
	private void setDefaultResponse(DynamicObject api) {
		// Every path below starts from an empty response tree. jsonToResponse clears it again
		// before filling, which changes nothing.
		DynamicObjectCollection tree_resp = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_RESP);
		tree_resp.clear();
		boolean isAllResp = D.x(getModel().getValue(IS_ALL_RESP));
		// Full response overrides the API metadata: the tree holds only the $result row.
		if (isAllResp) {
			addNewAllResultRespItem(tree_resp);
		} else {
			int apiservicetype = D.i(api.get("apiservicetype"));
			boolean isoutparawithoutstatus = D.x(api.get("isoutparawithoutstatus"));
			DynamicObjectCollection respentryentity = api.getDynamicObjectCollection("respentryentity");
			// Type 0 APIs with a save or query operation use the bundled templates, and the
			// isoutparawithoutstatus flag chooses the variant without the status wrapper. For
			// example, type 0, operation query and the flag false give queryResp.
			if (0 == apiservicetype && "save".equals(D.s(api.get("operation")))) {
				if (isoutparawithoutstatus) {
					jsonToResponse(saveRespWithoutStatus);
				} else {
					jsonToResponse(saveResp);
				}
			} else if (0 == apiservicetype && "query".equals(D.s(api.get("operation")))) {
				if (isoutparawithoutstatus) {
					jsonToResponse(queryRespWithoutStatus);
				} else {
					jsonToResponse(queryResp);
				}
			} else {
				// Any other API without the status wrapper copies its respentryentity rows
				// directly, keeping their ids and pids so the OpenAPI nesting is preserved.
				if (isoutparawithoutstatus) {
					if (!respentryentity.isEmpty()) {
						for (DynamicObject obj : respentryentity) {
							boolean multi = getIscFieldIsMultiFromOpenApiField(D.x(obj.get("is_resp_mul_value")), D.s(obj.get("respparamtype")));
							addNewItemForRespData(tree_resp, obj.get(ID), obj.get(PID), obj.get("respparamname"), getIscFieldTypeFromOpenApiField(D.s(obj.get("respparamtype"))).getTypeName(), multi, obj.get("respdes"));
						}
					}
				} else {
					// 默认加载带data结构的响应，以及原始信息
					jsonToResponse(defaultResp);
					// This must run after jsonToResponse, because it looks for the top-level data
					// row that the default template just created.
					addOriginalDataForResp(respentryentity);
				}
			}
		}
		getView().updateView(TREE_RESP);
	}

	/** 启用默认响应结构时，需要在顶级data数据结构下面，再加入OpenAPI原始响应参数. */
	private void addOriginalDataForResp(DynamicObjectCollection respentryentity) {
		// Reads the response tree back from the model to find where the OpenAPI fields belong. If
		// several top-level rows are named data, the last one wins.
		DynamicObjectCollection treeResp = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_RESP);
		long pid = 0;
		for (DynamicObject object : treeResp) {
			if ("data".equals(D.s(object.get(RESP_P_NAME))) && 0L == D.l(object.get(PID))) {
				pid = D.l(object.get(ID));
			}
		}
		// Without a top-level data row, nothing is appended and the tree holds only the default
		// template.
		if (pid != 0) {
			for (DynamicObject obj : respentryentity) {
				long originalPid = D.l(obj.get(PID));
				boolean multi = getIscFieldIsMultiFromOpenApiField(D.x(obj.get("is_resp_mul_value")), D.s(obj.get("respparamtype")));
				// Only root fields are re-parented under data. Nested fields keep their original
				// pid, which still points at a copied row because ids are copied unchanged. For
				// example, OpenAPI root field billno with pid 0 becomes a child of data, while its
				// child entry keeps pointing at billno.
				if (originalPid == 0) {
					addNewItemForRespData(treeResp, obj.get(ID), pid, obj.get("respparamname"), getIscFieldTypeFromOpenApiField(D.s(obj.get("respparamtype"))).getTypeName(), multi, obj.get("respdes"));
				} else {
					addNewItemForRespData(treeResp, obj.get(ID), originalPid, obj.get("respparamname"), getIscFieldTypeFromOpenApiField(D.s(obj.get("respparamtype"))).getTypeName(), multi, obj.get("respdes"));
				}
			}
		}
	}

	/** Title:默认加载OPENAPI的请求内容. */
	private void setDefaultRequest(DynamicObject api) {
		DynamicObjectCollection treeBody = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_BODY);
		treeBody.clear();
		int apiservicetype = D.i(api.get("apiservicetype"));
		// Type 0 APIs get their body wrapped in a synthetic data struct, and query operations also
		// get paging parameters. Other types copy bodyentryentity rows directly, keeping their ids
		// and pids and without default values.
		if (0 == apiservicetype) {
			String operation = D.s(api.get("operation"));
			if ("query".equals(operation)) {
				showRequestByQueryOp(api, treeBody);
			} else {
				setReqDataByOpAPI(api, treeBody);
			}
		} else {
			DynamicObjectCollection collection = api.getDynamicObjectCollection("bodyentryentity");
			for (DynamicObject col : collection) {
				boolean multi = getIscFieldIsMultiFromOpenApiField(D.x(col.get("is_req_mul_value")), D.s(col.get("paramtype")));
				addNewItemForReqData(treeBody, col.get(ID), col.get(PID), col.get("paramname"), getIscFieldTypeFromOpenApiField(D.s(col.get("paramtype"))).getTypeName(), col.get("must"), multi, col.get("bodyparamdes"), null);
			}
		}
		getView().updateView(TREE_BODY);
	}

	/**
	 * Builds the data-wrapped body, then appends pageSize and pageNo as required top-level Integer
	 * parameters with fresh ids.
	 */
	private void showRequestByQueryOp(DynamicObject api, DynamicObjectCollection treeBody) {
		setReqDataByOpAPI(api, treeBody);
		addNewItemForReqData(treeBody, IDService.get().genLongId(), 0L, "pageSize", getIscFieldTypeFromOpenApiField("Integer").getTypeName(), 1, false, "pageSize", null);
		addNewItemForReqData(treeBody, IDService.get().genLongId(), 0L, "pageNo", getIscFieldTypeFromOpenApiField("Integer").getTypeName(), 1, false, "pageNo", null);
	}

	private void setReqDataByOpAPI(DynamicObject api, DynamicObjectCollection treeBody) {
		// The data row gets a fresh id, not required and not an array. Root parameters of the API
		// are hung under it, while nested ones keep their original pid.
		long pid = IDService.get().genLongId();
		addNewItemForReqData(treeBody, pid, 0L, "data", getIscFieldTypeFromOpenApiField("Struct").getTypeName(), 0, false, "data", null);
		DynamicObjectCollection collection = api.getDynamicObjectCollection("bodyentryentity");
		for (DynamicObject col : collection) {
			long originalPid = D.l(col.get(PID));
			boolean multi = getIscFieldIsMultiFromOpenApiField(D.x(col.get("is_req_mul_value")), D.s(col.get("paramtype")));
			if (originalPid == 0) {
				// OpenAPI default values are carried into REQ_BODY_P_DEFAULT_VALUE only on this
				// type 0 path.
				addNewItemForReqData(treeBody, col.get(ID), pid, col.get("paramname"), getIscFieldTypeFromOpenApiField(D.s(col.get("paramtype"))).getTypeName(), col.get("must"), multi, col.get("bodyparamdes"), col.get("param_default_value"));
			} else {
				addNewItemForReqData(treeBody, col.get(ID), col.get(PID), col.get("paramname"), getIscFieldTypeFromOpenApiField(D.s(col.get("paramtype"))).getTypeName(), col.get("must"), multi, col.get("bodyparamdes"), col.get("param_default_value"));
			}
		}
	}

	/** Title:注入请求参数数据. */
	private void addNewItemForReqData(DynamicObjectCollection treeBody, Object id, Object pid, Object param_name, Object param_type, Object param_required, Object param_is_array, Object param_desc, Object param_defaultValue) {
		// Every reloaded row starts with both assignment fields null, so rows rebuilt by a reload
		// never carry old fixed values or variables.
		DynamicObject item = treeBody.addNew();
		item.set(ID, id);
		item.set(PID, pid);
		item.set(REQ_BODY_P_NAME, param_name);
		item.set(REQ_BODY_P_TYPE, param_type);
		item.set(REQ_BODY_P_REQUIRED, param_required);
		item.set(REQ_BODY_P_IS_ARRAY, param_is_array);
		item.set(REQ_BODY_P_DES, param_desc);
		item.set(REQ_BODY_P_DEFAULT_VALUE, param_defaultValue);
		item.set(REQ_BODY_P_FIXED_VALUE, null);
		item.set(REQ_BODY_P_VAR, null);
	}

	/** Title:注入响应参数数据. */
	private void addNewItemForRespData(DynamicObjectCollection treeResp, Object id, Object pid, Object param_name, Object param_type, Object param_is_array, Object param_desc) {
		// Reloaded response rows start without an output variable, which keeps the no-duplicate
		// rule of RESP_VAR trivially satisfied after a reload.
		DynamicObject item = treeResp.addNew();
		item.set(ID, id);
		item.set(PID, pid);
		item.set(RESP_P_NAME, param_name);
		item.set(RESP_P_TYPE, param_type);
		item.set(RESP_P_IS_ARRAY, param_is_array);
		item.set(RESP_P_DES, param_desc);
		item.set(RESP_VAR, null);
	}

	/** Title:返回页面配置的所有信息.
	 * 
	 * @return */
	@Override
	public Map<String, Object> getReturnData() {
		// The caller's own custom parameter map is filled and returned, so keys this form does not
		// touch, such as flow and editable, travel back unchanged.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// 设置TITLE
		params.put("title", D.s(getModel().getValue("title")));
		// 设置选择的界面信息
		params.put(API_URL_FORMAT, D.s(getModel().getValue(API_URL_FORMAT)));
		params.put(API_INFO, D.s(getModel().getValue(API_INFO)));
		params.put(IS_ALL_RESP, D.x(getModel().getValue(IS_ALL_RESP)));
		// 处理入参
		DynamicObjectCollection treeBody = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_BODY);
		List<Map<String, Object>> bodyList = new LinkedList<>();
		// key为节点id value为节点具体信息
		Map<Long, Map<String, Object>> coverToMap4Req = coverToMap(treeBody, true);
		for (DynamicObject item : treeBody) {
			Map<String, Object> map = new HashMap<>();
			String req_body_p_name = D.s(item.get(REQ_BODY_P_NAME));
			map.put(REQ_BODY_P_NAME, req_body_p_name);
			map.put(ID, item.get(ID));
			long pid = D.l(item.get(PID));
			map.put("seq", item.get("seq"));
			map.put(PID, pid);
			map.put(REQ_BODY_P_TYPE, item.get(REQ_BODY_P_TYPE));
			map.put(REQ_BODY_P_FIXED_VALUE, item.get(REQ_BODY_P_FIXED_VALUE));
			map.put(REQ_BODY_P_VAR, item.get(REQ_BODY_P_VAR));
			map.put(REQ_BODY_P_REQUIRED, item.get(REQ_BODY_P_REQUIRED));
			map.put(REQ_BODY_P_IS_ARRAY, item.get(REQ_BODY_P_IS_ARRAY));
			map.put(REQ_BODY_P_DEFAULT_VALUE, item.get(REQ_BODY_P_DEFAULT_VALUE));
			map.put(REQ_BODY_P_DES, item.get(REQ_BODY_P_DES));
			// 处理别名
			map.put("fullName", getFullName(coverToMap4Req, pid, req_body_p_name, REQ_BODY_P_NAME));
			bodyList.add(map);
		}
		params.put(REQ_INFO, bodyList);
		// 处理返回数据
		DynamicObjectCollection treeResp = getModel().getDataEntity(true).getDynamicObjectCollection(TREE_RESP);
		List<Map<String, Object>> respList = new LinkedList<>();
		// The response tree is flattened the same way, with RESP_P_NAME feeding the dotted name.
		Map<Long, Map<String, Object>> coverToMap4Resp = coverToMap(treeResp, false);
		for (DynamicObject item : treeResp) {
			Map<String, Object> map = new HashMap<>();
			String resp_p_name = D.s(item.get(RESP_P_NAME));
			map.put(RESP_P_NAME, resp_p_name);
			map.put(ID, item.get(ID));
			long pid = D.l(item.get(PID));
			map.put(PID, pid);
			map.put("seq", item.get("seq"));
			map.put(RESP_P_TYPE, item.get(RESP_P_TYPE));
			map.put(RESP_P_IS_ARRAY, item.get(RESP_P_IS_ARRAY));
			map.put(RESP_P_DES, item.get(RESP_P_DES));
			map.put(RESP_VAR, item.get(RESP_VAR));
			// 处理别名
			map.put("fullName", getFullName(coverToMap4Resp, pid,resp_p_name,RESP_P_NAME));
			respList.add(map);
		}
		params.put(RESP_INFO, respList);
		// The retry scripts and the save-state flag are returned as the model holds them.
		// beforeBindData reads them back through D.s and D.x.
		params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
		params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
		params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
		return params;
	}
	
	private String getFullName(Map<Long, Map<String, Object>> coverToMap4Req,long pid,String reqName,String fieldKey) {
		// Recurses from the row's parent toward the root, prefixing each ancestor's name from
		// coverToMap4Req under fieldKey. For example, row billno with pid 10, where 10 is data at
		// pid 0, gives data.billno.
		if (pid == 0) {
			return reqName;
		} else {
			Map<String, Object> parent = coverToMap4Req.get(pid);
			String reqBodyPName = D.s(parent.get(fieldKey));
			String str = reqBodyPName+"."+reqName;
			long parentPid = D.l(parent.get(PID));
			return getFullName(coverToMap4Req, parentPid, str,fieldKey);
		}
	}

	/** Title:提交按钮执行check，操作失败时返回错误信息. */
	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		// An empty CheckResult means the OK operation passed. A failed operation copies all of its
		// error and validation messages under the key front_check.
		CheckResult checkResult = new CheckResult();
		OperationResult operationResult = evt.getOperationResult();
		if (!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}

	/** Title:将所有参数转化为map key:节点Id value:具体参数信息结构体. */
	private Map<Long, Map<String, Object>> coverToMap(DynamicObjectCollection entryEntity, boolean isReq) {
		// The synthetic root with id 0 holds the top-level rows in its fields list, which lets
		// checkAllChildren and getFullName treat pid 0 like any other parent.
		Map<Long, Map<String, Object>> struct = new HashMap<>();
		LinkedHashMap<String, Object> rootNode = new LinkedHashMap<>();
		rootNode.put("fields", new ArrayList<>(0));
		struct.putIfAbsent(0L, rootNode);

		for (DynamicObject item : entryEntity) {
			// The row's own key comes from its primary key value and its parent from the pid
			// field. Both are boxed Longs used as map keys.
			Long pid = item.getLong("pid");
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			Long id = D.l(item.getPkValue());
			map.put("id", id);
			map.put("pid", pid);
			if (isReq) {
				coverToMapForReq(item, map);
			} else {
				coverToMapForResp(item, map);
			}
			// 一定要先putIfAbsent，再get
			map.put("fields", new ArrayList<>(0));
			// The row is registered under its id before its parent is looked up. A row whose id
			// was already seen keeps the first entry, yet is still appended to its parent's
			// fields.
			struct.putIfAbsent(id, map);
			// A row is linked only if its parent was registered earlier in the collection.
			// Children listed before their parent stay in the map but are never reached from the
			// root.
			Map<String, Object> info = struct.get(pid);
			if (info != null) {
				List<Map<String, Object>> fields = (List<Map<String, Object>>) info.get("fields");
				fields.add(map);
			}
		}
		return struct;
	}

	/**
	 * Copies the request columns needed by the assignment checks and fullName; children are added
	 * later through the fields list.
	 */
	private void coverToMapForReq(DynamicObject item, LinkedHashMap<String, Object> map) {
		map.put(REQ_BODY_P_NAME, item.get(REQ_BODY_P_NAME));
		map.put(REQ_BODY_P_TYPE, item.get(REQ_BODY_P_TYPE));
		map.put(REQ_BODY_P_FIXED_VALUE, item.get(REQ_BODY_P_FIXED_VALUE));
		map.put(REQ_BODY_P_VAR, item.get(REQ_BODY_P_VAR));
		map.put(REQ_BODY_P_REQUIRED, item.get(REQ_BODY_P_REQUIRED));
		map.put(REQ_BODY_P_IS_ARRAY, item.get(REQ_BODY_P_IS_ARRAY));
		map.put(REQ_BODY_P_DEFAULT_VALUE, item.get(REQ_BODY_P_DEFAULT_VALUE));
		map.put(REQ_BODY_P_DES, item.get(REQ_BODY_P_DES));

	}

	/**
	 * Copies the response columns, including RESP_VAR, for use with getFullName.
	 */
	private void coverToMapForResp(DynamicObject item, LinkedHashMap<String, Object> map) {
		map.put(RESP_P_NAME, item.get(RESP_P_NAME));
		map.put(RESP_P_TYPE, item.get(RESP_P_TYPE));
		map.put(RESP_P_IS_ARRAY, item.get(RESP_P_IS_ARRAY));
		map.put(RESP_P_DES, item.get(RESP_P_DES));
		map.put(RESP_VAR, item.get(RESP_VAR));
	}

	/** Title:获取iscb对应类型，通过open_api的类型. */
	private IscFieldType getIscFieldTypeFromOpenApiField(String openApiFieldType) {
		// The order of tests matters because the matches are substrings. For example,
		// Array<String> becomes string, and Integer becomes int because integer contains int. Only
		// exact lowercase names match boolean, double, decimal, date or datetime, and struct or
		// entries. Anything else, including null, is unknown.
		if (openApiFieldType != null) {
			String type = openApiFieldType.toLowerCase();
			if (type.contains("string")) {
				return IscFieldType.STRING;
			} else if ("boolean".equals(type)) {
				return IscFieldType.BOOLEAN;
			} else if (type.contains("int")) {
				return IscFieldType.INT;
			} else if (type.contains("long")) {
				return IscFieldType.LONG;
			} else if ("double".equals(type)) {
				return IscFieldType.DOUBLE;
			} else if ("decimal".equals(type)) {
				return IscFieldType.DECIMAL;
			} else if ("datetime".equals(type) || "date".equals(type)) {
				return IscFieldType.DATETIME;
			} else if ("struct".equals(type) || "entries".equals(type)) {
				return IscFieldType.STRUCT;
			}
		}
		return IscFieldType.UNKNOWN;
	}

	/** Title:OpenApi中 某个字段是否可以多值. */
	private boolean getIscFieldIsMultiFromOpenApiField(boolean isMulti, String paramtype) {
		// An explicit multi-value flag wins. Otherwise a type starting with array< or exactly
		// entries, ignoring case, counts as multi-valued. For example, Array<Long> gives true, and
		// Long with the flag off gives false.
		if (isMulti) {
			return true;
		} else if (paramtype != null) {
			String type = paramtype.toLowerCase();
			return type.startsWith("array<") || "entries".equals(type);
		}
		return false;
	}

	/** Title:通过值，解析类型. */
	private static IscFieldType getIscFieldTypeFromValue(Object object) {
		// Maps the Java class a JSON parser produced for a scalar onto a field type. null, lists
		// and any other class fall through to unknown.
		if (object instanceof Integer) {
			return IscFieldType.INT;
		} else if (object instanceof Boolean) {
			return IscFieldType.BOOLEAN;
		} else if (object instanceof String) {
			return IscFieldType.STRING;
		} else if (object instanceof Long) {
			return IscFieldType.LONG;
		} else if (object instanceof Double) {
			return IscFieldType.DOUBLE;
		} else if (object instanceof BigDecimal) {
			return IscFieldType.DECIMAL;
		}
		return IscFieldType.UNKNOWN;
	}
}
