/*
 * Fills a license card on a home page with used and total license counts, the expiry date, a usage
 * progress bar and the number of database links without a license. On data binding and on refresh,
 * showLicenseCardViews reads the tenant license info and queries the database, then
 * refreshTimeLabel stamps the current time. The other button opens the license-info form in a new
 * tab.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.util.TimeUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class LicenseNumCardFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("refreshview", "view_license");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("refreshview".equals(key)) {
            //数据刷新
            showLicenseCardViews();
            refreshTimeLabel();
        } else if ("view_license".equals(key)) {
            HashMap<String, Object> params = new HashMap<>();
            FormShowParameter p = new FormShowParameter();
            p.setFormId("isc_license_info");
            p.setAppId("iscb");
            p.setCaption(ResManager.loadKDString("许可信息", "LicenseNumCardFormPlugin_0", "isc-iscb-platform-formplugin"));
            p.setCustomParams(params);
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(p);
        }
    }

    private void showLicenseCardViews() {
        TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
        Label used_count_label = (Label) this.getView().getControl("used_count_label");
        int used_count = tenantLicenseInfo.getUsedLicenseCount();
        used_count_label.setText(D.s(used_count));


        int total_count = tenantLicenseInfo.getTotalLicenseCount();
        Label total_count_label = (Label) this.getView().getControl("total_count_label");
        total_count_label.setText(D.s(total_count));

        Label expired_date_label = (Label) this.getView().getControl("expired_date_label");
        expired_date_label.setText(D.s(tenantLicenseInfo.getExpiredDate()));

        // All three optional parts are hidden first; every path below makes exactly one of the two
        // progress bars visible again, and shows the no-license pane only when unlicensed links
        // exist.
        this.getView().setVisible(false, "progressbarap_red", "no_license_pane" , "progressbarap");
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        ProgressBar bar_red = (ProgressBar) this.getView().getControl("progressbarap_red");
        if (total_count != 0) {
            // Multiplying by 1.0 keeps the division in floating point, since integer division
            // would give 0 for any usage below the total; e.g. 3 used of 8 gives 37.5 before D.i.
            // Both bars get the same percent because which one is shown is decided later.
            int s = D.i(used_count * 1.0 / total_count * 100);
            bar.setPercent(s);
            bar_red.setPercent(s);
        } else {
            // With no licenses at all the percent is set to 0 and the division is skipped, so a
            // zero total never divides by zero.
            bar.setPercent(0);
            this.getView().setVisible(true, "progressbarap");
        }

        // 未分配许可的数据库连接数
        Connection cn = TX.__getConnection("ISCB", true);
        try {
            String sql = "select  count(*) as num  from t_isc_database_link where flicense_info='no';";
            DataRow dataRows = DbUtil.executeRow(cn, sql, Collections.emptyList(), Collections.emptyList());
            int no_license_count = D.i(dataRows.get("num")) ;
            if(no_license_count>0) {
                this.getView().setVisible(true, "no_license_pane");
                // The red bar replaces the normal one only when unlicensed links exist and usage
                // has reached the total, e.g. 10 used of 10 with 2 unlicensed links. The
                // total_count != 0 check keeps a tenant with no licenses on the normal bar.
                if (used_count >= total_count && total_count != 0) {
                    this.getView().setVisible(true, "progressbarap_red");
                } else {
                    this.getView().setVisible(true, "progressbarap");
                }
                Label label = (Label) this.getView().getControl("no_license_count");
                label.setText(D.s(no_license_count));
            }else{
                this.getView().setVisible(true, "progressbarap");
            }
        }finally {
            DbUtil.close(cn);
        }

    }

    private void refreshTimeLabel() {
        Vector label = (Vector) this.getView().getControl("refreshtimelabel");
        Tips tips = new Tips();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Unlike the health card, this tip shows the time of the current refresh, not a stored
        // check time.
        tips.setContent(new LocaleString(TimeUtil.getInteTime(new Date(),sdf)));
        tips.setType("text");
        tips.setShowIcon(false);
        label.addTips(tips);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Both steps run on every bind, matching the refresh button.
        showLicenseCardViews();
        refreshTimeLabel();
    }
}
