/*
 * Builds the license information page: header fields come from the tenant license info, and a grid
 * gets one row per group of each account, followed by a total row. showLicenseList drives the
 * build. It clears the grid, fills the header, adds the group rows through setEntryValues, then
 * blanks repeated account names, colours the enabled-count column and appends the total.
 * setEntryValues adds every row's counts into the five int fields, and addTotalEntry later writes
 * them into the total row. Toolbar operations refresh the page, sync the cache, open related lists
 * or start the white-list update job. A click on a connection-count cell opens a detail form
 * filtered by account and category.
 */
package kd.isc.iscb.formplugin.dc.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.UpdateCloudWhiteListJob;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 许可信息表单插件
 */

public class IscLicenseInfoFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Resource project name passed to every ResManager.loadKDString call, so each localized text
     * is looked up in this project.
     */
    private final static String ISCB_PLATFORM_FORMPLUGIN = "isc-iscb-platform-formplugin";

    /**
     * Colour values used for the enabled-count cells and the capability flags: green while the
     * license is unexpired or the capability is on, red otherwise.
     */
    private final static String RED = "red";
    private final static String GREEN = "green";

    private final static String FREE_COUNT = "free_count";
    private final static String DISABLED_COUNT = "disabled_count";
    private final static String ENABLED_COUNT = "enabled_count";
    private final static String CONNECTION_COUNT = "connection_count";
    private final static String LICENSE_USED_COUNT = "license_used_count";
    private final static String ACCOUNT_NAME = "account_name";
    private final static String ACCOUNT_ID = "account_id";
    /**
     * Holds the GroupCategory constant name of a row; hyperLinkClick later passes it back to
     * GroupCategory.valueOf.
     */
    private final static String LICENSE_CATAGORY = "license_catagory";
    //小计变量
    private final static String LICENSE_USED_COUNT_SUB = "license_used_count_sub";
    private final static String FREE_COUNT_SUB = "free_count_sub";
    private final static String DISABLED_COUNT_SUB = "disabled_count_sub";
    private final static String ENABLED_COUNT_SUB = "enabled_count_sub";
    private final static String CONNECTION_COUNT_SUB = "connection_count_sub";

    /**
     * Key of the grid entry; it is used as both the model collection name and the grid control
     * key.
     */
    private final static String ENTRY_ENTITY = "entryentity";
    /**
     * Running totals across every row that setEntryValues has filled; addTotalEntry copies them
     * into the total row.
     */
    private int connection_count;
    private int enabled_count;
    private int disabled_count;
    private int free_count;
    private int license_used_count;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showLicenseList();
    }

    /**
     * Order matters here. The group rows must exist before mergeEntry and setFontColor run, and
     * addTotalEntry comes last because it appends a row and styles it by its index (size - 1).
     */
    private void showLicenseList() {
        // Clears old rows first, so a refresh rebuilds the grid instead of appending to it.
        getModel().deleteEntryData(ENTRY_ENTITY);
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();

        showBaseInfo(tenantLicenseInfo);

        // flag is set once outside the account loop, so only the first row of the first account
        // gets the highlighted background (row index 0).
        boolean flag = true;
        Map<String, AccountInfo> accounts = tenantLicenseInfo.getAccounts();
        HashMap<String, Integer> coutnMap = new HashMap<>();
        ArrayList<String> treeNodeFilterList = new ArrayList<>(accounts.size());
        // An account id already seen is skipped, so each id gets its rows at most once.
        for(AccountInfo licenseInfo : accounts.values()) {
            String accountId = licenseInfo.getAccountId();
            if (treeNodeFilterList.contains(accountId)) {
                continue;
            } else {
                treeNodeFilterList.add(accountId);
            }
            Map<GroupCategory, GroupInfo> groups = licenseInfo.getGroups();

            // Subtotals restart at zero for each account before its groups are added.
            coutnMap.put(CONNECTION_COUNT_SUB, 0);
            coutnMap.put(ENABLED_COUNT_SUB, 0);
            coutnMap.put(DISABLED_COUNT_SUB, 0);
            coutnMap.put(FREE_COUNT_SUB, 0);
            coutnMap.put(LICENSE_USED_COUNT_SUB, 0);

            for(Map.Entry<GroupCategory, GroupInfo> entry : groups.entrySet()) {
                GroupInfo value = entry.getValue();
                if(flag) {
                    DynamicObject object = entries.addNew();
                    setEntryValues(value,object,coutnMap);
                    EntryGrid grid = getView().getControl(ENTRY_ENTITY);
                    /**设置第一行背景色*/
                    grid.setRowBackcolor("#eff3fd",new int[]{0});
                    flag = false;
                } else {
                    DynamicObject row = entries.addNew();
                    setEntryValues(value,row,coutnMap);
                }
            }
        }

        // The raw expiry string is passed to setFontColor unchanged, without the end-of-day suffix
        // that judgeLicense appends.
        String expiredDate = tenantLicenseInfo.getExpiredDate();

        //分组名称仅显示1次
        mergeEntry(entries);
        //设置启用数量列字体颜色
        setFontColor(entries, expiredDate);
        //添加合计行
        addTotalEntry(tenantLicenseInfo, entries);
        getView().updateView(ENTRY_ENTITY);
        // 许可总数为0时提示
        if(0 == tenantLicenseInfo.getTotalLicenseCount()) {
            getView().showTipNotification(getZeroLicenseTips());
        }
    }

     /************************************************************************
     * This method merge the account_name，because it is account_name is repeated.
     ************************************************************************/
    private void mergeEntry(DynamicObjectCollection entries) {
        // Keeps the first occurrence of each non-empty name and blanks later ones. For example,
        // rows named A, A, B become A, "", B, so an account's name shows only on its first group
        // row.
        List<String> accountNameList = new ArrayList<>(entries.size());
        for(DynamicObject entry : entries) {
            String string = entry.getString(ACCOUNT_NAME);
            if(!StringUtil.isEmpty(string) && accountNameList.contains(string)) {
                entry.set(ACCOUNT_NAME,"");
            } else {
                accountNameList.add(string);
            }
        }
    }

     /************************************************************************
     * This method add the total value of license_used_count/connection_count/enabled_count/disabled_count/free_count.
     ************************************************************************/
    private void addTotalEntry(TenantInfo tenantInfo, DynamicObjectCollection entries) {

        // The total row leaves account_id and license_catagory unset, so hyperLinkClick skips it
        // when it builds its category and account lists.
        DynamicObject totalEntry = entries.addNew();
        totalEntry.set(ACCOUNT_NAME, ResManager.loadKDString("合计","IscLicenseInfoFormPlugin_15",ISCB_PLATFORM_FORMPLUGIN));
        totalEntry.set(LICENSE_USED_COUNT, license_used_count);
        totalEntry.set(CONNECTION_COUNT, connection_count);
        totalEntry.set(ENABLED_COUNT, enabled_count);
        totalEntry.set(DISABLED_COUNT, disabled_count);
        totalEntry.set(FREE_COUNT, free_count);

        List<CellStyle> styles = new ArrayList<>();
        // This day count uses the raw expiry string, the same input setFontColor uses.
        long daysBetween = getDaysBetween(tenantInfo.getExpiredDate());
        CellStyle cellStyle = new CellStyle();
        // The new total row is the last entry, so its index is size - 1.
        cellStyle.setRow(entries.size() - 1);
        cellStyle.setFieldKey(ENABLED_COUNT);
        if(daysBetween >= 0) {
            cellStyle.setForeColor(GREEN);
        } else {
            cellStyle.setForeColor(RED);
        }
        styles.add(cellStyle);

        EntryGrid grid = getView().getControl(ENTRY_ENTITY);
        grid.setCellStyle(styles);
    }

    /**设置值行信息*/
    private void setEntryValues(GroupInfo groupInfo, DynamicObject row, HashMap<String, Integer> coutnMap) {
        // Copies the account and the five counts of one group into the row. Each count is also
        // added to the page-wide totals and to the current account's subtotals in coutnMap.
        String category = getCatagoryName(groupInfo);
        String accountId = groupInfo.getAccount().getAccountId();
        row.set(ACCOUNT_ID, accountId);
        row.set(ACCOUNT_NAME, groupInfo.getAccount().getAccountName());
        row.set(LICENSE_CATAGORY, category);
        int usedLicenseCount = groupInfo.getUsedLicenseCount();
        int connectionCount = groupInfo.getConnectionCount();
        int withLicenseConnectionCount = groupInfo.getWithLicenseConnectionCount();
        int withoutLicenseConnectionCount = groupInfo.getWithoutLicenseConnectionCount();
        int freeConnectionCount = groupInfo.getFreeConnectionCount();
        row.set(LICENSE_USED_COUNT, usedLicenseCount);
        row.set(CONNECTION_COUNT, connectionCount);
        row.set(ENABLED_COUNT, withLicenseConnectionCount);
        row.set(DISABLED_COUNT, withoutLicenseConnectionCount);
        row.set(FREE_COUNT, freeConnectionCount);

        license_used_count += usedLicenseCount;
        connection_count += connectionCount;
        enabled_count += withLicenseConnectionCount;
        disabled_count += withoutLicenseConnectionCount;
        free_count += freeConnectionCount;

        // Each subtotal key must have been put beforehand (showLicenseList sets all five to 0 per
        // account); otherwise get returns null and unboxing fails.
        coutnMap.put(CONNECTION_COUNT_SUB, coutnMap.get(CONNECTION_COUNT_SUB) + connectionCount);
        coutnMap.put(ENABLED_COUNT_SUB, coutnMap.get(ENABLED_COUNT_SUB) + withLicenseConnectionCount);
        coutnMap.put(DISABLED_COUNT_SUB, coutnMap.get(DISABLED_COUNT_SUB) + withoutLicenseConnectionCount);
        coutnMap.put(FREE_COUNT_SUB, coutnMap.get(FREE_COUNT_SUB) + freeConnectionCount);
        coutnMap.put(LICENSE_USED_COUNT_SUB, coutnMap.get(LICENSE_USED_COUNT_SUB) + usedLicenseCount);
    }

    /**获取分组类型*/
    private String getCatagoryName(GroupInfo groupInfo) {
        // Uses the enum constant name, so the row value round-trips through GroupCategory.valueOf.
        return groupInfo.getCategory().name();
    }
    
    /**把基本信息字段进行赋值*/
    private void showBaseInfo(TenantInfo licInfo) {
        getModel().setValue("group_number",licInfo.getGroupNumber());
        getModel().setValue("group_name",licInfo.getGroupName());
        getModel().setValue("price_mode",licInfo.getCalcType());
        // Shows a dash when D.s of the file type gives null; otherwise it shows the file type as
        // returned.
        getModel().setValue("file_type",D.s(licInfo.getFileType()) == null ? "-" : licInfo.getFileType());
        getModel().setValue("domain",licInfo.getRegion());
        getModel().setValue("total_count",licInfo.getTotalLicenseCount());
        getModel().setValue("used_count",licInfo.getUsedLicenseCount());
        getModel().setValue("unused_count",licInfo.getUnusedLicenseCount());
        getModel().setValue("expired_date",licInfo.getExpiredDate());
        getModel().setValue("license_version",licInfo.getLicenseVersion());
        getModel().setValue("iscx_enabled_n",licInfo.iscxEnabled());
        getModel().setValue("iscb_enabled_n",licInfo.iscbEnabled());

        setFieldForeColor("iscx_enabled_n",licInfo.iscxEnabled() ? GREEN : RED);
        setFieldForeColor("iscb_enabled_n",licInfo.iscbEnabled() ? GREEN : RED);

        // Displayed as unused/total, for example 3 unused of 10 shows "3/10".
        getModel().setValue("link_license",licInfo.getUnusedLicenseCount() + "/" + licInfo.getTotalLicenseCount());

        //许可模式为3且主版本为7时显示集成能力开关
        getView().setVisible(licInfo.getLicenseMode() == 3 && licInfo.getLicenseMainVersion() == 7, "flex_iscb_enabled");
        getView().setVisible(licInfo.getLicenseMode() != 3 || licInfo.getLicenseMainVersion() < 8, "labelap111","iscx_enabled_n","labelap11");

        // Runs after the fields are set, so its expiry notification appears along with the filled
        // header.
        judgeLicense(licInfo.getExpiredDate());
    }

    /**
     * Changes the field's font colour through control metadata under the "fc" key.
     */
    private void setFieldForeColor(String field,String color) {
        HashMap<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("fc", color);
        getView().updateControlMetadata(field,fieldMap);
    }

    public void judgeLicense(String expiredDate) {
        // A date-only expiry gets " 23:59:59" appended, so the whole expiry day counts as still
        // licensed.
        if(D.getDateFormat(expiredDate).equals("yyyy-MM-dd")) {
            expiredDate += " 23:59:59";
        }
        long daysBetween = getDaysBetween(expiredDate);
        // From 0 to 30 days left, a renewal tip shows with the count; below 0 an error shows; more
        // than 30 days shows nothing.
        if(daysBetween <= 30) {
            if(daysBetween >= 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("您的许可还有%s天到期，请尽快续费。","IscLicenseInfoFormPlugin_22",ISCB_PLATFORM_FORMPLUGIN, new Object[0]), daysBetween));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("您的许可已到期，已不能使用集成服务云，请及时购买。","IscLicenseInfoFormPlugin_18",ISCB_PLATFORM_FORMPLUGIN, new Object[0]));
            }
        }
    }

    private long getDaysBetween(String expiredDate) {
        // The millisecond gap between the time D.t gives for the expiry and now is divided by
        // 86,400,000. Java division truncates toward zero, so 36 hours left gives 1, and 12 hours
        // past expiry gives 0, which still counts as not expired.
        return (D.t(expiredDate).getTime() - System.currentTimeMillis()) / (24 * 3600 * 1000);
    }

    private void setFontColor(DynamicObjectCollection entries, String expiredDate) {
        // Every row's enabled-count cell gets the same colour, because the day count is computed
        // once for the whole grid.
        List<CellStyle> styles = new ArrayList<>(entries.size());
        long daysBetween = getDaysBetween(expiredDate);
        for(int i = 0; i < entries.size(); i++) {
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setFieldKey(ENABLED_COUNT);
            if(daysBetween >= 0) {
                cellStyle.setForeColor(GREEN);
            } else {
                cellStyle.setForeColor(RED);
            }
            styles.add(cellStyle);
        }

        EntryGrid grid = getView().getControl(ENTRY_ENTITY);
        grid.setCellStyle(styles);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Grid hyperlinks are routed to this class's hyperLinkClick.
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);

        // The outer plugin is captured here because this inside the anonymous listener would refer
        // to the listener itself.
        AbstractFormPlugin view = this;
        BillList billList = getView().getControl("billlistap");
        billList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent event) {
                event.getRowIndex();
                // Opens the clicked white-list record modally by its primary key.
                Object id = ((BillListHyperLinkClickEvent) event).getCurrentRow().getPrimaryKeyValue();
                FormOpener.openBillAddAppId(view,"isc_white_list",null,id,ShowType.Modal);
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        if("refresh".equals(operationKey)) {
            // Clears the license cache, pauses one second, then rebuilds the page. An interrupt
            // during the pause is ignored and the rebuild still runs.
            IscLicenseUtil.refreshCache();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {}
            showLicenseList();
        } else if("syn_license".equals(operationKey)) {
            // Only clears the cache and tells the user. The page is not rebuilt, so the user has
            // to refresh afterwards.
            IscLicenseUtil.refreshCache();
            getView().showSuccessNotification(ResManager.loadKDString("已发起同步平台许可数任务，请稍后刷新许可信息。","IscLicenseInfoFormPlugin_19",ISCB_PLATFORM_FORMPLUGIN, new Object[0]));
        } else if("update_white_list".equals(operationKey)) {
            updateWhiteList();
        } else if("view_more".equals(operationKey)) {
            FormOpener.openBillList(this,"isc_white_list",null,"");
        } else if ("view_res_license".equals(operationKey)) {
            FormOpener.showList(this, "isc_lic_resource", null);
        } else if ("res_license_detail".equals(operationKey)) {
            FormOpener.showTabForm(this, "isc_resource_license", null, null, null);
        }
    }

    private void updateWhiteList() {
        UpdateCloudWhiteListJob updateJob = new UpdateCloudWhiteListJob(
                ResManager.loadKDString("更新云端白名单","IscWhiteListListPlugin_0",ISCB_PLATFORM_FORMPLUGIN, new Object[0]),
                Json.toString(Collections.emptyMap())
        );
        // Jobs are looked up by the new job's owner id. If one already exists, its progress is
        // reopened rather than a second job being started.
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(updateJob.getOwnerId());
        if(jobs.isEmpty()) {
            FormOpener.startJob(this, updateJob, "update_white_list");
        } else {
            FormOpener.reopenJob(this, jobs.get(0).getId(), updateJob.getTitle(), "update_white_list");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only connection-count cells on real rows react; a negative row index is ignored.
        if(CONNECTION_COUNT.equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {
            // 打开连接配置详情
            DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            String acId = collection.get(evt.getRowIndex()).getString(ACCOUNT_ID);
            String licenseCatagory = collection.get(evt.getRowIndex()).getString(LICENSE_CATAGORY);
            Map<String, Object> params = new HashMap<>();
            // 分组编码字段使用逗号拼接
            StringBuilder catagorysb = new StringBuilder(collection.size());
            // 账号字段使用逗号拼接
            StringBuilder accountsb = new StringBuilder(collection.size());
            for(DynamicObject doc : collection) {
                String accountId = doc.getString(ACCOUNT_ID);
                String catagory = doc.getString(LICENSE_CATAGORY);
                // Rows without a category are skipped; these include the total row added by
                // addTotalEntry.
                if(StringUtil.isEmpty(catagory)) {
                    continue;
                }
                // 合计行按BIZ_OTHER分组处理
                String cg = "";
                // A TOTAL category maps to BIZ_OTHER, and any other value must be a GroupCategory
                // constant name or valueOf throws.
                if(catagory.equals("TOTAL")) {
                    cg =  GroupCategory.BIZ_OTHER.name();
                } else {
                    cg =  GroupCategory.valueOf(catagory).name();
                }
                //按分组名称去重
                if(!catagorysb.toString().contains(cg)) {
                    catagorysb.append(cg).append(',');
                }
                //最后用逗号拼接的用来给表传值
                if(!accountsb.toString().contains(accountId)) {
                    accountsb.append(accountId).append(',');
                }
            }
            //这里就直接传递上级分组名称以及集成分组名称来进行过滤
            params.put("acId",acId);
            // A missing or TOTAL category is sent as an empty string, so the detail form gets no
            // category filter.
            params.put("licenseCatagory", licenseCatagory == null || licenseCatagory.equals("TOTAL") ? "" :licenseCatagory);
            //用来给各个combo赋值
            params.put("accountId", accountsb.toString());
            params.put(LICENSE_CATAGORY, catagorysb.toString());
            FormOpener.showForm(this,"isc_license_schema", ResManager.loadKDString("连接配置详情","IscLicenseInfoFormPlugin_20",ISCB_PLATFORM_FORMPLUGIN, new Object[0]),params,null);
        }
    }

    /**
     * Tells the user the group license count from the platform is 0, and explains how to update
     * and then sync the licenses.
     */
    private static String getZeroLicenseTips() {
        return ResManager.loadKDString(
            "检测到平台返回的集成服务云分组许可数量为0，请前往基础服务云-安全管理-许可管理-许可分配用户列表页点击更新许可，在许可分组明细列表页确认有集成服务云分组的许可数量后，再点击集成管理-监控统计-许可信息页面的同步许可按钮",
            "IscLicenseInfoFormPlugin_21", ISCB_PLATFORM_FORMPLUGIN
        );
    }

}
