/*
 * Drives the core-functions card on the home page. When the card's data is created, it fills four
 * image controls with static picture URLs, and it turns clicks on seven registered controls into
 * navigation. Every list it opens goes through the three openList overloads, which default the
 * form id to null and the custom parameters to an empty map. Every target opens in a new main tab
 * under the iscb app.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.util.misc.NetUtil;

public class CardCoreFuncFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Each URL is the domain context URL with localhost replaced by the address NetUtil
		// reports, followed by a fixed path under iscb_static/home. The same prefix is rebuilt for
		// each of the four images.
		String img1 = UrlService.getDomainContextUrl().replace("localhost",
				NetUtil.getLocalAddress()) + "/kingdee/isc/iscb_static/home/func1.png";
		String img2 = UrlService.getDomainContextUrl().replace("localhost",
				NetUtil.getLocalAddress()) + "/kingdee/isc/iscb_static/home/func2.png";
		String img3 = UrlService.getDomainContextUrl().replace("localhost",
				NetUtil.getLocalAddress()) + "/kingdee/isc/iscb_static/home/func3.png";
		String img4 = UrlService.getDomainContextUrl().replace("localhost",
				NetUtil.getLocalAddress()) + "/kingdee/isc/iscb_static/home/func4.png";

		Image img1Control = getControl("img1");
		img1Control.setUrl(img1);
		Image img2Control = getControl("img2");
		img2Control.setUrl(img2);
		Image img3Control = getControl("img3");
		img3Control.setUrl(img3);
		Image img4Control = getControl("img4");
		img4Control.setUrl(img4);

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these keys reach click, so a new branch there also needs its key listed here.
		addClickListeners("how_start", "dc_list", "new_dc_wizard", "webapi", "flow_list", "flow_wizard", "mq_server");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		if ("how_start".equals(key)) {
			getView().openUrl(FormUrlUtil.getUrlForOpen("CardCoreFuncFormPlugin_1"));
		} else if ("dc_list".equals(key)) {
			openList("isc_data_copy", "isc_integration_schema");
		} else if ("new_dc_wizard".equals(key)) {
			// The wizard button opens the same list as dc_list and then the guide form, so two
			// tabs open and the guide is opened last.
			openList("isc_data_copy", "isc_integration_schema");
			openForm("isc_dc_guide");
		} else if ("webapi".equals(key)) {
			openList("isc_apic_webapi");
		} else if ("flow_list".equals(key)) {
			openList("isc_service_flow", "isc_service_flow_tree");
		} else if ("flow_wizard".equals(key)) {
			// autoOpenWizard goes to the service flow list as a custom parameter; apart from it,
			// this branch opens the same list as flow_list.
			Map<String, Object> customParams = new HashMap<String, Object>();
			customParams.put("autoOpenWizard", Boolean.TRUE);
			openList("isc_service_flow", "isc_service_flow_tree", customParams);
		} else if ("mq_server".equals(key)) {
			openList("isc_mq_server");
		}
	}

	private void openList(String entityName) {
		openList(entityName, null);
	}

	private void openList(String entityName, String formId) {
		openList(entityName, formId, new HashMap<>());
	}

	private void openList(String entityName, String formId, Map<String, Object> customParams) {
		ListShowParameter param = new ListShowParameter();
		// With a null formId the list keeps the parameter's default form id, and only the bill
		// form id is set.
		if (formId != null) {
			param.setFormId(formId);
		}
		param.setBillFormId(entityName);
		param.setAppId("iscb");
		param.setCustomParam("appid", "iscb");
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(param);
	}

	private void openForm(String entityName) {
		openForm(entityName, ShowType.MainNewTabPage);
	}

	private void openForm(String entityName, ShowType showType) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(entityName);
		p.setAppId("iscb");
		p.getOpenStyle().setShowType(showType);
		getView().showForm(p);
	}
}
