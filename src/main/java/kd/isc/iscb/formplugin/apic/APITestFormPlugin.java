/*
 * Drives a test page for an API. It fills the form from the custom parameters the page was opened
 * with and lets the user pick a proxy user. On the btnok operation it calls the API in one of two
 * ways: over HTTP with an access token, or, for unpublished APIs, in-process through
 * CommonApiDispatcher under the proxy user's context. The result is pretty-printed into the output
 * editor. Each test outcome is saved as an isc_operation_log record. The page cache carries the
 * initial URL, the unpublished flag and the last input text between events. A distributed cache
 * keyed by the current user id keeps the proxy user and passwords for 1800 seconds so the next
 * opening of the page can refill them.
 */
package kd.isc.iscb.formplugin.apic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Reader;
import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.PasswordEncryptUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.CommonApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public class APITestFormPlugin extends AbstractFormPlugin {
	/**
	 * Model field holding the full URL, because the visible url field may hold a copy cut to 255
	 * characters.
	 */
	private static final String URL_TAG = "url_tag";
	private static final String PARAM = "param";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String NOT_PUBLISH = "not_publish";
	/**
	 * Page-cache key for the last known input text, used when the input editor reports null text.
	 */
	private static final String INPUT_CACHE = "input_cache";

	private static final Log LOG = LogFactory.getLog(APITestFormPlugin.class);

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// In a proc environment the token button is hidden, so an access token cannot be fetched
		// from this page there.
		if (SystemContext.isProcEnv()) {
			getView().setVisible(Boolean.FALSE, "btn_token");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

		// Fields are filled only when the page was opened with custom parameters, but INPUT_CACHE
		// is written either way.
		if (!params.isEmpty()) {
			initInterface(params);
		}
		getPageCache().put(INPUT_CACHE, D.s(params.get(PARAM)));

		RequestContext requestContext = RequestContext.get();
		String key = "iscb_apitest_" + D.s(requestContext.getCurrUserId());
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("iscb.apitest");
		// The entry is written by putPasswordIntoRedis after a test and is absent on first use or
		// once its 1800 seconds have passed.
		String redisValue = (String) cache.get(key);
		if (redisValue != null) {
			// The cached value is an encrypted JSON map with the keys userId, password and
			// userPassword.
			Map<String, String> value = (Map<String, String>) Json.toObject(Cipher.decrypt(redisValue));
			getModel().setValue("proxy_user_id", value.get("userId"));
			getModel().setValue("password", value.get("password"));
			getModel().setValue("proxy_user_pwd", value.get("userPassword"));
			long currUserId = RequestContext.get().getCurrUserId();
			// The proxy password field is shown only for a proxy user other than the current one,
			// matching checkLoginPassword, which skips the check for the user's own id.
			getView().setVisible(currUserId != D.l(value.get("userId")), "proxy_user_pwd");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// The proxy_user field triggers this; the chosen user's id is read from proxy_user_id.
		if ("proxy_user".equals(e.getProperty().getName())) {
			long currUserId = RequestContext.get().getCurrUserId();
			long chooseUserId = D.l(getModel().getValue("proxy_user_id"));
			getView().setVisible(currUserId != chooseUserId, "proxy_user_pwd");
		}
	}

	private void initInterface(Map<String, Object> params) {
		String name = D.s(params.get("name"));
		String url = D.s(params.get("url"));
		getModel().setValue("name", name);
		// The url field holds at most 255 characters. URL_TAG keeps the whole URL for
		// invokeWebApi, and initUrl in the page cache keeps it for invokeLocal.
		getModel().setValue("url", trimUrl(url));
		getModel().setValue(URL_TAG, url);
		CodeEdit input = getView().getControl("input");
		input.setText(D.s(params.get(PARAM)));
		getPageCache().put("initUrl", url);
		getPageCache().put(NOT_PUBLISH, D.s(params.get(NOT_PUBLISH)));

		// Defaults the proxy user to the current user, whose password need not be entered, so that
		// field is hidden.
		if (getModel().getValue("proxy_user") == null) {
			getModel().setValue("proxy_user", RequestContext.get().getCurrUserId());
			getView().setVisible(Boolean.FALSE, "proxy_user_pwd");
		}

		// For a published API, the url field and token button are shown and url is editable only
		// when url_editable is set. For an unpublished API, both are hidden and the caller picker
		// appears only when url_editable is set.
		boolean urlEditable = D.x(params.get("url_editable"));
		getView().setVisible(Boolean.TRUE, "url", "btn_token");
		getView().setVisible(Boolean.FALSE, "caller");
		if (D.x(params.get(NOT_PUBLISH))) {
			getView().setVisible(Boolean.FALSE, "url", "btn_token");
			if (urlEditable) {
				getView().setVisible(Boolean.TRUE, "caller");
			}
		} else {
			getView().setEnable(Boolean.valueOf(urlEditable), "url");
		}
	}

	private String trimUrl(String initUrl) {
		// For example, a 300-character URL keeps its first 255 characters, while a 200-character
		// URL is returned as is.
		return initUrl.length() > 255 ? initUrl.substring(0, 255) : initUrl;
	}

	private DynamicObject getLink(Map<String, Object> params) {
		long id = D.l(params.get("link_id"));
		// A missing link_id also ends up here when the value resolves to 0.
		if (id == 0L) {
			throw new IllegalArgumentException(ResManager.loadKDString("API测试页面连接参数为空，请检查初始化参数，保证link_id有值。", "APITestFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		}

		return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_database_link");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		// The follow-up work runs only after the form operation itself reported success.
		if ((evt.getOperationResult() == null) || (!evt.getOperationResult().isSuccess())) {
			return;
		}

		try {
			executeOperation(operateKey);
		} catch (Exception e) {
			// A KDBizException, such as a wrong proxy password, passes through unchanged; any
			// other exception is shown in an error dialog instead of propagating.
			if ((e instanceof KDBizException))
				throw e;
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	private void executeOperation(String operateKey) {
		if ("btnok".equals(operateKey)) {
			String password = D.s(getModel().getValue("password"));
			// If the test password is not accepted, nothing is tested or cached.
			if (!FormOpener.isValidTestPwd(getView(), password))
				return;
			// Credentials are cached only after executeTest returns normally, following the proxy
			// password check.
			checkLoginPassword();
			executeTest();
			putPasswordIntoRedis();
		} else if ("get_access_token".equals(operateKey)) {
			checkLoginPassword();
			this.getView().showMessage(ACCESS_TOKEN, getAccessToken(), MessageTypes.Default);
		}
	}

	private void putPasswordIntoRedis() {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("iscb.apitest");
		String userId = D.s(getModel().getValue("proxy_user_id"));
		String password = D.s(getModel().getValue("password"));
		String userPassword = D.s(getModel().getValue("proxy_user_pwd"));
		// The three values are stored encrypted under the per-user key with an 1800-second
		// lifetime.
		Map<String, String> value = new HashMap(3);
		value.put("userId", userId);
		value.put("password", password);
		value.put("userPassword", userPassword);
		RequestContext requestContext = RequestContext.get();
		String key = "iscb_apitest_" + D.s(requestContext.getCurrUserId());
		cache.put(key, Cipher.encrypt(Json.toString(value)), 1800);
	}

	private void checkLoginPassword() {
		String userId = D.s(getModel().getValue("proxy_user_id"));
		// No password is needed when the proxy user is the current user.
		if (RequestContext.get().getCurrUserId() == D.l(userId))
			return;
		DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.valueOf(D.l(userId)), "bos_user", "password");
		String userPassword = D.s(getModel().getValue("proxy_user_pwd"));
		String oldPassword = user.getString("password");

		// Checks the entered password, salted for this user id, against the password value stored
		// on the proxy user's bos_user record.
		boolean passed = PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(userId),
				userPassword, oldPassword);
		if (!passed)
			throw new KDBizException(ResManager.loadKDString("代理用户密码错误，请重新输入。", "APITestFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
	}

	private void executeTest() {
		// Unpublished APIs run in-process. Published ones go over HTTP and are logged here on
		// success or failure, and failures are then rethrown.
		if (D.x(getPageCache().get(NOT_PUBLISH))) {
			fakeInvokeWebApi();
		} else {
			try {
				invokeWebApi();
				recordLogs(null);
			} catch (Exception e) {
				recordLogs(e);
				throw e;
			}
		}
	}

	private void fakeInvokeWebApi() {
		RequestContext current = RequestContext.get();
		RequestContext new_rc = null;
		try {
			// Switches the request context to the proxy user for the local call; finally restores
			// the original context only if the switch produced a context.
			new_rc = ContextUtil.restoreAndGetContext(current, D.s(getModel().getValue("proxy_user_id")));
			invokeLocal();
		} catch (Exception e) {
			// Errors are logged and shown but not rethrown, so afterDoOperation sees a normal
			// return and the credentials still get cached.
			recordLogs(e);
			FormOpener.showErrorMessage(getView(), e);
			return;
		} finally {
			if (new_rc != null)
				RequestContextCreator.restoreForMQ(current);
		}
	}

	private void invokeLocal() {
		String url = D.s(getPageCache().get("initUrl"));
		if (url.contains("?")) {
			// Drops the query string from the first '?' onward; the caller number is passed as the
			// only query parameter instead.
			url = url.substring(0, url.indexOf(63));
		}
		DynamicObject caller = (DynamicObject) getModel().getValue("caller");
		String callerNum = null;
		if (caller != null) {
			callerNum = caller.getString("number");
		}
		WebApiContext ctx = new WebApiContext();
		ctx.setRequestURL(url);
		Map<String, Object> queryString = new HashMap<>(1);
		queryString.put("caller", callerNum);
		ctx.setQueryString(queryString);
		CodeEdit input = getView().getControl("input");
		try {
			// The input must parse as a JSON object. On a parse error, it is logged and shown with
			// its stack trace, and the dispatch is skipped.
			ctx.setData(JSON.parseObject(D.s(getInputParams(input))));
		} catch (Exception e) {
			recordLogs(e);
			FormOpener.showErrorMessage(getView(), String.format(ResManager.loadKDString("参数格式异常:%s。", "APITestFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), e.getMessage()),
					ShowStackTraceUtil.getErrorMsg(e));
			return;
		}
		ApiResult result = new CommonApiDispatcher().doMicroService(ctx);
		// On success the data is pretty-printed with null values kept and tabs turned into four
		// spaces. On failure the message is shown and logged as an IscBizException.
		if (result.getSuccess()) {
			String rt = JSON
					.toJSONString(result.getData(),
							new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue})
					.replaceAll("\t", "    ");
			CodeEdit output = getView().getControl("output");
			output.setText(rt);
			recordLogs(null);
		} else {
			CodeEdit output = getView().getControl("output");
			output.setText(result.getMessage());
			recordLogs(new IscBizException(result.getMessage()));
		}
		getView().updateView();
	}

	private String getInputParams(CodeEdit input) {
		String inputParams;
		// With null editor text, the last cached input is reused; otherwise the cache is refreshed
		// with the current text.
		if (input.getText() == null) {
			inputParams = getPageCache().get(INPUT_CACHE);
		} else {
			inputParams = input.getText();
			getPageCache().put(INPUT_CACHE, inputParams);
		}
		return inputParams;
	}

	private void invokeWebApi() {
		String url = D.s(getModel().getValue(URL_TAG));
		Map<String, Object> header = new HashMap<>();
		// A fresh access token is fetched for the proxy user on every call.
		header.put("access_token", getAccessToken());
		CodeEdit input = getView().getControl("input");
		String param = D.s(getInputParams(input));

		HttpConnectionDecorator httpConnectionDecorator = new HttpConnectionDecorator(new HashMap<>(), header);
		// Posts the raw input text as the body with the access_token header. The response is then
		// parsed as a JSON map, and any exception goes to executeTest, which logs and rethrows it.
		Reader result = NetUtil.httpPost(url, param, "UTF-8", httpConnectionDecorator);
		String readText = NetUtil.readText(result);
		Map readObject = SerializationUtils.fromJsonString(readText, Map.class);
		String rt = JSON
				.toJSONString(readObject,
						new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue})
				.replaceAll("\t", "    ");

		CodeEdit output = getView().getControl("output");
		output.setText(rt);
		getView().updateView();
	}

	private String getAccessToken() {
		String userId = D.s(getModel().getValue("proxy_user_id"));
		DynamicObject user = BusinessDataServiceHelper.loadHead(userId, EntityMetadataCache.getDataEntityType("bos_user"));

		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		DynamicObject link = getLink(params);
		Map<String, String> loginInfo = ConnectorUtil.getThirdLoginInfo(link, user);
		// Adds this server's domain URL to the third-party login info before requesting the token.
		loginInfo.put("ierp_server_url", UrlService.getDomainContextUrl());
		// When the connector requires a password, the proxy user's password is added with
		// logintype 2.
		if (ConnectorUtil.passwordRequired()) {
			String userPwd = D.s(getModel().getValue("proxy_user_pwd"));
			Assert.notNull(userPwd, ResManager.loadKDString("请填写代理用户密码后再进行测试。", "APITestFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
			loginInfo.put("password", userPwd);
			loginInfo.put("logintype", "2");
		}
		return ConnectorCallback.getAccessToken(loginInfo);
	}

	private void recordLogs(Throwable err) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// The apiEntityType, apiNumber, name and apiPkValue values are taken straight from the
		// custom parameters.
		String type = D.s(params.get("apiEntityType"));
		try {
			DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
			opLog.set("number", params.get("apiNumber"));
			opLog.set("name", params.get("name"));
			opLog.set("schemaid", params.get("apiPkValue"));
			if (err == null) {
				opLog.set("desc", ResManager.loadKDString("测试成功。", "APITestFormPlugin_5",
						"isc-iscb-platform-formplugin", new Object[0]));
			} else {
				// The failure text is the cascaded exception message trimmed to 800 characters.
				opLog.set("desc", String.format(ResManager.loadKDString("测试失败：原因%s", "APITestFormPlugin_10",
								"isc-iscb-platform-formplugin", new Object[0]),
						StringUtil.trim(StringUtil.getCascadeMessage(err), 800)));
			}
			opLog.set("type", type);
			opLog.set("creator", Long.valueOf(RequestContext.get().getCurrUserId()));
			opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
			opLog.set("operation_code", "test");
			SaveServiceHelper.save(new DynamicObject[]{opLog});
		} catch (Exception e) {
			// A failed log write is only warned about, so it never replaces the outcome of the
			// test.
			LOG.warn("记录API测试操作日志失败，操作：测试，实体：+" + type + ", 原因：" + StringUtil.getCascadeMessage(e), e);
		}
	}
}
