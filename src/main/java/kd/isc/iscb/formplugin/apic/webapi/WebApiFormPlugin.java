/*
 * Drives the WebAPI registration form: it keeps the URL prefix and connection type in step with
 * the chosen data source, and edits the entries for URL parameters, headers, request body,
 * response and assertions. Saving is guarded by checks on Content-Type, the enable flag, the URL
 * template, multipart settings and aliases. Entries are filled from a curl or Swagger description
 * passed in as a custom show parameter, or from child forms whose close callbacks are routed by
 * action id into closedCallBack. Confirm dialogs carry callback ids that confirmCallBack turns
 * into disable-then-modify or disable-then-retry flows. Toolbar buttons follow the form status,
 * which a successful Save or Modify switches and caches.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.apic.ApiCommonUtil;
import kd.isc.iscb.formplugin.dc.dataset.ParamFieldMapping;
import kd.isc.iscb.formplugin.dc.tree.ApiTreeUtil;
import kd.isc.iscb.formplugin.sf.ScriptTextUtil;
import kd.isc.iscb.formplugin.sf.ServiceFlowFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerModel;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.webapi.SessionUtil;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * WebApi登记
 */
public class WebApiFormPlugin extends AbstractFormPlugin implements Const, CellClickListener, BeforeF7SelectListener {
	
    private static final Log LOG = LogFactory.getLog(WebApiFormPlugin.class);
	/**
	 * Callback ids for the variable picker opened from a URL-parameter, header or body value cell;
	 * closedCallBack matches them to write the chosen variable back into the same entry.
	 */
	private static final String SET_URL_PARAM = "SET_URL_PARAM";
	private static final String SET_HEAD_PARAM = "SET_HEAD_PARAM";
	private static final String SET_BODY_PARAM = "SET_BODY_PARAM";
	/**
	 * Form id of the variable picker; VAR_NAME and VAR_DESC are the keys read from the map it
	 * returns.
	 */
	private static final String ISC_CONN_VARIABLES = "isc_conn_variables";
	private static final String VAR_NAME = "var_name";
	private static final String VAR_DESC = "var_desc";
	/**
	 * Operation keys that double as callback ids for the JSON import form, so closedCallBack can
	 * route the returned text to the matching entry builder.
	 */
	private static final String GEN_REQ_MODEL = "gen_req_model";
	private static final String GEN_RESP_MODEL = "gen_resp_model";
	private static final String IMPORT_URL_PARAM = "import_url_param";
	private static final String IMPORT_HEAD_PARAM = "import_head_param";
	/**
	 * Digest field keys, used as click keys and also as callback ids for the digest script editor.
	 */
	private static final String IN_DIGEST = "in_digest";
	private static final String OUT_DIGEST = "out_digest";

