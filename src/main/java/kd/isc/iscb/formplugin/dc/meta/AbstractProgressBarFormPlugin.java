/*
 * Drives a progress bar on a form through the page cache. The start button resets the keys
 * "startprogress" and "progress" and passes the page id to the subclass's doTask. The bar's
 * periodic callback, onProgress, reads those keys back to draw a percentage and a status text. The
 * stop button only changes "startprogress" to "false". Background work such as the thread started
 * by execute shares these keys with the callback, and a subclass may also put a "text" key to
 * replace the shown message.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.text.NumberFormat;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.util.misc.StringUtil;

public abstract class AbstractProgressBarFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	public static final String KEY_BTNSTART = "btnok";
	public static final String KEY_BTNSTOP = "btnstop";
	public static final String KEY_BTNEXIT = "btnexit";
	public static final String KEY_PROGRESSBAR = "progressbarap";

	@Override
	public void initialize() {
		super.initialize();
		ProgressBar progressBar = getControl(KEY_PROGRESSBAR);
		// 默认开启自动回调进度信息
		progressBar.start();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
		// 注册进度信息回调
		progressBar.addProgressListener(this);
		addClickListeners(KEY_BTNSTART, KEY_BTNSTOP, KEY_BTNEXIT);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(KEY_BTNSTART, source.getKey())) {
			// Start is disabled and stop enabled so a second click cannot restart the run; nothing
			// in this class enables start again.
			getView().setEnable(false, KEY_BTNSTART);
			getView().setEnable(true, KEY_BTNSTOP);
			start();
		} else if (StringUtils.equals(KEY_BTNSTOP, source.getKey())) {
			stop();
		} else if (StringUtils.equals(KEY_BTNEXIT, source.getKey())) {
			getView().invokeOperation("close");
		}
	}

	public void stop() {
		// Only marks the run as cancelled for onProgress to display; it does not touch doTask or
		// any thread already writing progress.
		getPageCache().put("startprogress", "false");
	}

	protected void start() {
		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
		progressBar.setPercent(0,
				ResManager.loadKDString(" 开始执行 ...",
						"AbstractProgressBarFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		// The keys are written before doTask, so the first callback already sees a started run at
		// 0.
		getPageCache().put("startprogress", "true");
		getPageCache().put("progress", "0");

		this.doTask(getView().getPageId());
	}

	protected abstract void doTask(String pageid);

	public void execute(String pageid) {
		// Opens the cache of the given page by its id, so this can run away from the view's own
		// request. With a null id, or before start has set "startprogress", it returns without
		// starting anything.
		PageCache pageCache = pageid == null ? null : new PageCache(pageid);
		final NumberFormat numberFormat = NumberFormat.getInstance(); // 取得百分比数代表的字符串
		numberFormat.setMaximumFractionDigits(2); // 设置百分比的小数位数
		if ((pageCache == null) || (pageCache.get("startprogress") == null)) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				// Writes 100 steps, one every 100 ms, which takes about 10 seconds. Step i stores
				// i + 1, so i = 41 stores "42" and the last step stores "100".
				for (int i = 0; i < 100; i++) {
					float progressfl = Math.min(100.0F, (i + 1) * 100.0F / 100.0F);
					String progress = numberFormat.format(progressfl);
					pageCache.put("progress", progress);
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
	}

	/**
	 * 进度条的回调接口
	 */
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// A blank flag means start was never clicked, so the bar shows 0 with the not-started
		// text.
		String startProgress = getPageCache().get("startprogress");
		if (StringUtils.isBlank(startProgress)) {
			progressEvent.setProgress(0);
			progressEvent.setText(ResManager.loadKDString(" 未开始 ",
					"AbstractProgressBarFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		int progress = 0;
		String text = ResManager.loadKDString(" 进行中 ...",
				"AbstractProgressBarFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]);
		String progressStr = getPageCache().get("progress");
		if (StringUtils.isNotBlank(progressStr)) {
			// The stored value may carry up to two decimals: "57.5" gives progress 57 and the text
			// "57.5%".
			progress = Double.valueOf(progressStr).intValue();

			text = progressStr + "%";
		}
		// At 100 or more the value is clamped to 100 and the percent text is replaced by the
		// finished text.
		if (progress >= 100) {
			progress = 100;
			text = ResManager.loadKDString(" 完成 ", "AbstractProgressBarFormPlugin_3",
					"isc-iscb-platform-formplugin", new Object[0]);
		}
		// The cancelled text replaces both the percent text and the finished text, while the bar
		// keeps the stored percentage.
		if ("false".equals(startProgress)) {
			text = ResManager.loadKDString(" 已取消执行 ",
					"AbstractProgressBarFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]);
		}

		// A non-empty "text" entry in the cache replaces every computed message.
		if (!StringUtil.isEmpty(getPageCache().get("text"))) {
			text = getPageCache().get("text");
		}

		progressEvent.setProgress(progress);
		progressEvent.setText(text);
	}

}
