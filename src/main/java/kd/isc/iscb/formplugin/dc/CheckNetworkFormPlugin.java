/*
 * Runs a network check dialog for one isc_database_link configuration, whose id arrives as the
 * custom parameter id. beforeBindData fills ip, port and, for HTTP or Web API connection types,
 * url. afterDoOperation handles the ping, telnet, curl and speed test operations: it applies a
 * per-account rate limit, validates the inputs, resets the view and hands a CheckNetWorkThread to
 * CheckNetworkThreadPool together with the page cache. The progress bar's listener, onProgress,
 * advances the bar until the page cache holds a non-empty check_result, then shows that result and
 * re-enables the buttons.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.HttpConnectionFactory;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.network.CheckNetWorkThread;
import kd.isc.iscb.platform.core.network.CheckNetworkThreadPool;
import kd.isc.iscb.util.data.Counter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class CheckNetworkFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String OP_SPEED_TEST = "speed_test";
	private static final String OP_CHECK_CURL = "check_curl";
	private static final String OP_CHECK_TELNET = "check_telnet";
	private static final String OP_CHECK_PING = "check_ping";
	private static final String PROGRESSBARAP = "progressbarap";
	private static final String BTN_CURL = "btncurl";
	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";
	private static final String COUNT = "count";
	private static final String CHECK_RESULT = "check_result";
	private static final String BTN_SPEED_TEST = "btn_speed_test";

	/**
	 * Static, so it is shared by every form instance and keyed by account id; the limit applies to
	 * all users of one account together.
	 */
	private static final ConcurrentHashMap<String, Counter> NET_CHECK_COUNTER = new ConcurrentHashMap<>();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = getView().getControl(PROGRESSBARAP);
		progressBar.addProgressListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object dblink = getView().getFormShowParameter().getCustomParam("id");
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link", "server_ip,server_port,http_protocal,database_type,web_app");
		getModel().setValue("ip", cfg.getString("server_ip"));
		getModel().setValue("port", cfg.getString("server_port"));
		String databaseType = cfg.getString("database_type");
		// EAS、ierp、db_proxy显示网速检测按钮，其它类型不显示
		initSpeedTestBtnVisible(databaseType);

		// The database type picks the connector factory, which decides whether a URL can be
		// offered. HTTP factories build the URL from the config, and Web API ones use protocol,
		// host and port through getWebsite. Other types hide the curl button and panel because no
		// URL is available.
		ConnectionFactory factory = DatabaseType.get(databaseType);
		if (factory instanceof HttpConnectionFactory) {
			getModel().setValue("url", ((HttpConnectionFactory) factory).getHttpURL(cfg));
		} else if (factory instanceof WebApiConnectionFactory) {
			getModel().setValue("url", getWebsite(cfg));
		} else {
			getView().setVisible(Boolean.FALSE, BTN_CURL, "curl_panel");
		}
	}

	private static String getWebsite(DynamicObject cfg) {
		String protocal = D.s(cfg.get("http_protocal"));
		int port = D.i(cfg.get("server_port"));
		if (port <= 0) {
			port = "https".equals(protocal) ? 443 : 80;
		}
		return protocal + "://" + cfg.get("server_ip") + ":" + port;
	}
	
	/**
	 * EAS、ierp、db_proxy显示网速检测按钮，其它类型不显示
	 * @param databaseType
	 */
	private void initSpeedTestBtnVisible(String databaseType) {
		if ("eas".equals(databaseType) || "ierp".equals(databaseType) || "db_proxy".equals(databaseType)) {
			getView().setVisible(Boolean.TRUE, BTN_SPEED_TEST);
		} else {
			getView().setVisible(Boolean.FALSE, BTN_SPEED_TEST);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Only the four check operations are handled. Any failure, including the rate limit or a
		// validation rejection, is shown as an error message instead of propagating.
		if (OP_CHECK_PING.equals(operateKey) || OP_CHECK_TELNET.equals(operateKey) || OP_CHECK_CURL.equals(operateKey) || OP_SPEED_TEST.equals(operateKey)) {
			try {
				handleCommand(args);
			} catch (Exception e) {
				FormOpener.showErrorMessage(getView(), ResManager.loadKDString("网络检查出错", "CheckNetworkFormPlugin_0", "isc-iscb-platform-formplugin"), ShowStackTraceUtil.getErrorMsg(e));
			}
		}
	}

	private void handleCommand(AfterDoOperationEventArgs args) {
		String accountId = RequestContext.get().getAccountId();
		Counter counter = NET_CHECK_COUNTER.computeIfAbsent(accountId, k -> new Counter(10 * 60 * 1000, 6));
		// Rejects once 20 checks are counted, before any validation or change to the view.
		if (counter.get() >= 20) {
			throw new IscBizException(ResManager.loadKDString("当前网络检查过于频繁，根据平台安全管控，一小时内不允许超过20次，请稍后重试。", "CheckNetworkFormPlugin_10", "isc-iscb-platform-formplugin"));
		}

		String ip = D.s(getModel().getValue("ip"));
		String url = D.s(getModel().getValue("url"));
		String relativePath = D.s(getModel().getValue("relative_path"));
		
		// The relative path is appended directly, with no separator added.
		if (relativePath != null) {
			url = url + relativePath;
		}
		
		int port = D.i(getModel().getValue("port"));
		long dblinkId = D.l(getView().getFormShowParameter().getCustomParam("id"));

		String operateKey = args.getOperateKey();

		// Validation comes before reset, so a rejected check leaves the buttons enabled and the
		// previous result visible.
		frontCheck(ip, url, port, operateKey, dblinkId);
		reset();
		IPageCache pageCache = getPageCache();
		CheckNetworkThreadPool.start(new CheckNetWorkThread(ip, port, url, pageCache, operateKey, dblinkId));
		// The counter is only incremented after the thread is handed to the pool, so rejected or
		// invalid requests are not counted.
		counter.inc(1);
	}

	private void frontCheck(String ip, String url, int port, String operateKey, long dbLinkId) {
		if (OP_CHECK_PING.equals(operateKey)) { // 检查ping
			if (StringUtil.isEmpty(ip)) {
				throw new IscBizException(ResManager.loadKDString("ip或域名为空。", "CheckNetworkFormPlugin_1", "isc-iscb-platform-formplugin"));
			}
		} else if (OP_CHECK_TELNET.equals(operateKey)) { // 检查端口
			if (StringUtil.isEmpty(ip)) {
				throw new IscBizException(ResManager.loadKDString("ip或域名为空。", "CheckNetworkFormPlugin_1", "isc-iscb-platform-formplugin"));
			} else if (port <= 0) {
				throw new IscBizException(ResManager.loadKDString("网络端口不合法。", "CheckNetworkFormPlugin_2", "isc-iscb-platform-formplugin"));
			}
		} else if (OP_CHECK_CURL.equals(operateKey)) { // curl检查
			if (StringUtil.isEmpty(url)) {
				throw new IscBizException(ResManager.loadKDString("curl检查时url不能为空。", "CheckNetworkFormPlugin_3", "isc-iscb-platform-formplugin"));
			}
		} else {
			// 网速检测
			if (dbLinkId <= 0 && OP_SPEED_TEST.equals(operateKey)) {
				// Reached only for the speed test when there is no saved connection, that is, a
				// non-positive id.
				throw new IscBizException(ResManager.loadKDString("网速检测必须选中一个连接配置。", "CheckNetworkFormPlugin_4", "isc-iscb-platform-formplugin"));
			}
		}
	}

	private void reset() {
		// The buttons stay disabled until onProgress sees a result, so no new check can be started
		// from them while one runs.
		getView().setEnable(Boolean.FALSE, new String[] { BTN_CANCEL, BTN_OK, BTN_CURL, BTN_SPEED_TEST });
		getModel().setValue(CHECK_RESULT, "");
		// The cached result must be cleared before the thread starts; otherwise onProgress would
		// find the last run's result and finish at once.
		getPageCache().put(CHECK_RESULT, null);
		// count restarts at 1, so the first onProgress call computes with 2.
		getPageCache().put(COUNT, "1");
		ProgressBar progressBar = getControl(PROGRESSBARAP);
		progressBar.setPercent(0, ResManager.loadKDString("检查进度", "CheckNetworkFormPlugin_5", "isc-iscb-platform-formplugin"));
		progressBar.start();
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		if (StringUtil.isEmpty(getPageCache().get(CHECK_RESULT))) {
			int count = D.i(getPageCache().get(COUNT)) + 1;
			// The arctangent curve rises fast and then flattens: count 2 gives 17, count 12 gives
			// 82 and count 16 gives 97. From 17 on it is capped at 99, so the bar never reads
			// complete before a result exists.
			int progress = Math.min(99, (int) (Math.atan(count / 12d) * 105));
			progressEvent.setProgress(progress);
			getPageCache().put(COUNT, String.valueOf(count));
		} else {
			progressEvent.setProgress(100);
			progressEvent.setText(ResManager.loadKDString("测试完成", "CheckNetworkFormPlugin_6", "isc-iscb-platform-formplugin"));
			getModel().setValue(CHECK_RESULT, getPageCache().get(CHECK_RESULT));
			getView().setEnable(Boolean.TRUE, new String[] { BTN_CANCEL, BTN_OK, BTN_CURL, BTN_SPEED_TEST });
			ProgressBar progressBar = getControl(PROGRESSBARAP);
			progressBar.stop();
		}
	}
}
