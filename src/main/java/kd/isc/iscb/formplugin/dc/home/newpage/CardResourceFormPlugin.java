/*
 * Sets the image controls back1 to back4 to the solulib, product, learn and iscauth pictures. A
 * click on a registered flex panel opens the configured link CardResourceFormPlugin_1 to _4, in
 * the same order as the keys.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.util.misc.NetUtil;

public class CardResourceFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Each URL puts the domain context URL, with localhost replaced by the address NetUtil
		// reports, in front of a fixed path under iscb_static/home.
		String solulib = UrlService.getDomainContextUrl().replace("localhost",
				NetUtil.getLocalAddress()) + "/kingdee/isc/iscb_static/home/solulib.png";
		String product = UrlService.getDomainContextUrl().replace("localhost",
				NetUtil.getLocalAddress()) + "/kingdee/isc/iscb_static/home/product.png";
		String learn = UrlService.getDomainContextUrl().replace("localhost",
				NetUtil.getLocalAddress()) + "/kingdee/isc/iscb_static/home/learn.png";
		String iscauth = UrlService.getDomainContextUrl().replace("localhost",
				NetUtil.getLocalAddress()) + "/kingdee/isc/iscb_static/home/iscauth.png";

		Image back1 = getControl("back1");
		back1.setUrl(solulib);
		Image back2 = getControl("back2");
		back2.setUrl(product);
		Image back3 = getControl("back3");
		back3.setUrl(learn);
		Image back4 = getControl("back4");
		back4.setUrl(iscauth);

	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These are the keys click branches on; any other key falls through without action.
		addClickListeners("flex_solulib", "flex_product", "flex_learn", "flex_iscauth");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		if ("flex_solulib".equals(key)) {
			getView().openUrl(FormUrlUtil.getUrlForOpen("CardResourceFormPlugin_1"));
		} else if ("flex_product".equals(key)) {
			getView().openUrl(FormUrlUtil.getUrlForOpen("CardResourceFormPlugin_2"));
		} else if ("flex_learn".equals(key)) {
			getView().openUrl(FormUrlUtil.getUrlForOpen("CardResourceFormPlugin_3"));
		}else if ("flex_iscauth".equals(key)) {
			getView().openUrl(FormUrlUtil.getUrlForOpen("CardResourceFormPlugin_4"));
		}
	}

}
