/*
 * Fills the overview card's images from static URLs and opens one of three configured links when
 * the market, know-more or video cover control is clicked.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.util.misc.NetUtil;

public class CardOverviewFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The base is the domain context URL with localhost swapped for the local address, built
		// once and shared by all five images.
		String urlCtx = UrlService.getDomainContextUrl().replace("localhost",NetUtil.getLocalAddress());
		Image imageap = getControl("video_cover");
		// The cover is chosen by the request language, for example video_zh_CN.png. The HTTP GET
		// only probes whether that file can be fetched, and any exception falls back to the en_US
		// cover.
		String imgName = "video_"+ RequestContext.get().getLang().toString()+".png";
		String videoURL = urlCtx + "/kingdee/isc/iscb_static/home/" + imgName;
		try {
			NetUtil.httpGet(videoURL,"UTF-8",null);
		}catch (Exception ee){
			videoURL = urlCtx + "/kingdee/isc/iscb_static/home/video_en_US.png";
		}
		imageap.setUrl(videoURL);
		Image codeImg = getControl("code");
		codeImg.setUrl(urlCtx + "/kingdee/isc/iscb_static/home/code.png");
		Image logImg = getControl("log");
		logImg.setUrl(urlCtx + "/kingdee/isc/iscb_static/home/log.png");
		Image resImg = getControl("res");
		resImg.setUrl(urlCtx + "/kingdee/isc/iscb_static/home/res.png");
		Image expImg = getControl("exp");
		expImg.setUrl(urlCtx + "/kingdee/isc/iscb_static/home/exp.png");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("res_market", "know_more", "video_cover");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		if ("res_market".equals(key)) {
			getView().openUrl(FormUrlUtil.getUrlForOpen("CardOverviewFormPlugin_1"));
		} else if ("know_more".equals(key)) {
			getView().openUrl(FormUrlUtil.getUrlForOpen("CardOverviewFormPlugin_2"));
		}else if ("video_cover".equals(key)) {
			getView().openUrl(FormUrlUtil.getUrlForOpen("CardOverviewFormPlugin_3"));
		}
	}

}