	/**
	 * Hooks double-clicks on the three parameter grids and the assertion grid, clicks on the
	 * digest and select_params controls, and the F7 filter on the data source field; every handler
	 * is a method of this class.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid urlPrams = (EntryGrid) getView().getControl("web_url_params");
		urlPrams.addCellClickListener(this);
		EntryGrid reqHeader = (EntryGrid) getView().getControl("web_req_header");
		reqHeader.addCellClickListener(this);
		EntryGrid reqBody = (EntryGrid) getView().getControl("web_req_body");
		reqBody.addCellClickListener(this);
		this.addClickListeners(new String[] {IN_DIGEST, OUT_DIGEST});
		BasedataEdit baseentity = this.getView().getControl("group");
		baseentity.addBeforeF7SelectListener(this);
		this.addClickListeners(new String[] {"select_params"});
		EntryGrid entryentity = (EntryGrid) this.getView().getControl("assert_entryentity");
        entryentity.addCellClickListener(this);
	}


	/**
	 * Digest keys open the script editor with the key as callback id, so closedCallBack hands the
	 * result back through ScriptTextUtil; select_params needs a data source first because
	 * getCnVars reads its connection type, and its pick returns under urlPath_select.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		if (IN_DIGEST.equals(key) || OUT_DIGEST.equals(key)) {
			ScriptTextUtil.openDigestScriptForm(getModel().getValue(key), this, key, key);
		}else if(src instanceof Button &&"select_params".equals(((Button) src).getKey())) {
			long groupId = D.l(getModel().getValue("group_id"));
			if(groupId > 0) {
				FormOpener.showForm(this, ISC_CONN_VARIABLES, ResManager.loadKDString("选择变量", "WebApiFormPlugin_18", "isc-iscb-platform-formplugin"), getCnVars(), "urlPath_select");
			}else {
				getView().showTipNotification(ResManager.loadKDString("请先选择数据源再选择变量。", "WebApiFormPlugin_19", "isc-iscb-platform-formplugin"));
			}
		}
	}

	/**
	 * Runs before the new data source is committed, so the prefix and connection type are derived
	 * from the incoming value; an exception, such as a source with no connection, is shown as an
	 * error instead of propagating.
	 */
	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		try {
			if ("group".equals(property)) {
				initUrlPrefixAndType(getNewDatasourceId(e));
			}
		} catch (Exception exception) {
			FormOpener.showErrorMessage(getView(), exception);
		}
	}

	/**
	 * Only the first change is read; the new value arrives either as the selected data-source
	 * object, whose primary key is used, or as a raw id.
	 */
	private long getNewDatasourceId(PropertyChangedArgs e) {
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		if (newValue instanceof DynamicObject) {
			return D.l(((DynamicObject) newValue).getPkValue());
		}
		return D.l(newValue);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		try {
			String property = e.getProperty().getName();
			ChangeData[] changeSet = e.getChangeSet();
			if ("script_mode".equals(property)) {
				initInvokeScriptAdvc();
			}else if ("need_format_result".equals(property)) {
				resetRespBody(e);
			}else if (changeSet.length == 1 && "res_ref".equals(property)) {
                int rowIndex = changeSet[0].getRowIndex();
                DynamicObject rowEntity = getModel().getEntryRowEntity("resources", rowIndex);
                if(rowEntity.get("res_ref")!= null && StringUtil.isEmpty(D.s(rowEntity.get("res_alias")))) {
                    rowEntity.set("res_alias", ServiceFlowFormPlugin.getRandVarName());
                }
                getView().updateView("resources");
			}else if ("is_multipart".equals(property)) {
				resetContentTypeHeaderItem();
				WebApiFormUtil.initRequestBodyTypeCombo(this);// 根据'请求参数是否分段'值刷新'数据格式'下拉框的可选项
			}
		} catch (Exception ex) {
			FormOpener.showErrorMessage(getView(), ex);
		}
	}

	/**
	 * 将是否分段作为Content-Type的一个开关。
	 */
	private void resetContentTypeHeaderItem() {
		// Uses the Content-Type row if one exists, else adds one named and described Content-Type,
		// then sets its value to a multipart type with a freshly generated boundary or to
		// application/json; each toggle therefore produces a new boundary.
		DynamicObjectCollection headers = getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header");
		DynamicObject item = findContentTypeInHeaders(headers);
		if (item == null) {
			item = headers.addNew();
			item.set("req_h_param_name", "Content-Type");
			item.set("req_h_param_desc", "Content-Type");
		}
		item.set("req_h_param_value", WebApiFormUtil.isMultipart(this) ? Util.generateMultipartContentType(Util.newBoundary()) : "application/json");
		getView().updateView("web_req_header");
	}

	private DynamicObject findContentTypeInHeaders(DynamicObjectCollection headers) {
		// Scans from the last row backwards, so with duplicate Content-Type rows the bottom one is
		// updated; names match ignoring case.
		for (int i = headers.size() - 1; i >= 0; i--) {
			DynamicObject item = headers.get(i);
			String headName = D.s(item.get("req_h_param_name"));
			if ("Content-Type".equalsIgnoreCase(headName)) {
				return item;
			}
		}
		return null;
	}

	private void resetRespBody(PropertyChangedArgs e) {
		// Only a change from checked to unchecked clears the response entries and the assertions,
		// since assertion conditions are built over response fields (see selectAssertFields and
		// checkAssert); switching it on leaves both untouched.
		ChangeData[] changeSet = e.getChangeSet();
		ChangeData changeData = changeSet[0];
		boolean newValue = D.x(changeData.getNewValue());
		boolean oldValue = D.x(changeData.getOldValue());
		if(oldValue && !newValue)
		{
			getModel().deleteEntryData("web_resp_body");
			getView().updateView("web_resp_body");
			getModel().deleteEntryData("assert_entryentity");
			getView().updateView("assert_entryentity");
		}
	}
	// 前缀包括协议、ip、端口号，如：https://203.0.113.22:5859 
	private void initUrlPrefixAndType(long newDsId) {
		// A positive id loads the data source and its connection and throws when no connection is
		// set. A connection of another type still writes the prefix but only shows a tip instead
		// of setting conn_type. Zero or a negative id clears conn_type and leaves url_prefix as it
		// is.
		if (newDsId > 0L) {
			DataSource dataSource = DataSource.get(newDsId);
			long dbLink = dataSource.getDbLink();
			if (dbLink <= 0L) {
				throw new KDBizException(ResManager.loadKDString("请为当前的数据源配置一个WebApi连接。", "WebApiListPlugin_21", "isc-iscb-platform-formplugin"));
			}
			DynamicObject cn = ConnectionConfig.getConfig(dbLink);
			getModel().setValue("url_prefix", getUrlPrefix(cn));
			ConnectionFactory factory = DatabaseType.find(cn.getString("database_type"));
			if (factory instanceof WebApiConnectionFactory) {
				getModel().setValue("conn_type", Util.queryConnTypeByConn(cn));
			}else {
				String tips = ResManager.loadKDString("只允许选择连接类型为WebApi类的数据源。", "WebApiFormPlugin_0", "isc-iscb-platform-formplugin");
				getView().showTipNotification(tips);
			}
		} else {
			getModel().setValue("conn_type", null);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		if (operate instanceof Save) {
			String method = D.s(getModel().getValue("method"));
			if ("post".equalsIgnoreCase(method) && !isContentTypeValid()) {
				args.setCancel(true);
				return;
			}
			if(checkEnable(args, "save_disable_webapi", ResManager.loadKDString("WebAPI禁用后才能保存，是否禁用？", "WebApiFormPlugin_1", "isc-iscb-platform-formplugin"))) {
				return;
			}
			try {
				// Parsing with an empty variable map only exercises the template syntax; the
				// parsed result is discarded.
				Format.parse(D.s(getModel().getValue("url_path")), new HashMap<>());
			} catch (Exception e) {
				FormOpener.showErrorMessage(getView(), ResManager.loadKDString("保存失败。", "WebApiFormPlugin_31", "isc-iscb-platform-formplugin"),
						ShowStackTraceUtil.getErrorMsg(e));
				args.setCancel(true);
				return;
			}
			if (WebApiFormUtil.checkMultipart(this)) {
				args.setCancel(true);
				return;
			}
			setScriptTag();
			handleScriptFunctions(args);
			checkAssert(args);
		} else if ("modify".equals(operationKey)) {
			checkEnable(args, "modify_disable_webapi", ResManager.loadKDString("WebAPI禁用后才能修改，是否禁用？", "WebApiFormPlugin_2", "isc-iscb-platform-formplugin"));
		}else if ("req_gen_metadata".equals(operationKey) || "resp_gen_metadata".equals(operationKey)) {
			validateNameAndNumber(args);
		}
	}

	/**
	 * Metadata generation needs both name and number; either one empty shows a tip and cancels.
	 */
	private void validateNameAndNumber(BeforeDoOperationEventArgs args) {
		Object name = getModel().getValue("name");
		Object number = getModel().getValue("number");
		if (StringUtil.isEmpty(D.s(name)) || StringUtil.isEmpty(D.s(number))) {
			getView().showTipNotification(ResManager.loadKDString("请先填写编码和名称。", "WebApiFormPlugin_27", "isc-iscb-platform-formplugin"));
			args.setCancel(Boolean.TRUE);
		}
	}
	
	
	private void checkAssert(BeforeDoOperationEventArgs args){
		// Assertions can only be saved when a response structure exists for them to refer to.
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection assert_entryentity = dataEntity.getDynamicObjectCollection("assert_entryentity");
		DynamicObjectCollection web_resp_body = dataEntity.getDynamicObjectCollection("web_resp_body");
		if(assert_entryentity.size()>0&&web_resp_body.size()==0) {
			getView().showTipNotification(ResManager.loadKDString("请先格式化响应结果再使用断言。", "WebApiFormPlugin_21", "isc-iscb-platform-formplugin"));
			args.setCancel(true);
			return;
		}
	}

	private void handleScriptFunctions(BeforeDoOperationEventArgs args) {
		// With script mode off the dependent resources are dropped from the entry; with it on,
		// each alias is checked by CommonUtil.isIllegalString and the first bad row, reported
		// one-based, cancels the save.
		DynamicObjectCollection resources = getModel().getEntryEntity("resources");
		if (!D.x(getModel().getValue("script_mode"))) {
			resources.clear();
		} else {
			for (int i = 0; i < resources.size(); i++) {
				DynamicObject resource = resources.get(i);
				String res_alias = resource.getString("res_alias");
				if (CommonUtil.isIllegalString(res_alias)) {
					getView().showTipNotification(String
							.format(ResManager.loadKDString(
									"依赖资源分录第 %1$s 行别名命名不规范，只允许以字母、数字或下划线作为元素, 不允许以数字开头，更不允许使用其他特殊字符'%2$s'。","WebApiFormPlugin_20",
									"isc-iscb-platform-formplugin"), i + 1, res_alias));
					args.setCancel(true);
					return;
				}
			}
		}

	}

	private boolean checkEnable(BeforeDoOperationEventArgs args, String callBackID, String tips) {
		// Returns true only when the stored record, not the form, has enable equal to 1: the
		// operation is cancelled and a yes/no confirm opens whose callback id tells
		// confirmCallBack what follows the disable. A null or zero id, as on a new record, passes.
		Object apiId = getModel().getValue("id");
		if (apiId != null && Long.parseLong(apiId.toString()) != 0) {
			DynamicObject schema = BusinessDataServiceHelper.loadSingle(apiId, "isc_apic_webapi", "enable");
			if (schema.getInt("enable") == 1) {
				args.setCancel(true);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackID, this);
				this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
				return true;
			}
		}
		return false;
	}

	private boolean isContentTypeValid() {
		// Checks in order that a Content-Type header exists, that its value does not start with $
		// (a non-constant value), and that it names a supported format; each failure shows its own
		// tip and returns false.
		String contentType = getContentType();
		if (contentType == null) {
			getView().showTipNotification(ResManager.loadKDString("请求头中必须包含Content-Type，且参数值应使用常量赋值。", "WebApiFormPlugin_5", "isc-iscb-platform-formplugin"));
			return false;
		}
		if (contentType.startsWith("$")) {
			getView().showTipNotification(ResManager.loadKDString("请求头中的Content-Type参数值应使用常量赋值。", "WebApiFormPlugin_6", "isc-iscb-platform-formplugin"));
			return false;
		}
		if (!isValid(contentType)) {
			getView().showTipNotification(ResManager.loadKDString("WebAPI登记只支持application/x-www-form-urlencoded、application/json、text/xml、multipart/form-data格式的Content-Type。", "WebApiFormPlugin_7", "isc-iscb-platform-formplugin"));
			return false;
		}
		return true;
	}
	
	private boolean isValid(String contentType) {
		// Plain substring matches, so application/json;charset=UTF-8 and application/xml both pass
		// while text/plain fails.
		return contentType.contains("json") || contentType.contains("x-www-form-urlencoded") || contentType.contains("xml") || contentType.contains("multipart/form-data");
	}

	private String getContentType() {
		// Returns the value of the first header, top to bottom, named content-type ignoring case,
		// or null when there is none.
		DynamicObjectCollection headers = getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header");
		for (DynamicObject header : headers) {
			if ("content-type".equalsIgnoreCase(header.getString("req_h_param_name"))) {
				return D.s(header.get("req_h_param_value"));
			}
		}
		return null;
	}

	private void setScriptTag() {
		// In script mode the editor's text, when present, becomes the stored tag so hand edits
		// survive; otherwise, and whenever script mode is off, the script is regenerated from the
		// current entity through WebApi.
		DynamicObject obj = getModel().getDataEntity(true);
		boolean isScriptMode = D.x(obj.get("script_mode"));
		CodeEdit invokeTap = (CodeEdit)getView().getControl("invoke_tap");
		String newInvokeScript = D.s(invokeTap.getText());
		if (isScriptMode) {
			if(newInvokeScript != null) {
				getModel().setValue("invoke_script_tag", newInvokeScript);
			}else {
				WebApi webApi = new WebApi(obj);
				getModel().setValue("invoke_script_tag", webApi.getInvokeScript());
			}
		} else {
			WebApi webApi = new WebApi(obj);
			getModel().setValue("invoke_script_tag", webApi.getInvokeScript());
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initDataSource();
		parseButtonForView();// 查看时，根据是否有参数隐藏生成按钮
		ResourceIsolateUtil.setSourceApp(getView(), getModel());
	}

	private void parseButtonForView() {
		// Acts only in VIEW status: each metadata generation button is shown only when its entry
		// has rows.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (status == OperationStatus.VIEW) {
			setInvisible("web_req_body", "gen_metadata_schema");
			setInvisible("web_resp_body", "gen_metadata");
		}
	}
	
	private void setInvisible(String entry, String key) {
		DynamicObjectCollection entryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
		this.getView().setVisible(entryCollection.isEmpty() ? Boolean.FALSE : Boolean.TRUE, new String[] {key});
	}

	private void initDataSource() {
		// A source_id custom parameter presets the data source; conn_id is read only together with
		// it and presets the connection type.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object source_id = formShowParameter.getCustomParam("source_id");
		if (source_id != null) {
			DynamicObject source = BusinessDataServiceHelper.loadSingle(source_id, "isc_data_source");
            getModel().setValue("group", source);
            Object conn_id = formShowParameter.getCustomParam("conn_id");
            if (conn_id != null){
                getModel().setValue("conn_type", BusinessDataServiceHelper.loadSingle(conn_id, "isc_connection_type"));
            }

        }
	}
	
	private void initDataBySwagger() {
		// Applies a Swagger operation passed as JSON, only for a new record, keeping field order.
		// Response rows and need_format_result are set only when the response yields rows; the
		// parameter is then cleared so a later rebind does not import again.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String swaggerString = "SwaggerString";
		Object operation_data = formShowParameter.getCustomParam(swaggerString);
		if (operation_data != null && isAddNew()) {
			DynamicObject obj = getModel().getDataEntity(true);
			SwaggerModel swaggerModel = JSON.parseObject(D.s(operation_data), new TypeReference<SwaggerModel>() {}, Feature.OrderedField);
			UrlItem urlItem = swaggerModel.getUrlItem();
			obj.set("number", swaggerModel.getNumber());
			obj.set("name", swaggerModel.getName());
			obj.set("url_path", urlItem.getPath());
			obj.set("url_prefix", urlItem.getUrlPrefix());
			obj.set("method", swaggerModel.getMethod());
			obj.set("is_multipart", false);
			obj.set("web_url_params", SwaggerHandler.initUrlParams(swaggerModel.getUrlParams(), obj));
			obj.set("web_req_header", SwaggerHandler.initHeaders(swaggerModel.getHeaders(), obj));
			obj.set("web_req_body", SwaggerHandler.initRequestBody(swaggerModel.getRequestBody(), obj));
			DynamicObjectCollection value = SwaggerHandler.initResponseBody(swaggerModel.getResponses(), obj);
			if(value.size()>0) {
				obj.set("need_format_result", true);
				obj.set("web_resp_body", value);
			}
			formShowParameter.setCustomParam(swaggerString, null);
			getView().updateView();
		}
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		try {
			initDataByOperInfo();
			initDataBySwagger();
			initTestBtn();
			initInvokeScriptAdvc();
			setModifyBtnVisible();
			getModel().setValue("is_publish",!getModel().getDataEntity().getBoolean("not_publish"));
			ApiTreeUtil.setCategory(getView());

			long dsId = D.l(getModel().getValue("group_id"));
			initUrlPrefixAndType(dsId);

			WebApiFormUtil.initRequestBodyTypeCombo(this);
		} catch (Exception ex) {
			FormOpener.showErrorMessage(getView(), ex);
		}
	}

	private void setModifyBtnVisible() {
		// ADDNEW and EDIT show save and unlock the invoke editor; any other status shows modify
		// and enable and locks the editor.
		if(isAddNewOrEdit()) {
			getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
			getView().setVisible(Boolean.FALSE, new String[]{"btn_enable"});
			getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
			getView().setEnable(Boolean.TRUE, new String[]{"invoke_tap"});
		}else {
			getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
			getView().setVisible(Boolean.TRUE, new String[]{"btn_enable"});
			getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
			getView().setEnable(Boolean.FALSE, new String[]{"invoke_tap"});
		}
	}
	
	private boolean isAddNewOrEdit() {
		OperationStatus status = getView().getFormShowParameter().getStatus();
		return status == OperationStatus.ADDNEW || status == OperationStatus.EDIT;
	}

	private void initInvokeScriptAdvc() {
		// The advanced script panel follows script_mode; the editor is filled from the stored tag
		// only when it is empty, so existing text is not overwritten.
		getView().setVisible(D.x(getModel().getValue("script_mode")), "advc_req_script");
		CodeEdit invokeTap = (CodeEdit)getView().getControl("invoke_tap");
		String oldText = D.s(invokeTap.getText());
		String newText = D.s(getModel().getValue("invoke_script_tag"));
		if(oldText==null && newText!=null) {
			invokeTap.setText(newText);
		}
	}

	private void initTestBtn() {
		// Test and code-snippet buttons appear only in debug mode and when the bill is not in EDIT
		// status.
		if (Util.isDebugMode()) {
			BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
			if (billShowParameter.getBillStatus() == BillOperationStatus.EDIT) {
				getView().setVisible(Boolean.FALSE, new String[] {"btn_test", "btn_gen_code"});
			} else {
				getView().setVisible(Boolean.TRUE, new String[] {"btn_test", "btn_gen_code"});
			}
		} else {
			getView().setVisible(Boolean.FALSE, new String[] {"btn_test", "btn_gen_code"});
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			doOperation(args);
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
		
		/* 点击保存/修改后的操作按钮显示逻辑 */
		OperationResult operationResult = args.getOperationResult();
		if(operationResult!=null && operationResult.isSuccess()) {
			resetBtnVisible(args);
		}
	}

	private void resetBtnVisible(AfterDoOperationEventArgs args) {
		// After a successful Save the form moves to VIEW with modify, test, snippet and enable
		// buttons; after Modify it moves to EDIT. Caching the show parameter keeps the new status
		// for later requests, where isAddNew and setModifyBtnVisible read it.
		if(args.getSource() instanceof Save) {
			getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
			getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
			getView().setEnable(Boolean.FALSE, new String[]{"invoke_tap"});
			getView().setVisible(Boolean.TRUE, new String[]{"btn_test", "btn_gen_code", "btn_enable"});
			
			getView().setStatus(OperationStatus.VIEW);
			getView().cacheFormShowParameter();
		}else if(args.getSource() instanceof Modify) {
			getView().setVisible(Boolean.FALSE, new String[]{"bar_modify", "btn_enable"});
			getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
			getView().setEnable(Boolean.TRUE, new String[]{"invoke_tap"});
			getView().setStatus(OperationStatus.EDIT);
			getView().cacheFormShowParameter();
		}
	}

	private void doOperation(AfterDoOperationEventArgs args) {
		// Dispatches follow-up actions by operation key; child forms opened here return through
		// closedCallBack under the callback ids given.
		String operateKey = args.getOperateKey();
		if ("test".equals(operateKey)) {
			// The test gate reads the enable flag from the saved record rather than from the form.
			DynamicObject api = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), "isc_apic_webapi", "enable");
			if(!api.getBoolean("enable")) {
			    getView().showTipNotification(ResManager.loadKDString("请先启用API后再执行测试。", "WebApiFormPlugin_8", "isc-iscb-platform-formplugin"));
				return;
			}
			Map<String, Object> param = new HashMap<>();
			param.put("webapi", getModel().getValue("id"));
			FormOpener.showForm(this, "isc_webapi_test", ResManager.loadKDString("API测试", "WebApiFormPlugin_9", "isc-iscb-platform-formplugin"), param, null);
		} else if ("clear_result".equals(operateKey)) {
			CodeEdit result = (CodeEdit)getView().getControl("result");
			result.setText("");
		} else if ("format_result".equals(operateKey)) {
			CodeEdit result = (CodeEdit)getView().getControl("result");
			String text = result.getText();
			// Pretty-prints the result editor's JSON and writes null-valued keys so no field
			// disappears from view.
			String formatStr = JSON.toJSONString(Script.parseJson(text),SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
			result.setText(formatStr);
		} else if ("parse_result".equals(operateKey)) {
			CodeEdit result = (CodeEdit)getView().getControl("result");
			String text = result.getText();
			DynamicObject obj = getModel().getDataEntity(true);
			// Rebuilds the response entries from the result text and switches to the response tab.
			obj.set("web_resp_body", RespHandler.initRespBody(text, obj));
			getView().updateView("web_resp_body");
			Tab tabCtrl = (Tab) getView().getControl("tabap1");
			tabCtrl.activeTab("resp_param_tab");
		} else if ("gen_code".equals(operateKey)) {
			DynamicObject obj = getModel().getDataEntity(true);
			WebApi webApi = new WebApi(obj);
			HttpItem httpItem = webApi.generateHttpItemByExampleData();
			HashMap<String, Object> params = new HashMap<>();
			params.put("httpItemStr", JSON.toJSONString(httpItem));
			FormOpener.showForm(this, "isc_code_snippet", ResManager.loadKDString("代码片段", "WebApiFormPlugin_10", "isc-iscb-platform-formplugin"), params, null);
		} else if ("reset_script".equals(operateKey)) {
			// Regeneration happens only after Yes in this confirm; see confirmCallBack and
			// resetScript.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("reset_script", this);
			this.getView().showConfirm(ResManager.loadKDString("重新生成脚本会丢失个人修改部分，请注意做好备份，确定重新生成吗？", "WebApiFormPlugin_11", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("show_log".equals(operateKey)) {
			ApiCommonUtil.openLog(this, args);
		} else if (GEN_REQ_MODEL.equals(operateKey)) {
			FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入请求模型（json格式）", "WebApiFormPlugin_12", "isc-iscb-platform-formplugin"), new HashMap<>(), GEN_REQ_MODEL);
		} else if (GEN_RESP_MODEL.equals(operateKey)) {
			FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入响应模型（json格式）", "WebApiFormPlugin_13", "isc-iscb-platform-formplugin"), new HashMap<>(), GEN_RESP_MODEL);
		} else if (IMPORT_URL_PARAM.equals(operateKey)) {
			FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入URL参数模型（json格式）", "WebApiFormPlugin_14", "isc-iscb-platform-formplugin"), new HashMap<>(), IMPORT_URL_PARAM);
		} else if (IMPORT_HEAD_PARAM.equals(operateKey)) {
			FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入请求头模型（json格式）", "WebApiFormPlugin_15", "isc-iscb-platform-formplugin"), new HashMap<>(), IMPORT_HEAD_PARAM);
		}else if ("req_gen_metadata".equals(operateKey)) {
			openMetaGenerationForm(true);
		}else if ("resp_gen_metadata".equals(operateKey)) {
			openMetaGenerationForm(false);
		}else if ("save".equals(operateKey)) {
			// Status moves to VIEW first because parseButtonForView only hides buttons in VIEW.
			getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
			parseButtonForView();
		}
	}


	private void openMetaGenerationForm(boolean isRequest) {
		// The import form returns under json_import_new and is forwarded to the metadata
		// definition form; isRequest tells it which side to build.
		Map<String, Object> params = new HashMap<>();
		params.put("isFromWebAPI", "true");
		params.put("isRequest", isRequest);
		FormOpener.showModalForm(this, "isc_import_json_schema", null, params, "json_import_new");
	}

	private Map<String, Object> convertEntriesToJson(DynamicObjectCollection dataEntity, ParamFieldMapping mapping) {
		// Builds a sample JSON object from flat entry rows linked by id and pid, reading field
		// names through the mapping. A pid of 0 marks a root; a row is attached only when its
		// parent row came earlier in the collection, otherwise it is left out. Roots are written
		// in row order into a LinkedHashMap.
		Map<Long, Map<String, Object>> nodeMap = new HashMap<>();
		List<Map<String, Object>> rootNodes = new ArrayList<>();
		for (DynamicObject entry : dataEntity) {
			long id = entry.getLong("id");
			long pid = entry.getLong("pid");
			Map<String, Object> node = new HashMap<>();
			node.put("name", entry.getString(mapping.getName()));
			node.put("dataType", entry.getString(mapping.getType()));
			node.put("isMultiple", entry.getBoolean(mapping.getIsArray()));
			node.put("children", new ArrayList<>());
			nodeMap.put(id, node);
			if (pid == 0) {
				rootNodes.add(node);
			} else {
				Map<String, Object> parent = nodeMap.get(pid);
				if (parent != null) {
					((List<Map<String, Object>>) parent.get("children")).add(node);
				}
			}
		}
		Map<String, Object> jsonMap = new LinkedHashMap<>();
		for (Map<String, Object> rootNode : rootNodes) {
			convertNodeToJson(jsonMap, rootNode);
		}
		return jsonMap;
	}

	private void convertNodeToJson(Map<String, Object> json, Map<String, Object> node) {
		// Struct nodes become nested objects and multiple nodes become a one-element array with
		// one sample. For example a multiple struct user with an integer child age gives user:
		// [{age: 0}], and a single string name gives name: "".
		String name = D.s(node.get("name"));
		String dataType = D.s(node.get("dataType"));
		boolean isMultiple = D.x(node.get("isMultiple"));
		List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("children");
		if (IscFieldType.STRUCT.getTypeName().equals(dataType)) {
			if (isMultiple) {
				List<Map<String, Object>> array = new ArrayList<>();
				Map<String, Object> childMap = new LinkedHashMap<>();
				for (Map<String, Object> child : children) {
					convertNodeToJson(childMap, child);
				}
				array.add(childMap);
				json.put(name, array);
			} else {
				Map<String, Object> childMap = new LinkedHashMap<>();
				for (Map<String, Object> child : children) {
					convertNodeToJson(childMap, child);
				}
				json.put(name, childMap);
			}
		} else {
			if (isMultiple) {
				List<Object> array = new ArrayList<>();
				array.add(getDefaultValue(dataType));
				json.put(name, array);
			} else {
				json.put(name, getDefaultValue(dataType));
			}
		}
	}

	private Object getDefaultValue(String dataType) {
		// Null yields null, unknown types fall back to an empty string, and datetime yields a
		// fixed timestamp string.
		if (dataType == null) return null;
		switch (dataType) {
		case "string":
			return "";
		case "integer":
			return 0;
		case "boolean":
			return false;
		case "long":
			return 0L;
		case "double":
			return 0.0;
		case "decimal":
			return BigDecimal.ZERO;
		case "datetime":
			return "1970-01-01 00:00:00";
		default:
			return "";
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Anything but Yes is ignored. For both disable prompts the disable operation runs first;
		// modify is then re-invoked only if disabling succeeded, while for save the user is told
		// to save again.
		super.confirmCallBack(evt);
		if (evt.getResult() != MessageBoxResult.Yes)
			return;
		try {
			String callback = evt.getCallBackId();
			if ("reset_script".equals(callback)) {
				resetScript();
			}else if("modify_disable_webapi".equals(callback)){
				OperationResult result = this.getView().invokeOperation("disable");
				if (result.isSuccess()) {
					this.getView().invokeOperation("modify");
				}
			}else if("save_disable_webapi".equals(callback)){
				OperationResult result = this.getView().invokeOperation("disable");
				if (result.isSuccess()) {
					this.getView().showMessage(ResManager.loadKDString("WebAPI已禁用，请再次尝试保存。", "WebApiFormPlugin_16", "isc-iscb-platform-formplugin"));
				}
			}
		}catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	private void resetScript() {
		// Overwrites both the stored tag and the editor with the script generated from the current
		// entity, discarding hand edits.
		CodeEdit invokeTap = (CodeEdit)getView().getControl("invoke_tap");
		DynamicObject obj = getModel().getDataEntity(true);
		WebApi webApi = new WebApi(obj);
		String invokeScript = webApi.getInvokeScript();
		getModel().setValue("invoke_script_tag", invokeScript);
		invokeTap.setText(invokeScript);
		getView().showSuccessNotification(ResManager.loadKDString("已重新生成请求脚本。", "WebApiFormPlugin_17", "isc-iscb-platform-formplugin"));
	}

	private void initDataByOperInfo() {
		// Same one-shot pattern as the Swagger import: applied only on a new record, then
		// apiModelString is cleared.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object operation_data = formShowParameter.getCustomParam("apiModelString");
		if (operation_data != null && isAddNew()) {
			DynamicObject obj = getModel().getDataEntity(true);
			curlToWebapi(operation_data, obj);
			formShowParameter.setCustomParam("apiModelString", null);
			getView().updateView();
		}
	}

	public static void curlToWebapi(Object operation_data, DynamicObject obj) {
		// Number and name both take the path's last segment, e.g. /api/v1/orders gives orders; a
		// path ending in / gives an empty segment and one with no slash leaves both unset. The
		// body root type becomes array when the request data is a non-empty JSON array.
		HttpItem httpItem = JSON.parseObject(D.s(operation_data), new TypeReference<HttpItem>() {}, Feature.OrderedField);
		UrlItem urlItem = httpItem.getUrlItem();
		String path = urlItem.getPath();
		int i = path.lastIndexOf('/');
		if(i>=0) {
			String number = path.substring(i+1);
			obj.set("number", number);
			obj.set("name", number);
		}
		obj.set("url_path", path);
		obj.set("url_prefix", urlItem.getUrlPrefix());
		obj.set("method", httpItem.getHttpMethod());
		obj.set("is_multipart", httpItem.bodyIsFormData());
		obj.set("web_req_header", ReqHeadHandler.initHeaders(httpItem.getHeaders(), obj));
		obj.set("web_url_params", UrlParamHandler.initParams(urlItem.getQueryParamMap(), obj));
		obj.set("web_req_body", ReqHandler.initReqBody(httpItem, obj));
		if(inputDataIsArray(httpItem)){
			obj.set("req_body_root_type", "array");
		}
		DynamicObjectCollection value = RespHandler.initRespBody(httpItem.getResp(), obj);
		if(value.size()>0) {
			obj.set("need_format_result", true);
			obj.set("web_resp_body", value);
		}
	}

	private static boolean inputDataIsArray(HttpItem httpItem) {
		// A parse failure, a null result or an empty array all count as not an array.
		try {
			JSONArray array =  JSON.parseArray(httpItem.getData());
			if( array == null || array.isEmpty()) {
				return false;
			}
			return true;
		}catch (Exception ex){
			return false;
		}
	}

	private boolean isAddNew() {
		OperationStatus status = getView().getFormShowParameter().getStatus();
		return status == OperationStatus.ADDNEW;
	}

	private String getUrlPrefix(DynamicObject cn) {
		String http_protocal = D.s(cn.get("http_protocal"));
		if(http_protocal == null) {
			http_protocal = "http";
		}
		return http_protocal + "://" + cn.getString("server_ip") + ":" + getPort(cn, http_protocal);
	}
	
	private int getPort(DynamicObject cn, String http_protocal) {
		// Non-positive ports fall back to 443 for https and to 80 for any other protocol.
		int port = D.i(cn.get("server_port"));
		if (port <= 0) {
			if ("https".equals(http_protocal)) {
				port = 443;
			} else {
				port = 80;
			}
		}
		return port;
	}

	/**
	 * Single clicks do nothing; selection happens on double-click.
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		if("url_param_value".equals(fieldKey)) {
			selectParam(cellClickEvent, SET_URL_PARAM);
		}else if("req_h_param_value".equals(fieldKey)) {
			selectParam(cellClickEvent, SET_HEAD_PARAM);
		}else if("req_b_param_value".equals(fieldKey)) {
			selectParam(cellClickEvent, SET_BODY_PARAM);
		}else if("assert_condition".equals(fieldKey)) {
			selectAssertFields(cellClickEvent);
		}
	}

	private void selectAssertFields(CellClickEvent cellClickEvent) {
		// Sends every response row with its dotted full name, plus the clicked row's current
		// condition, to the designer; the result returns under get_assertCondition.
		Map<String, Object> param = new HashMap<>();
        DynamicObjectCollection resp = getModel().getDataEntity(true).getDynamicObjectCollection("web_resp_body");
        ArrayList<Map<String, Object>> respParamList=new ArrayList<>();
        for (DynamicObject obj : resp) {
            HashMap<String, Object> map=new HashMap<>();
            String name = obj.getString("resp_b_param_name");
			long pid = obj.getLong("pid");
            map.put("id",obj.getLong("id"));
            map.put("pid", pid);
            map.put("name", name);
            map.put("full_name", getFullName(resp, pid, name));
            map.put("type", obj.getString("resp_b_param_type"));
            map.put("desc", obj.getString("resp_b_param_desc"));
            respParamList.add(map);
        }
        param.put("resp", respParamList);
        int index=cellClickEvent.getRow();
        DynamicObject row = this.getModel().getEntryEntity("assert_entryentity").get(index);
        param.put("condition", row.getString("assert_condition"));
        FormOpener.showForm(this, "assert_condition_design", "", param, "get_assertCondition");
	}

	private String getFullName(DynamicObjectCollection dynamicObjectCollection, long pid, String name) {
		// Walks up pid links, prefixing each parent name until pid 0; e.g. rows data (id 1, pid
		// 0), items (id 2, pid 1) and code (pid 2) give data.items.code.
		if(pid == 0){
			return name;
		}
		Optional<DynamicObject> obj = dynamicObjectCollection.stream().filter(it -> it.getLong("id") == pid).findFirst();
		name = obj.get().getString("resp_b_param_name") + "." + name;
		return getFullName(dynamicObjectCollection, obj.get().getLong("pid"), name);
	}
	
	private void selectParam(CellClickEvent cellClickEvent, String callback) {
		// Needs a data source because getCnVars reads its connection type; otherwise only a tip is
		// shown.
		long groupId = D.l(getModel().getValue("group_id"));
		if(groupId > 0) {
			FormOpener.showForm(this, ISC_CONN_VARIABLES, ResManager.loadKDString("选择变量", "WebApiFormPlugin_18", "isc-iscb-platform-formplugin"), makeVarListParam(cellClickEvent), callback);
		}else {
			getView().showTipNotification(ResManager.loadKDString("请先选择数据源再选择变量。", "WebApiFormPlugin_19", "isc-iscb-platform-formplugin"));
		}
	}

	private Map<String, Object> makeVarListParam(CellClickEvent cellClickEvent) {
		// The clicked row index travels as $row through the picker and back, so setCell writes
		// into the same row.
		Map<String, Object> param = getCnVars();
		param.put("$row", cellClickEvent.getRow());
		return param;
	}

	private Map<String, Object> getCnVars() {
		// Sends the connection type number and, when available, a sample login response: the
		// webRespBodyStr custom parameter wins, otherwise a session is fetched with the
		// connection's login script and kept only if it is a Map. Any failure is logged as a
		// warning and the picker opens without it.
		DynamicObject connType = getModel().getDataEntity().getDynamicObject("conn_type");
		Map<String, Object> param = new HashMap<>();
		param.put("conn_type", connType.getString("number"));
        if(getView().getFormShowParameter().getCustomParam("webRespBodyStr") != null) {
            param.put("webRespBodyStr", getView().getFormShowParameter().getCustomParam("webRespBodyStr"));
        }else{
            try {
                long ds_id = getModel().getDataEntity().getLong("group_id");
                DataSource dataSource = DataSource.get(ds_id);
                long dbLink = dataSource.getDbLink();
                if(dbLink > 0){
                    DynamicObject cfg = ConnectionConfig.getConfig(dbLink);
                    ConnectionWrapper cn = ConnectionManager.getConnection(cfg.getLong("id"));
                    WebApiConnectionFactory factory = (WebApiConnectionFactory)cn.getFactory();
                    Object loginInfo = SessionUtil.getLoginInfo(cfg, factory.getLoginScript(), factory.getExtensions());
                    if(loginInfo instanceof Map){
                        param.put("webRespBodyStr", Json.toString(loginInfo, true));
                    }
                }
            }catch (Throwable e){
                LOG.warn("获取连接配置session失败", e);
            }
        }
		return param;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		Object data = evt.getReturnData();
        if(action.equals(SET_URL_PARAM)) {
        	setCell(evt, "web_url_params", "url_param_value", "url_param_desc");
        }else if(action.equals(SET_BODY_PARAM)) {
        	setCell(evt, "web_req_body", "req_b_param_value", "req_b_param_desc");
        }else if(action.equals(SET_HEAD_PARAM)) {
        	setCell(evt, "web_req_header", "req_h_param_value", "req_h_param_desc");
        }else if (action.equals(GEN_REQ_MODEL)) {// 导入请求参数模型
           setReqBody(evt);
        }else if (action.equals(GEN_RESP_MODEL)) {// 导入响应模型
        	setRespBody(evt);
        }else if (action.equals(IMPORT_HEAD_PARAM)) {// 导入请求头模型
        	setHeadParam(evt);
        }else if (action.equals(IMPORT_URL_PARAM)) {// 导入URL参数模型
        	setUrlParam(evt);
        }else if (IN_DIGEST.equals(action) || OUT_DIGEST.equals(action)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
		}else if("urlPath_select".equals(action)) {
			setUrlPathParam(evt);
		}else if("get_assertCondition".equals(action)){
			setAssertCondition(data);
		}else if ("json_import_new".equals(action)) {// 数据结构导入
			if (data instanceof Map) {
				FormOpener.showModalForm(this, "isc_metadata_props_define", null, (Map) data, "modify_entry");
			}
		}else if ("modify_entry".equals(action) && data instanceof Long) {
			FormOpener.showTabView(this, "isc_metadata_schema", Long.valueOf(D.l(data)));
		}
    }

	private void setAssertCondition(Object data) {
		// Writes into the assertion entry's current row; the view is refreshed even when nothing
		// was written.
		if(data == null){
			return;
		}
		if(data instanceof Map){
			int index = getModel().getEntryCurrentRowIndex("assert_entryentity");
			DynamicObject row = getModel().getEntryRowEntity("assert_entryentity", index);
			Map<?, ?> map = (Map<?, ?>) data;
			row.set("assert_condition", D.s(map.get("assert_condition")));
		}
		this.getView().updateView("assert_entryentity");
	}
	
	private void setUrlPathParam(ClosedCallBackEvent evt) {
		// Appends #{varName} to url_path and keeps the result only if it fits 255 characters; a
		// 250-character path plus #{abc} (6 characters) gives 256 and is ignored with a tip.
		Object returnData = evt.getReturnData();
		if(returnData instanceof Map) {
			Map<String, Object> rowData = (Map<String, Object>)returnData;
			String varName = D.s(rowData.get(VAR_NAME));
			String url_path = D.s(getModel().getValue("url_path"));
			StringBuilder s = new StringBuilder();
			if(url_path != null) {
				s.append(url_path);
			}
			if(varName!=null) {
				s.append("#{").append(varName).append("}");
			}
			String newValue = s.toString();
			if(newValue.length()>255) {
				getView().showTipNotification(ResManager.loadKDString("url信息超长，本次插入变量操作已忽略。", "WebApiFormPlugin_30", "isc-iscb-platform-formplugin"));
			}else {
				getModel().setValue("url_path", StringUtil.trim(newValue, 255));
			}
		}
	}
	
	private void setUrlParam(ClosedCallBackEvent evt) {
		// A null return, as when the import form closes without data, leaves the entry unchanged;
		// otherwise the parsed rows replace the whole collection.
		String dataStr = D.s(evt.getReturnData());
    	if(dataStr != null) {
    		DynamicObject obj = getModel().getDataEntity(true);
            obj.set("web_url_params", UrlParamHandler.initParams(dataStr, obj));
            getView().updateView("web_url_params");
    	}
	}

	private void setHeadParam(ClosedCallBackEvent evt) {
		// Same rule as setUrlParam, applied to request headers.
		String dataStr = D.s(evt.getReturnData());
    	if(dataStr != null) {
	    	DynamicObject obj = getModel().getDataEntity(true);
	        obj.set("web_req_header", ReqHeadHandler.initHeaders(dataStr, obj));
	        getView().updateView("web_req_header");
    	}
	}

	private void setRespBody(ClosedCallBackEvent evt) {
		// Same rule as setUrlParam, applied to the response structure.
		String respData = D.s(evt.getReturnData());
    	if(respData != null) {
	        DynamicObject obj = getModel().getDataEntity(true);
	        obj.set("web_resp_body", RespHandler.initRespBody(respData, obj));
	        getView().updateView("web_resp_body");
    	}
	}

	private void setReqBody(ClosedCallBackEvent evt) {
		// Same rule as setUrlParam, applied to the request body.
		String reqData = D.s(evt.getReturnData());
    	if(reqData != null) {
	        DynamicObject obj = getModel().getDataEntity(true);
	        obj.set("web_req_body", ReqHandler.initReqBody(reqData, obj));
	        getView().updateView("web_req_body");
    	}
	}

	private void setCell(ClosedCallBackEvent evt, String entryName, String varName, String varDesc) {
		// Writes the chosen variable's name and description into the row whose index came back as
		// $row.
		Object returnData = evt.getReturnData();
		if(returnData instanceof Map) {
			Map<String, Object> mapData = (Map<String, Object>) returnData;
			DynamicObject row = getModel().getEntryRowEntity(entryName, D.i(mapData.get("$row")));
			row.set(varName, mapData.get(VAR_NAME));
			row.set(varDesc, mapData.get(VAR_DESC));
			getView().updateView(entryName);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Limits the data source list to sources on WebAPI-type connections and passes this form's
		// source_app on to the list.
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		if ("group".equals(fieldKey)) {
			List<Long> webApiLinkIds = getWebApiLinks();
			Set<Long> webApiDataSourceIds = getWebApiDataSources(webApiLinkIds);
			QFilter qFilter = new QFilter("id", "in", webApiDataSourceIds);
			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			String source_app = D.s(getView().getFormShowParameter().getCustomParam("source_app"));
			if(source_app != null){
				showParameter.getCustomParams().put("source_app", source_app);
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	public static List<Long> getWebApiLinks() {
		// Loads every connection and keeps the ids whose database_type resolves to a
		// WebApiConnectionFactory.
		DynamicObjectCollection links = QueryServiceHelper.query("isc_database_link", "id,database_type", null);
		List<Long> linkIds = new ArrayList<>();
		for (DynamicObject link : links) {
			String databaseType = link.getString("database_type");
			ConnectionFactory factory = DatabaseType.find(databaseType);
			if (factory instanceof WebApiConnectionFactory) {
				linkIds.add(D.l(link.get("id")));
			}
		}
		return linkIds;
	}
	
	public static Set<Long> getWebApiDataSources(List linkIds) {
		// Returns ids of data sources whose dblink is in the given list, with duplicates removed
		// in query order.
		QFilter dblinkFilter = new QFilter("dblink", "in", linkIds);
		DynamicObjectCollection dataSources = QueryServiceHelper.query("isc_data_source", "id", new QFilter[] {dblinkFilter});
		Set<Long> dataSourceIds = new LinkedHashSet<>();
		for(DynamicObject dataSource : dataSources) {
			dataSourceIds.add(D.l(dataSource.get("id")));
		}
		return dataSourceIds;
	}

}
