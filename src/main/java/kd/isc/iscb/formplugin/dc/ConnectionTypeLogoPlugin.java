/*
 * Fills a one-column picture grid with every known connection type logo and returns the chosen one
 * to the form that opened it. afterBindData rebuilds the grid from logoPaths on each bind and puts
 * the logo base URL in front of each localized file name. The "next" operation returns the
 * selected row's full URL under the "logo" key and then closes the view.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConnectionTypeLogoPlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";

    /**
     * These are file names inside the connection_type_logo folder, and their order is the grid
     * order starting at row 1, because row 0 holds the default logo.
     */
    private static final List<String> logoPaths = Arrays.asList("ALiyun_logo.png", "bestsign_logo.png",

            "CloudHub_logo.png", "db_proxy_logo.png", "DingDing_logo.png",

            "douying_logo.png", "esign_logo.png", "FaDaDa_logo.png", "FeiShu_logo.png",

            "ftp_logo.png", "goodacc_logo.png", "hive_logo.png", "JD_Logistics_logo.png",

            "jiandaoyun_logo.png", "kingdee_logo.png", "landary_logo.png", "mike_crm_logo.png",

            "mysql_logo.png", "Neocrm_logo.png", "oracle_logo.png", "PostgreSQL_logo.png", "qcc_logo.png",

            "qiyuesuo_logo.png", "salesforce_logo.png", "SCM-JD_logo.png", "SCM_CG_logo.png",

            "SCM_DL_logo.png", "SCM_SN_logo.png", "SCM_XY_logo.png", "Seeyon_logo.png", "sqlserver_logo.png",

            "TAXC_GZTAX_logo.png", "TAXC_ZWY_logo.png", "tencentcloud_logo.png", "tencent_meeting_logo.png",

            "tianyancha_logo.png", "TMS_KD100_logo.png", "weaver_logo.png", "WeChat_logo.png", "WeLink_logo.png",

            "xiaohongshu_logo.png", "YonSuite_logo.png", "youzan_logo.png", "YuQue_logo.png", "sap_logo.png",

            "kingdee_eas_logo.png", "kingdee_ierp_logo.png", "kingdee_k3cloud_logo.png",

            "default_logo1.png", "default_logo2.png", "default_logo3.png", "default_logo4.png", "default_logo5.png",

            "default_logo6.png", "eas128.png", "zoho_crm_logo.png", "YXC_logo.png",

            "JDY_logo.png", "FXiaoKe_logo.png", "IK-CRM_logo.png", "nasa_logo.png");

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<String> picture = new ArrayList<String>(logoPaths.size());
        String url = DatabaseLinkUtil.getLogoUrl();
        for (String logoPath : logoPaths) {
            // ConnectionTypeLogoUtil swaps in the English variant for the names it knows whenever
            // the language is not Chinese.
            String path = url + "/kingdee/isc/connection_type_logo/" + ConnectionTypeLogoUtil.getRealLogoPath(logoPath);
            picture.add(path);
        }

        DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(ENTRYENTITY);
        // Clearing first keeps repeated binds from appending duplicate rows.
        entry_dc.clear();
        DynamicObject obj = entry_dc.addNew();
        // Row 0 is the plain default_logo.png, added without localization.
        obj.set("picturefield", url + "/kingdee/isc/connection_type_logo/default_logo.png");
        for (String s : picture) {
            obj = entry_dc.addNew();
            obj.set("picturefield", s);
        }
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("next".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Nothing is returned unless exactly one row is selected, so with no rows or several
            // rows selected the form stays open.
            if (selectRows.length == 1) {
                DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRYENTITY);
                Map<String, Object> returns = new HashMap<String, Object>(2);
                // The value returned is the full URL built in afterBindData, not the bare file
                // name.
                returns.put("logo", collection.get(selectRows[0]).get("picturefield"));
                this.getView().returnDataToParent(returns);
                this.getView().close();
            }

        }
    }
}
