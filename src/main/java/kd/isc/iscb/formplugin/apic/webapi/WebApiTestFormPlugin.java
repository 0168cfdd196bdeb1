/*
 * Drives a test form for a web API. When a new record is created with a web API id, it fills the
 * URL-parameter, header and body editors with pretty-printed examples. On the test operation it
 * parses those editors, runs the API through the dispatcher and shows the formatted response, or
 * error text, in the response editor. The page cache keeps the last text of each editor between
 * requests.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

public class WebApiTestFormPlugin extends AbstractFormPlugin {
	/**
	 * Each key names both a code editor control and its page cache entry, so setTextAndPageCache
	 * and getReqParams share one slot per editor.
	 */
	private static final String REQ_BODY = "req_body";
	private static final String REQ_HEAD = "req_head";
	private static final String REQ_URL_PARAMS = "req_urlparam";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Tab tab = getView().getControl("tabap");
		tab.activeTab("tab_body");
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		long webApiId = D.l(getView().getFormShowParameter().getCustomParam("webapi"));
		long oldId = D.l(getModel().getValue("webapi_id"));
		// The editors are filled only when an id was passed in and the model holds no web API yet,
		// so the examples are written once per new record.
		if(webApiId > 0  && oldId == 0) {
			WebApi webApi = WebApi.get(webApiId);
			getModel().setValue("webapi", webApi.getId());
			// The body example follows the API's root type: a list of examples for array bodies
			// and a single example otherwise, which matches the parsing in doOperation.
			if(webApi.reqBodyRootTypeIsArrays()) {
				setTextAndPageCache(REQ_BODY, webApi.getBodyExampleList());
			}else {
				setTextAndPageCache(REQ_BODY, webApi.getBodyExample());
			}

			setTextAndPageCache(REQ_HEAD, webApi.getHeaderExample());
			setTextAndPageCache(REQ_URL_PARAMS, webApi.getUrlParamsExample());

		}
	}

	private void setTextAndPageCache(String codeEditKey, Object example){
		CodeEdit control = getView().getControl(codeEditKey);
		// Null map values are kept in the output, so example fields with no value still appear as
		// keys for the user to fill in.
		control.setText(JSON.toJSONString(example, SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue));
		getPageCache().put(codeEditKey, control.getText());
	}

	private String getReqParams(String codeKey){
		CodeEdit codeEdit = getView().getControl(codeKey);
		String value;
		// When the editor gives no text, the text cached at creation or at the last test is used;
		// otherwise the current text replaces the cached copy.
		if(codeEdit.getText() == null){
			value = getPageCache().get(codeKey);
		}else{
			value = codeEdit.getText();
			getPageCache().put(codeKey, value);
		}
		return value;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Any failure that escapes doOperation, such as malformed parameter or header JSON, is
		// shown in an error dialog rather than in the response editor.
		try {
			doOperation(args);
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	private void doOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if("test".equals(operateKey)) {
			Map<String, Object> queryParam = JSON.parseObject(getReqParams(REQ_URL_PARAMS));
			Map<String, Object> head = JSON.parseObject(getReqParams(REQ_HEAD));
			// The API to run is looked up again from the model on each test rather than kept in a
			// field.
			long webApiId = D.l(getModel().getValue("webapi_id"));
			WebApi webApi = WebApi.get(webApiId);
			CodeEdit respBody = getView().getControl("resp_body");
			// Failures from body parsing or execution are written into resp_body as error text, so
			// the user sees them next to the request.
			try {
				if (webApi.reqBodyRootTypeIsArrays()) {
					JSONArray temp = JSON.parseArray(getReqParams(REQ_BODY));
					List<Map<String, Object>> body = new ArrayList<Map<String,Object>>(temp.size());
					for (Object o : temp) {
						// Each array element must be a JSON object; any other element type causes
						// a ClassCastException, which the catch below reports in resp_body.
						Map<String, Object> item = (Map<String, Object>) o;
						body.add(item);
					}
					Object execute = WebApiDispatcher.execute(webApi, body, head, queryParam);
					respBody.setText(serializeResult(execute));
				}else {
					Map<String, Object> body = JSON.parseObject(getReqParams(REQ_BODY));
					Object execute = WebApiDispatcher.execute(webApi, body, head, queryParam);
					respBody.setText(serializeResult(execute));
				}
			} catch (Exception e) {
				respBody.setText(ShowStackTraceUtil.getErrorMsg(e));
			}
		}
	}

	private String serializeResult(Object execute) {
		String result;
		// Maps and lists are pretty-printed directly. Any other result is turned into a string,
		// and if that string is valid JSON it is reparsed and pretty-printed, so a raw JSON
		// response text is shown indented.
		if(execute instanceof Map || execute instanceof List) {
			result = JSON.toJSONString(execute, SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue);
		}else {
			result =D.s(execute);
			if(JSON.isValid(result)) {
				result=JSON.toJSONString(Script.parseJson(result), SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue);
			}
		}
		// A null result becomes an empty string, so the response editor is cleared.
		if(result == null) {
			result = "";
		}
		return result;
	}
}
