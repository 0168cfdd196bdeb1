/*
 * Lets the user pick a connection type from a paged list and then opens the creation form that
 * matches it. The list is narrowed by three filters rebuilt together on every refresh: the search
 * text, an enable check that the show_all field turns off, and the domain clicked in the side
 * grid. That domain is kept in the page cache so paging can reapply it. Each refresh registers a
 * MyListDataProvider that fixes the page size and rewrites the logo and domain values of the
 * loaded rows. The "next" operation checks the single selected type, may ask to enable it, then
 * opens its form and closes this one.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class ConnectionTypeChooseFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, SearchEnterListener, PagerClickListener {

    private static final String BILLLISTAP = "billlistap";
    private static final String ENTRYENTITY = "entryentity";
    private static final String DOMAIN = "domain";//领域动态属性
    private static final String LOGO = "logo";//类型logo动态属性
    /**
     * Every domain letter except F and SS; the F group uses it to show types whose domain is none
     * of these.
     */
    private static final List<String> filterList = Arrays.asList("A", "B", "C", "D", "E", "G", "H", "I", "J", "K", "L", "M", "N");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are attached only when the domain grid exists; the list and the search box are
        // then fetched by key and used without a null check.
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        BillList billList = getControl(BILLLISTAP);
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
            billList.addPagerClickListener(this);
            //添加搜索框搜索
            Search search = getControl("searchap");
            search.addEnterListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Toggling show_all adds or drops the enable filter, so the filters are rebuilt and both
        // the list and the grid are refreshed.
        String prop = e.getProperty().getName();
        if ("show_all".equals(prop)) {
            BillList billList = getControl(BILLLISTAP);
            setFilter(billList);
            this.reloadBillList(billList);
            this.getView().updateView(ENTRYENTITY);
        }
    }

    private void setFilter(BillList billList) {
        // Clearing first keeps filters from piling up across refreshes; a domain filter, if
        // wanted, must be added after this call, as hyperLinkClick and pagerClick do.
        billList.getFilterParameter().getQFilters().clear();
        billList.getFilterParameter().getQFilters().add(getSearchFilter());
        billList.getFilterParameter().getQFilters().add(getEnableFilter());
    }

    @Override
    public void search(SearchEnterEvent evt) {
        BillList billList = getControl(BILLLISTAP);
        setFilter(billList);
        this.reloadBillList(billList);
        this.getView().updateView(ConnectionTypeChooseFormPlugin.ENTRYENTITY);
    }

    private QFilter getEnableFilter() {
        // When D.x of show_all is true, no enable restriction is added and disabled types are
        // listed too; otherwise only rows with enable "1" are kept.
        if (D.x(getModel().getValue("show_all"))) {
            return null;
        } else {
            return new QFilter("enable", "=", "1");
        }
    }

    private QFilter getSearchFilter() {
        //过滤
        Search search = getControl("searchap");
        // An empty key gives no filter; a key such as "sql" becomes a case-insensitive match of
        // "%sql%" against either the name or the number.
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            return new QFilter("name", "ilike", "%" + search.getSearchKey() + "%").or(new QFilter("number", "ilike", "%" + search.getSearchKey() + "%"));
        } else {
            return null;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Negative row indexes are ignored; the clicked row's typenumber holds the Domain stored
        // by initDomainGroup.
        if (evt.getRowIndex() >= 0) {
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ConnectionTypeChooseFormPlugin.ENTRYENTITY);
            String type = collection.get(evt.getRowIndex()).getString("typenumber");
            BillList billList = getControl(BILLLISTAP);
            setFilter(billList);
            setDomainFilter(type, billList);
            //将记忆的领域类型条件缓存到前端页面中
            this.getView().getPageCache().put("Domain", type);
            this.reloadBillList(billList);
        }
    }

    private void setDomainFilter(String type, BillList billList) {
        // F keeps every type whose domain is not one of the other letters, SS adds no domain
        // condition so all types show, and any other value keeps only types of exactly that
        // domain.
        if (Domain.F == Domain.valueOf(type)) {
            //不属于ABCDEGHIJKLMN类型
            billList.getFilterParameter().getQFilters().add(new QFilter("domain", "not in", filterList));
        } else if (Domain.SS != Domain.valueOf(type)) {
            billList.getFilterParameter().getQFilters().add(new QFilter("domain", "=", Domain.valueOf(type)));
        }
    }


    /*
     * 翻页时重新设置过滤条件并刷新列表
     *
     * */
    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        BillList billList = getControl(BILLLISTAP);
        setFilter(billList);
        //根据缓存的领域类型重新设置过滤条件
        String type = D.s(this.getView().getPageCache().get("Domain"));
        // Before any domain click the cache has no entry, and only the search and enable filters
        // apply.
        if (type != null) {
            setDomainFilter(type, billList);
        }
        this.reloadBillList(billList);
    }

    /**
     * Acts both as the listener that installs a data provider and as that provider, so one
     * instance sets the page size and then formats the rows it loads.
     */
    static class MyListDataProvider extends ListDataProvider implements CreateListDataProviderListener {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Empty pages, and rows whose entity type has no logo property, are returned
            // untouched.
            if (rows.isEmpty() || !rows.get(0).getDataEntityType().getProperties().containsKey(LOGO)) {
                return rows;
            }
            setLogoField(rows);
            return rows;
        }

        private void setLogoField(DynamicObjectCollection rows) {
            // Each row's logo becomes the logo base URL plus the connection type logo folder plus
            // the resolved file path; a row without a logo uses "default_logo.png".
            String url = DatabaseLinkUtil.getLogoUrl();
            for (DynamicObject row : rows) {
                String logo = D.s(row.get(LOGO));
                logo = logo != null ? logo : "default_logo.png";
                row.set(LOGO, url + "/kingdee/isc/connection_type_logo/" + ConnectionTypeLogoUtil.getRealLogoPath(logo));
                String domain = D.s(row.get(DOMAIN));
                // A missing domain is shown as F, the same group that the F domain filter selects.
                row.set(DOMAIN, domain != null ? domain : Domain.F);
            }
        }

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            BillList list = (BillList) args.getSource();
            // Fixes the list at 21 rows a page before handing it this provider.
            list.getEntryState().setPageRows(21);
            args.setListDataProvider(this);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initDomainGroup();//初始化领域分组
        BillList billList = getControl(BILLLISTAP); //获取表单上的列表控件
        billList.setRowSort("index", 1);
        doOtherSetting();
    }

    /**
     * 引导模式下隐藏面板 flexpanelap1
     */
    private void doOtherSetting() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Only the guide-mode flag in the form's custom params hides the panel; any other caller
        // sees it.
        if (D.x(params.get("is_guide_mode"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        }
    }

    /**
     * 初始化领域分层
     */
    private void initDomainGroup() {
        DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(ConnectionTypeChooseFormPlugin.ENTRYENTITY);
        entry_dc.clear();
        // Sorting by index puts SS first, then I, A, B, K, D and so on up to E at 15; the
        // fixed-size list from Arrays.asList can be sorted because sorting does not change its
        // size.
        List<Domain> list = Arrays.asList(Domain.values().clone());
        list.sort(new Comparator<Domain>() {
            public int compare(Domain o1, Domain o2) {
                // Indexes range from 1 to 15, so the subtraction cannot overflow.
                return o1.getIndex() - o2.getIndex();
            }
        });
        for (Domain value : list) {
            DynamicObject obj = entry_dc.addNew();
            obj.set("typename", value.getName());
            // The enum itself is stored; hyperLinkClick later reads it as a string and turns it
            // back into a Domain through valueOf.
            obj.set("typenumber", value);
        }
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if ("next".equals(eventArgs.getOperateKey())) {//下一步按钮operationKey="next"
            BillList billList = getControl(BILLLISTAP); //获取表单上的列表控件
            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows(); //获取拿到列表中选中的数据
            // Zero or several selected rows both end in the error notification instead of opening
            // a form.
            if (listSelectedRowCollection.size() == 1) {
                this.showDataBaseLinkForm(listSelectedRowCollection);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一种连接类型。", "ConnectionTypeChooseFormPlugin_0", "isc-iscb-platform-formplugin"));
            }
        }
    }

    private void reloadBillList(BillList billList) {
        //当筛选更新后，这里要重新设置LogoUrl
        billList.addCreateListDataProviderListener(new MyListDataProvider());
        billList.setRowSort("index", 1);
        this.getView().updateView(BILLLISTAP);//刷新列表
    }

    private void showDataBaseLinkForm(ListSelectedRowCollection listSelectedRowCollection) {
        Object pk = listSelectedRowCollection.get(0).getPrimaryKeyValue();
        // Loads only the fields the steps below need: enable for the confirm step, permit and
        // factory_class for checkConnectionType.
        DynamicObject cnType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "id,enable,permit,factory_class", new QFilter[]{new QFilter("id", "=", pk)});
        if (!this.checkConnectionType(cnType)) {
            return;
        }
        String number = listSelectedRowCollection.get(0).getNumber();
        //跳转前检查连接类型，如果状态被禁用，需弹框提示是否启用
        if (!"1".equals(cnType.getString("enable"))) {
            String tips = ResManager.loadKDString("该连接类型是禁用状态，是否启用？", "ConnectionTypeFormPlugin_37", "isc-iscb-platform-formplugin");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("enableCnType", this);
            this.getView().showConfirm(tips, null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, D.s(pk));
        } else {
            this.showDataBaseLinkForm(pk, number);
        }
    }

    private void showDataBaseLinkForm(Object pk, String number) {
        // The parameters tell the opened form which type to create for, by number and by the
        // "dum_link" key holding the primary key.
        Map<String, Object> params = new HashMap(); //新建一个参数Map，用来存放待传递的参数
        params.put("number", number);
        params.put("dum_link", pk);
        FormOpener.buildOpenFormParam(this.getView(), params, "source_app", "autoCreateIscxConnector", "autoCreateDataSource");
        BillShowParameter param = new BillShowParameter(); //弹出页面参数类
        // DatabaseType picks the form by the type number; the new form replaces this one in place,
        // starts in add-new mode and takes this view's parent page as its parent before this
        // chooser is closed.
        param.setFormId(DatabaseType.getForm(number)); //设置需要弹出的表单页面ID
        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
        param.setStatus(OperationStatus.ADDNEW); //页面状态为新增状态
        param.setCustomParams(params);
        param.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        this.getView().showForm(param); //表单页面弹出
        this.getView().close(); //关闭当前页面
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        //判断是否是禁用状态的连接类型，弹出提示框询问是否启用
        if ("enableCnType".equals(evt.getCallBackId())) {
            String cnTypeId = evt.getCustomVaule();//连接类型的id
            // Without the key carried from showDataBaseLinkForm nothing happens.
            if (cnTypeId != null) {
                DynamicObject cnType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "id,enable,number", new QFilter[]{new QFilter("id", "=", evt.getCustomVaule())});
                // Only Yes enables the type and resets the DatabaseType environment; a No answer
                // still opens the form for the type as it stands.
                if (evt.getResult() == MessageBoxResult.Yes) {
                    ConnectorUtil.enable(cnType);
                    DatabaseType.resetEnvironment();
                }
                this.showDataBaseLinkForm(cnType.getString("id"), cnType.getString("number"));
            }
        }
    }

    private boolean checkConnectionType(DynamicObject obj) {
        // Types whose permit text lacks "INSERT" cannot be used to create a connection, and the
        // form is not opened.
        if (!obj.getString("permit").contains("INSERT")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前连接类型没有新增的权限。", "ConnectionTypeChooseFormPlugin_1", "isc-iscb-platform-formplugin"));
            return false;
        }

        // The factory class must be loadable; any exception while resolving it shows the
        // private-cloud tip and stops the flow.
        try {
            String className = D.s(obj.get("factory_class"));
            ReflectionUtil.getClass(className);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("只有私有云才可以使用该连接类型，使用之前需要先部署依赖的安装包，请联系集成服务云产品团队获取支持。", "ConnectionTypeChooseFormPlugin_2", "isc-iscb-platform-formplugin"));
            return false;
        }

        return true;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Registers the provider before the first bind so the first page already has 21 rows and
        // rewritten logos.
        super.beforeBindData(e);
        BillList billList = getControl(BILLLISTAP); //获取表单上的列表控件
        billList.addCreateListDataProviderListener(new MyListDataProvider());
    }

    /**
     * <p>
     * 1-SS 全部
     * 2-I 金蝶专区
     * 3-A 财务/资源管理ERP
     * 4-B 客户关系管理CRM
     * 5-K 供应商关系管理SRM
     * 6-D 电商物流
     * 7-C 协同办公
     * 8-G 邮件/信息收发
     * 9-H 人力资源管理
     * 10-L AI人工智能
     * 11-M 市场营销管理
     * 12-F 工具服务软件
     * 13-J 开发者系统
     * 14-N 数据库管理
     * 15-E 社交媒体
     */
    enum Domain {
        /**
         * The first number is the grid position used by initDomainGroup, not the declaration
         * order; the bridge resolves the label in the current language on each getName call.
         */
        SS(1, new MultiLangEnumBridge("全部", "ConnectionTypeChooseFormPlugin_3", "isc-iscb-platform-formplugin")),
        A(3, new MultiLangEnumBridge("财务/资源管理（ERP）", "ConnectionTypeChooseFormPlugin_5", "isc-iscb-platform-formplugin")),
        B(4, new MultiLangEnumBridge("客户关系管理（CRM）", "ConnectionTypeChooseFormPlugin_6", "isc-iscb-platform-formplugin")),
        C(7, new MultiLangEnumBridge("协同办公管理", "ConnectionTypeChooseFormPlugin_7", "isc-iscb-platform-formplugin")),
        D(6, new MultiLangEnumBridge("电商物流", "ConnectionTypeChooseFormPlugin_8", "isc-iscb-platform-formplugin")),
        E(15, new MultiLangEnumBridge("社交媒体", "ConnectionTypeChooseFormPlugin_9", "isc-iscb-platform-formplugin")),
        F(12, new MultiLangEnumBridge("工具服务软件", "ConnectionTypeChooseFormPlugin_10", "isc-iscb-platform-formplugin")),
        G(8, new MultiLangEnumBridge("邮件/信息收发服务", "ConnectionTypeChooseFormPlugin_11", "isc-iscb-platform-formplugin")),
        H(9, new MultiLangEnumBridge("人力资源管理", "ConnectionTypeChooseFormPlugin_18", "isc-iscb-platform-formplugin")),
        I(2, new MultiLangEnumBridge("金蝶专区", "ConnectionTypeChooseFormPlugin_12", "isc-iscb-platform-formplugin")),
        J(13, new MultiLangEnumBridge("开发者系统", "ConnectionTypeChooseFormPlugin_4", "isc-iscb-platform-formplugin")),
        K(5, new MultiLangEnumBridge("供应商关系管理（SRM）", "ConnectionTypeChooseFormPlugin_13", "isc-iscb-platform-formplugin")),
        L(10, new MultiLangEnumBridge("AI人工智能", "ConnectionTypeChooseFormPlugin_14", "isc-iscb-platform-formplugin")),
        M(11, new MultiLangEnumBridge("市场营销管理", "ConnectionTypeChooseFormPlugin_15", "isc-iscb-platform-formplugin")),
        N(14, new MultiLangEnumBridge("数据库管理", "ConnectionTypeChooseFormPlugin_19", "isc-iscb-platform-formplugin"));

        private final MultiLangEnumBridge name;
        private final int index;

        Domain(int index, MultiLangEnumBridge name) {
            this.name = name;
            this.index = index;
        }

        public String getName() {
            return name.loadKDString();
        }

        public int getIndex() {
            return index;
        }
    }
}
