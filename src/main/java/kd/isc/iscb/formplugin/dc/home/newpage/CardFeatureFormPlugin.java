/*
 * Shows a paged list of new features fetched from a remote query, four per page, each as a card
 * entry row with a build title and patch descriptions shown as hyperlinks. queryFeature fetches
 * one page, caches the raw response as page_data and updates the total-page label, and
 * showFeatureCard refills the rows from it. Patch URLs are cached as url_cache, keyed by build id
 * and then by patch field name, and hyperLinkClick reads them back. The page buttons only change
 * page_no; propertyChanged clamps it to the range 1 to the total page count and then reloads.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

//首页新特性卡片：分页展示查询到的新特性及其补丁链接
public class CardFeatureFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
	private static Log logger = LogFactory.getLog(CardFeatureFormPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A failed query is only logged, so the logo below is still set even when no features
		// load.
		try {
			showFeatureCard(1);
		} catch (Throwable t) {
			logger.warn("首页新增特性卡片，查询数据失败，原因是：", t);
		}

		String url = UrlService.getDomainContextUrl().replace("localhost",
				NetUtil.getLocalAddress()) + "/kingdee/isc/iscb_static/home/feature-icon.png";
		Image logo = getControl("logo");
		logo.setUrl(url);
	}

	private void showFeatureCard(int pageNo)  {

		DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// Rows are cleared first, so a page change replaces the previous page's cards instead of
		// appending to them.
		entryentity.clear();

		List<Map<String, Object>> featureList = queryFeature(pageNo);
		Map<String, Map<String, String>> cache = new HashMap<>(featureList.size());
		for (Map<String, Object> feature : featureList) {
			DynamicObject card = entryentity.addNew();
			card.set("build_title", feature.get("build_title"));
			card.set("buildid", feature.get("id"));

			List<Map<String, Object>> patchentry = (List<Map<String, Object>>)feature.get("patchentry");
			Map<String, String> subCache = new HashMap<>(patchentry.size());
			// Patch i goes into field patch<i>, so the third patch lands in patch2, and its URL
			// goes into subCache under the same name. The size check ends the loop once 21 entries
			// are stored.
			for (int i = 0; i < patchentry.size(); i++) {
				String desc = D.s( patchentry.get(i).get("desc") );
				card.set("patch"+ i, desc);
				subCache.put("patch" + i, D.s( patchentry.get(i).get("url")));
				if (subCache.size() > 20) {
					break;
				}
			}

			cache.put(D.s(feature.get("id")), subCache);
		}

		getView().updateView("entryentity");
		// The URL map is kept as JSON in the page cache because hyperLinkClick reads it back to
		// resolve a clicked patch field.
		getView().getPageCache().put("url_cache", Json.toString(cache));
	}

	private List<Map<String, Object>> queryFeature(int pageNo)  {
		int pageSize = 4;

		Map<String, Object> param = new HashMap<>();
		param.put("pageNo", pageNo);
		param.put("pageSize", pageSize);
		Map<String, Object> data = PublicResourceUtil
				.queryDataByGet("kapi/v2/kdec/kdec_eip_resource/kdec_isc_new_feature/query_isc_new_feature", param);

		// The paging handlers later read totalCount, pageSize and lastPage from this cached
		// response.
		getView().getPageCache().put("page_data", Json.toString(data));

		Label label = this.getControl("total_count");
		label.setText(D.s(getTotalPage(D.i(data.get("totalCount")), pageSize)));

		return (List<Map<String, Object>>) data.get("rows");
	}

	/**
	 * Rounds up: 9 rows at 4 per page give 9 / 4 + 1 = 3 pages, 8 rows give exactly 2, and 0 rows
	 * give 0.
	 */
	private int getTotalPage(int totalCount, int pageSize) {
		return totalCount % pageSize == 0 ? totalCount / pageSize : totalCount / pageSize + 1;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		CardEntry entryGrid = getControl("entryentity");
		entryGrid.addHyperClickListener(this);

		addClickListeners("pre_page", "next_page");
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();
		if ("view_all".equals(fieldName)) {
			getView().openUrl(FormUrlUtil.getUrlForOpen("CardFeatureFormPlugin_1"));
			return;
		}

		// The clicked row gives the build id, url_cache maps that id to the build's patch map, and
		// the field name picks the URL.
		int rowIndex = evt.getRowIndex();
		Map<String, Map<String, String>> cache = (Map<String, Map<String, String>>) Json
				.toObject(getView().getPageCache().get("url_cache"));

		DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		DynamicObject card = entryentity.get(rowIndex);
		Map<String, String> subCache = cache.get(card.getString("buildid"));
		String url = subCache.get(fieldName);

		getView().openUrl(url);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		if ("pre_page".equals(c.getKey())) {
			int currPage = D.i(getModel().getValue("page_no"));
			if (currPage > 1) {
				currPage--;
			}
			getModel().setValue("page_no", currPage);

		} else if ("next_page".equals(c.getKey())) {
			Map<String, Object> data = (Map<String, Object>) Json.toObject(getView().getPageCache().get("page_data"));
			int currPage = D.i(getModel().getValue("page_no"));
			// Without a cached response the page still advances and propertyChanged caps it; with
			// one, it stops when lastPage is true.
			if (data == null || !D.x(data.get("lastPage"))) {
				currPage++;
			}
			getModel().setValue("page_no", currPage);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("page_no".equals(e.getProperty().getName())) {
			int newPage = D.i(e.getChangeSet()[0].getNewValue());
			// Zero or negative pages are reset to 1 through the model instead of loading.
			if (newPage <= 0) {
				getModel().setValue("page_no", 1);
				return;
			}
			Map<String, Object> data = (Map<String, Object>) Json.toObject(getView().getPageCache().get("page_data"));
			// With no cached response newPage itself is taken as the total, so no cap applies.
			// Otherwise at least 1 page counts, so a totalCount of 0 caps the page at 1.
			int totalPage = data == null ? newPage
					: Math.max(getTotalPage(D.i(data.get("totalCount")), D.i(data.get("pageSize"))), 1);
			if (newPage > totalPage) {
				getModel().setValue("page_no", totalPage);
				return;
			}
			showFeatureCard(newPage);
		}
	}
}
