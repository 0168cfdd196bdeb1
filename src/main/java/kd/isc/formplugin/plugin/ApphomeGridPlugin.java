/*
 * Drives the integration app home page: when a new page is created it shows the solution card only
 * for Simplified Chinese sessions and the new-feature card only when that is also true and a
 * remote query reports at least one feature, and after binding it shows a license-expiry tip when
 * 30 or fewer days remain. It registers itself as listener for the navigation tree, the tab
 * container and, if present, the float menu. A tree click can open the configured developer portal
 * URL. Selecting the monitor or devops tab embeds that tab's card form once per page, using
 * page-cache flags. The refresh menu item reloads the monitor card on demand.
 */
package kd.isc.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

public class ApphomeGridPlugin extends AbstractFormPlugin implements TreeMenuClickListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(ApphomeGridPlugin.class);

    /**
     * The remote lookup runs before the language check, so it is made even in non-Chinese
     * sessions, where its result is then discarded.
     */
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        /*
         * 仅中文版环境显示解决方案卡片和新增特性卡片
         */
        boolean visibleNewFeature = true;
        try {
            // Only totalCount is read, so one record per page is enough.
            Map<String, Object> param = new HashMap<>();
            param.put("pageNo", 1);
            param.put("pageSize", 1);
            Map<String, Object> data = PublicResourceUtil.queryDataByGet(
                    "kapi/v2/kdec/kdec_eip_resource/kdec_isc_new_feature/query_isc_new_feature",
                    param,
                    1500);

            // A missing or zero totalCount hides the card.
            visibleNewFeature = D.i(data.get("totalCount")) > 0;
        } catch (Throwable t) {
            logger.warn("首页获取新增特性数据失败，原因是：", t);
            visibleNewFeature = false;
        }

        getView().setVisible(RequestContext.get().getLang() == Lang.zh_CN, new String[]{"flex_card_solution"});
        visibleNewFeature = RequestContext.get().getLang() == Lang.zh_CN && visibleNewFeature;
        getView().setVisible(visibleNewFeature, new String[]{"flex_new_feature"});

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        tipLicenseExpireInfo();
    }

    /**
     * The tip is shown when the expiry is 30 or fewer whole days ahead, including already-expired
     * licenses, whose day count is zero or negative; otherwise the license panel is explicitly
     * hidden.
     */
    private void tipLicenseExpireInfo() {
        TenantInfo tenantInfo = LicenseCache.getTenant();
        String expiredDateStr = tenantInfo.getExpiredDate();
        String expiredDateStrX = expiredDateStr;
        // When the reported format is "yyyy-MM-dd", the end-of-day time is appended, so the
        // license counts as valid through its last day and the tip text shows that time.
        if (D.getDateFormat(expiredDateStr).equals("yyyy-MM-dd")) {
            expiredDateStrX = expiredDateStr + " 23:59:59";
        }
        long daysBetween = getDaysBetween(expiredDateStrX);
        if (daysBetween <= 30) {
            String tipText = String.format(ResManager.loadKDString(
                            "%1$s许可在（%2$s）到期，请尽快续费。", "ApphomeGridPlugin_9",
                            "isc-iscb-platform-formplugin"),
                    tenantInfo.getGroupName(), expiredDateStrX);
            getView().setVisible(Boolean.TRUE, new String[]{"license_flex"});
            Control control = getView().getControl("tip_label");
            // The text is set only if the control really is a Label; otherwise the panel is shown
            // with its existing text.
            if (control instanceof Label) {
                Label label = (Label) control;
                label.setText(tipText);
            }
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"license_flex"});
        }
    }

    private long getDaysBetween(String expiredDate) {
        // Integer division truncates toward zero: an expiry 36 hours ahead gives 1, and one 12
        // hours past gives 0, which still passes the <= 30 check.
        return (D.t(expiredDate).getTime() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);
    }

    @Override
    public void registerListener(EventObject event) {
        TreeMenu tree = getView().getControl("navigationbar");
        tree.addTreeMenuClickListener(this);

        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);

        // The float menu is null-checked, so the form may omit it, whereas the tree and the tab
        // are expected to exist.
        FloatMenu floatMenu = (FloatMenu) getControl("floatmenu");
        if (floatMenu != null) {
            floatMenu.addItemClickListener(this);
        }
    }

    public void treeMenuClick(TreeNodeEvent treeNodeEvent) {
        String nodeId = D.s(treeNodeEvent.getNodeId());
        // Only this one hard-coded node id is handled; clicks on other nodes do nothing here.
        if ("1660736548527688704".equals(nodeId)) {
            String devPortalUrl = D.s(AppParameterServiceHelper.getAppParam("dev_portal_url"));
            if (StringUtils.isEmpty(devPortalUrl)) {
                ApphomeGridPlugin.this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "开发者门户url未配置。请前往系统服务云-配置工具-参数配置-【集成管理系统参数】界面进行开发者门户url配置。",
                                "ApphomeGridPlugin_8", "isc-iscb-platform-formplugin"));
                // Cancelling the event when no portal URL is configured stops the click from
                // proceeding after the tip is shown.
                treeNodeEvent.setCancel(true);
                return;
            }
            ApphomeGridPlugin.this.getView().openUrl(devPortalUrl);
        }
    }

    public void treeMenuDoubleClick(TreeNodeEvent treeNodeEvent) {
    }

    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("refresh".equals(key)) {
            // Refresh bypasses the page-cache flag that tabSelected checks, so it always re-embeds
            // the monitor card into its tab.
            setCurrentTabCard("isc_monitortab_card", "tabpageap");
        }
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        if (tabSelectEvent.getTabKey().equals("tabpageap")) {
            String value = getView().getPageCache().get("monitor_page");
            // The cache entry marks the card as loaded, so reselecting the tab does not open the
            // embedded form again; only the refresh item reloads it.
            if (value == null) {
                getView().getPageCache().put("monitor_page", "monitor_page");
                setCurrentTabCard("isc_monitortab_card", "tabpageap");
            }
        } else if (tabSelectEvent.getTabKey().equals("tabpageap1")) {
            String value = getView().getPageCache().get("devops_page");
            if (value == null) {
                getView().getPageCache().put("devops_page", "devops_page");
                setCurrentTabCard("isc_devopstab_card", "tabpageap1");
            }
        }
    }

    /**
     * Embeds the given form in view mode inside the container named by the second argument, at
     * full width, with this page as parent, so the card lives as a child of the home page.
     */
    private void setCurrentTabCard(String isc_monitortab_card, String tabpageap) {
        Map<String, Object> params = new HashMap<>();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(isc_monitortab_card);
        param.setAppId("iscb");
        param.setCustomParams(params);
        param.setParentPageId(getView().getPageId());
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(tabpageap);
        StyleCss css = new StyleCss();
        css.setWidth("100%");
        param.getOpenStyle().setInlineStyleCss(css);
        getView().showForm(param);
    }
}
