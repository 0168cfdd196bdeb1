/*
 * Drives the connection-configuration form: it sets the caption, shows or hides buttons, fills
 * type-specific defaults, checks required fields before a save, and carries out what should follow
 * each operation. When the database type, protocol, port or server IP changes, propertyChanged
 * adjusts the related fields. When a Save runs, beforeDoOperation picks a check method by form id,
 * and any failed check cancels the save. afterDoOperation then acts on the operation key: on a
 * successful save it refreshes the view state and may create a data source and a connector record.
 * For the generic "isc_database_link_common" form, loadCustomControlMetas, getEntityType,
 * beforeBindData and onGetControl all build fields from the connection type's parameter entries,
 * which they find through getCnTypeID and the page cache. The values of those fields are saved as
 * JSON in attr_e1.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.dc.cntype.DynamicConfigForCnType;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.connector.ierp.IerpUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 连接配置 表单控制类
 */
public class DatabaseLinkFormPlugin extends AbstractFormPlugin {

    private static final String ENABLE = "enable";
    private static final String ISC_CONNECTION_TYPE = "isc_connection_type";
    private static final String NUMBER = "number";
    private static final String DB_LINK = "dblink";
    private static final String APPSECRET = "appsecret";
    private static final String APPSECRET_NEW = "appsecret_new";
    private static final String FIELD_SECRET_KEY = "password";
    /**
     * Field key of the connection-type reference. The same key names a custom show parameter and a
     * page-cache entry that getCnTypeID reads in that order.
     */
    private static final String DUM_LINK = "dum_link";

    private static final String TYPE_EAS = "eas";
    private static final String TYPE_DB_PROXY = "db_proxy";
    private static final String TYPE_SAP_PROXY = "SAP-RFC-Proxy";
    private static final String TYPE_IERP = "ierp";
    private static final String ISC_DATABASE_LINK = "isc_database_link";
    private static final String OP_CREATE_DATA_SOURCE = "create_data_source";
    private static final String USER = "user";
    /**
     * Current password field. The older "password" field (FIELD_SECRET_KEY) only supplies its
     * value through migratePwd, which moves it here when this field is empty.
     */
    private static final String NEW_CIPHER = "newpwd";
    private static final String STATE = "state";
    private static final String HTTP_PROTOCAL = "http_protocal";
    private static final String SERVER_PORT = "server_port";
    private static final String SERVER_IP = "server_ip";
    private static final String DATABASE_TYPE = "database_type";
    private static final String DATA_CENTER = "data_center";
    private static final String SELECT_DC = "select_dc";
    private static final int MAX_COUNT_OF_COMBO = 15;
	private static final String IPV4STR = "^\\s*((?:(?:2(?:5[0-5]|[0-4]\\d)|[01]?\\d{1,2})\\.){3}(?:2(?:5[0-5]|[0-4]\\d)|[01]?\\d{1,2}))\\s*$";

    /**
     * Fields that hasPageModified never compares between the form model and the stored record. A
     * difference in any of them therefore never forces the user to save again before a connection
     * test.
     */
    private static final Set<String> FIELDS_NEED_NOT_COMPARE = new HashSet<>(Arrays.asList(new String[]{
            "has_assign_perm", "modifytime", "name", "license_info",
            "license_sn", "isv", "createtime", "creator",
            "modifier", DUM_LINK, "eas_tips"
    }));

    /**
     * 设置表单标题
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption is replaced only when the "number" custom parameter is exactly
        // "K3Cloud-API". The isNotEmpty test keeps a missing parameter from reaching equals.
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        String number = D.s(params.get(NUMBER));
        if(StringUtils.isNotEmpty(number) && number.equals("K3Cloud-API")) {
            formShowParameter.setCaption(ResManager.loadKDString("星空企业版-API连接配置", "DatabaseLinkFormPlugin_0", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The data-center button is always wired. The two extension-config buttons are wired only
        // on forms whose id matches isUserDefineDatabaseType or isImapDatabaseType.
        addClickListeners(DATA_CENTER);
        if (isUserDefineDatabaseType()) {
            addClickListeners("edit_config_ap");
        }
        if (isImapDatabaseType()) {
            addClickListeners("edit_config_iam");
        }
        // Some connection forms have no dum_link control, so the listener is added only when the
        // control exists.
        BasedataEdit dum_link = getView().getControl(DUM_LINK);
        if(dum_link != null) {
            dum_link.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
                @Override
                public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
                    BasedataEdit basedataEdit = (BasedataEdit)beforeF7ViewDetailEvent.getSource();
                    // Sets the open style of the view that hosts the control to Modal before the
                    // F7 detail view opens.
                    basedataEdit.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                }
            });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The branch depends on the stored database type, not on the form id.
        String type = (String)getModel().getValue(DATABASE_TYPE);
        Control src = (Control)evt.getSource();
        String key = src.getKey();
        // For "eas" the lookup uses protocol, IP and port. For "k3cloud" it also uses web_app.
        // Either way the list opens in isc_datacenter_list under the SELECT_DC action, and
        // closedCallBack writes the chosen value back.
        if (DATA_CENTER.equals(key)) {
            try {
                if (TYPE_EAS.equals(type)) {
                    Map<String, Object> params = new HashMap<>();
                    DynamicObject dataEntity = getModel().getDataEntity();
                    String server_ip = dataEntity.getString(SERVER_IP);
                    String server_port = dataEntity.getString(SERVER_PORT);
                    String protocal = dataEntity.getString(HTTP_PROTOCAL);
                    params.put("dc_list", Util.getDataCenterMap(protocal, server_ip, server_port));
                    FormOpener.showForm(this, "isc_datacenter_list", getDataCenterListCaption(), params, SELECT_DC);
                } else if ("k3cloud".equals(type)) {
                    Map<String, Object> params = new HashMap<>(12);
                    DynamicObject dataEntity = getModel().getDataEntity();
                    String ip = dataEntity.getString(SERVER_IP);
                    String port = dataEntity.getString(SERVER_PORT);
                    String protocal = dataEntity.getString(HTTP_PROTOCAL);
                    String app = dataEntity.getString("web_app");
                    params.put("dc_list", K3CloudUtil.getDataCenterList(protocal, ip, port, app));
                    FormOpener.showForm(this, "isc_datacenter_list", getDataCenterListCaption(), params, SELECT_DC);
                } else {
                    getView().showMessage(ResManager.loadKDString("非EAS、k3cloud连接类型暂不支持选择数据中心，请手工输入。", "DatabaseLinkFormPlugin_1", "isc-iscb-platform-formplugin"));
                }
            } catch (Throwable e) {
                FormOpener.showErrorMessage(getView(), e);
            }

        }else if("edit_config_ap".equals(key)){
            handleExtendConfig();
        }else if("edit_config_iam".equals(key)){
            handleExtendConfig();
        }
    }

    private void handleExtendConfig() {
        try {
            // Sends the current attr9 text, and sends edit=true only in ADDNEW or EDIT status. The
            // dialog is opened under the "config_str" action, which closedCallBack uses to store
            // the returned string back into attr9.
            String configStr = D.s(getModel().getValue("attr9"));
            Map<String, Object> param = new HashMap<>(1);
            param.put("configuration", configStr);
            OperationStatus status = getView().getFormShowParameter().getStatus();
            boolean edit = status == OperationStatus.ADDNEW || status == OperationStatus.EDIT;
            param.put("edit", edit);
            FormOpener.showForm(this, "isc_param_custom_config", null, param, "config_str");
        } catch (Throwable e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save is handled. Every other operation passes through untouched.
        if (args.getSource() instanceof Save) {
            String account = D.s(getModel().getValue("account"));
            String tenant = D.s(getModel().getValue("tenant"));
            // Only a tip is shown here and the save is not cancelled. The user is told that a
            // current-account connection type fits better.
            if (ContextUtil.isCurrentContext(account, tenant)) {
                getView().showTipNotification(ResManager.loadKDString("检测到配置项为当前账套和租户，建立当前账套类型连接即可。", "DatabaseLinkFormPlugin_2", "isc-iscb-platform-formplugin"));
            }
            // Each check method shows one notification and sets cancel when a required value is
            // missing. Form ids with no entry here are saved without a field check.
            String formId = getView().getFormShowParameter().getFormId();
            if ("isc_database_link_eas".equals(formId)) {
                checkEASConfig(args);
            } else if ("isc_database_link_k3cloud".equals(formId)) {
                checkK3CloudLinkInfo(args);
            } else if ("isc_database_link_pgsql".equals(formId) || "isc_database_link_pgnew".equals(formId)) {
                checkPgSQLConfig(args);
            } else if ("isc_database_link_ierpapi".equals(formId)) {
                checkIerpApiConfig(args);
            } else if ("isc_database_link_dm".equals(formId)){
                checkDmConfig(args);
            }else if ("isc_database_link_curdb".equals(formId)) {
                checkCurrentDBConfig(args);
            } else if("isc_database_link_ierp".equals(formId)) {
                checkIerpConfig(args);
            } else if("isc_database_link_self".equals(formId)) {
                checkIsExistsSelf(args);
            } else if("isc_database_link_udf".equals(formId)) {
                checkUdfDbLinkConfig(args);
            } else if("isc_database_link_pop3".equals(formId)) {
                checkPop3Config(args);
            } else if("isc_database_link_imap".equals(formId)) {
                checkImapConfig(args);
            } else if("isc_database_link_smtp".equals(formId)) {
                checkSmtpConfig(args);
            } else if("isc_database_link_minio".equals(formId)) {
                checkMinIOConfig(args);
            } else if ("isc_database_link_sapagt".equals(formId) ||
                    "isc_database_link_dbproxy".equals(formId) ||
                    "isc_database_link_sftpagt".equals(formId)) {
                checkProxyConfig(args);
            }
            // Runs only when no check cancelled the save. It clears the state, resets
            // has_assign_perm, and, when source_app has a value, sets a fixed far-future create
            // time.
            if (!args.isCancel()) {
                getModel().setValue(STATE, null);
                getModel().setValue("has_assign_perm", false);
                if (D.s(getModel().getValue("source_app")) != null) {
                    getModel().setValue("createtime", D.t("2099-01-01"));
                }
            }
            // The current account is applied even when an earlier check has already cancelled the
            // save.
            ConnectorUtil.setCurrentAccount(args, getModel()); 
            // The generic page packs its dynamic fields into attr_e1 and marks attr5. On any other
            // form a leftover marker in attr5 is blanked so the record no longer counts as a
            // custom-page record.
            if (isCustomPage()) {
                setJsonDataToSave(args);
            } else if ("@#is_custom_page".equals(getModel().getValue("attr5"))) {
                getModel().setValue("attr5", "");
            }
        }
    }

    private void checkProxyConfig(BeforeDoOperationEventArgs args) {
        // Used by the sapagt, dbproxy and sftpagt forms. A port that reads as 0 counts as missing,
        // like an empty string field.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP))) || D.i(getModel().getValue(SERVER_PORT)) == 0 ||
                StringUtil.isEmpty(D.s(getModel().getValue("sql_database"))) ||
                StringUtil.isEmpty(D.s(getModel().getValue(NEW_CIPHER))) ||
                StringUtil.isEmpty(D.s(getModel().getValue(USER)))) {
            getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、登录用户、登录密码、数据库名（sftp名称或SAP名称）为必填项。", "DatabaseLinkFormPlugin_proxy", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }
    
    private void checkPop3Config(BeforeDoOperationEventArgs args) {
        // Besides host, port, user and password, this check requires attr2, attr5, charset and
        // attr8.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP))) || D.i(
                getModel().getValue(SERVER_PORT)) == 0 || StringUtil.isEmpty(D.s(getModel().getValue("attr2")))
                || StringUtil.isEmpty(D.s(getModel().getValue(NEW_CIPHER))) || StringUtil.isEmpty(
                D.s(getModel().getValue(USER))) || StringUtil.isEmpty(D.s(getModel().getValue("attr5"))) || StringUtil.isEmpty(
                D.s(getModel().getValue("charset"))) || StringUtil.isEmpty(D.s(getModel().getValue("attr8")))) {
            getView().showErrorNotification(ResManager.loadKDString("收邮件服务器、收邮件端口号、登录用户、登录密码、收邮件SSL、邮件打开方式、字符集、最大可读文件大小为必填项。", "DatabaseLinkFormPlugin_9", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void checkImapConfig(BeforeDoOperationEventArgs args) {
        // Requires exactly the same fields as the pop3 check and shows the same message.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP))) || D.i(getModel().getValue(SERVER_PORT)) == 0 || StringUtil.isEmpty(D.s(getModel().getValue("attr2")))
                || StringUtil.isEmpty(D.s(getModel().getValue(NEW_CIPHER))) || StringUtil.isEmpty(D.s(getModel().getValue(USER))) || StringUtil.isEmpty(D.s(getModel().getValue("attr5")))
                || StringUtil.isEmpty(D.s(getModel().getValue("charset"))) || StringUtil.isEmpty(D.s(getModel().getValue("attr8")))) {
            getView().showErrorNotification(ResManager.loadKDString("收邮件服务器、收邮件端口号、登录用户、登录密码、收邮件SSL、邮件打开方式、字符集、最大可读文件大小为必填项。", "DatabaseLinkFormPlugin_9", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void checkSmtpConfig(BeforeDoOperationEventArgs args) {
        // On top of host, port and credentials, requires attr2 and charset. attr5 and attr8 are
        // not checked here.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP))) || D.i(getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(getModel().getValue("attr2")))
                || StringUtil.isEmpty(D.s(getModel().getValue("charset"))) || StringUtil.isEmpty(D.s(getModel().getValue(NEW_CIPHER)))
                || StringUtil.isEmpty(D.s(getModel().getValue(USER)))) {
            getView().showErrorNotification(ResManager.loadKDString("发邮件服务器、发邮件端口号、登录用户、登录密码、字符集、发邮件SSL为必填项。", "DatabaseLinkFormPlugin_8", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void checkMinIOConfig(BeforeDoOperationEventArgs args) {
        // Requires attr8 along with host, port and credentials.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP))) || D.i(getModel().getValue(SERVER_PORT)) == 0 || StringUtil.isEmpty(
                D.s(getModel().getValue("attr8"))) || StringUtil.isEmpty(
                D.s(getModel().getValue(NEW_CIPHER))) || StringUtil.isEmpty(D.s(getModel().getValue(USER)))) {
            getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、登录用户、登录密码、最大可读文件大小为必填项。", "DatabaseLinkFormPlugin_3M", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }


    private void checkUdfDbLinkConfig(BeforeDoOperationEventArgs args) {
        String jdbcUrl = D.s(getModel().getValue("attr7"));
        String className = D.s(getModel().getValue("attr8"));
        // Returns early so the prefix and class checks below never run on a null value.
        if (jdbcUrl == null || className == null) {
            getView().showErrorNotification(ResManager.loadKDString("URL、驱动类全路径名为必填项。", "DatabaseLinkFormPlugin_43", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
            return;
        }
        if (jdbcUrl.startsWith("jdbc:postgresql://") || className.equals("org.postgresql.Driver")) {
            getView().showTipNotification(ResManager.loadKDString("请使用PostgreSQL（新版）连接类型登记PG数据库连接。", "DatabaseLinkFormPlugin_44", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    public void checkIsExistsSelf(BeforeDoOperationEventArgs args) {
        // Only new records (id 0) are checked, so editing an existing "self" link is never
        // blocked.
        if(!(D.l(getModel().getValue("id"))==0)){
            return;
        }
        // Looks for any saved link whose connection type number is "self" within the same
        // source_app. With no source_app, it matches records whose source_app is a single space.
        QFilter qFilter = new QFilter("dum_link.number", "=", "self");
        String source_app = D.s(getView().getFormShowParameter().getCustomParam("source_app"));
        if(source_app != null){
            qFilter.and("source_app","=",source_app);
        } else {
            qFilter.and("source_app","="," ");
        }

        boolean isc_database_link = QueryServiceHelper.exists("isc_database_link",new QFilter[]{qFilter});
        if(isc_database_link){
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("已存在当前账套的连接配置，请复用该连接配置。", "DatabaseLinkFormPlugin_40", "isc-iscb-platform-formplugin"));
        }
    }
    private void checkIerpConfig(BeforeDoOperationEventArgs args) {
        // All nine values must be present, and the port must not read as 0.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP))) || D.i(getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(getModel().getValue("account")))
                || StringUtil.isEmpty(D.s(getModel().getValue("tenant")))
                || StringUtil.isEmpty(D.s(getModel().getValue("appid")))
                || StringUtil.isEmpty(D.s(getModel().getValue(APPSECRET_NEW)))
                || StringUtil.isEmpty(D.s(getModel().getValue(USER)))
                || StringUtil.isEmpty(D.s(getModel().getValue(NEW_CIPHER)))
                || StringUtil.isEmpty(D.s(getModel().getValue("ierp_proxy_user")))) {
            getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、账套ID、租户ID、开放应用编码、开放应用密码、远端苍穹登录用户、远端苍穹用户密码、当前账套回调代理用户、登录用户、登录密码为必填项。", "DatabaseLinkFormPlugin_30", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 将控件上的数据设置到模型的json字段上
     */
    private void setJsonDataToSave(BeforeDoOperationEventArgs eventArgs) {
        String json = getJsonDataFromPage();
        int length = json.length();
        // Checks the serialized length in characters. For example, a 2150-character JSON cancels
        // the save and reports 2150 in the title and detail. A 1990-character JSON is stored.
        if (length > 2000) {
            String title = String.format(ResManager.loadKDString("自定义鉴权参数的长度总和不能超过2000，当前%s。", "DatabaseLinkFormPlugin_31", "isc-iscb-platform-formplugin"), length);
            title += '\n' + ResManager.loadKDString("请点击详情查看解决办法。", "DatabaseLinkFormPlugin_32", "isc-iscb-platform-formplugin");
            String detail = String.format(ResManager.loadKDString("自定义鉴权参数的key和value组成的json串长度总和不能超过2000，当前%s。", "DatabaseLinkFormPlugin_33", "isc-iscb-platform-formplugin"), length);
            detail += '\n';
            detail += ResManager.loadKDString("建议:", "DatabaseLinkFormPlugin_34", "isc-iscb-platform-formplugin");
            detail += '\n';
            detail += ResManager.loadKDString("1.连接类型参数分录的编码设置不要过长。", "DatabaseLinkFormPlugin_35", "isc-iscb-platform-formplugin");
            detail += '\n';
            detail += ResManager.loadKDString("2.连接配置填写的参数中若有空格和回车，可清除后再尝试保存。", "DatabaseLinkFormPlugin_36", "isc-iscb-platform-formplugin");
            FormOpener.showErrorMessage(getView(), title, detail);
            eventArgs.setCancel(true);
        } else {
            // The attr5 marker written here is what beforeDoOperation tests on later saves from
            // non-custom forms.
            getModel().setValue("attr_e1", json);
            getModel().setValue("attr5", "@#is_custom_page");
        }
    }

    /**
     * 从界面上获取要保存到json字段上的数据
     *
     * @return json串
     */
    private String getJsonDataFromPage() {
        // The type's configuration decides which model fields are collected. The map is serialized
        // as is, so the key names add to the 2000-character limit.
        String id = getCnTypeID();
        DynamicConfigForCnType config = new DynamicConfigForCnType(id);
        Map<String, Object> map = config.collectConfigData(getModel());
        return Json.toString(map);
    }

    /**
     * 获取连接类型ID
     *
     * @return 连接类型ID
     */
    private String getCnTypeID() {
        // Resolution order is the dum_link show parameter, then the page cache, then a load of the
        // saved link. A new record therefore depends on the show parameter.
        String id = D.s(getView().getFormShowParameter().getCustomParams().get("dum_link"));
        if (id == null) {
            id = getTypeIDFromCache();
        }
        return id;
    }

    private String getTypeIDFromCache() {
        IFormView view = getView();
        if (view != null) {
            // A cached id avoids loading the link record again on each of the many calls made
            // while the form is built.
            String id = view.getPageCache().get("dum_link");
            if (id != null) {
                return id;
            }
        }
        return getTypeIDByLinkID();
    }

    /**
     * 根据连接ID获取连接类型ID
     *
     * @return 连接类型ID
     */
    private String getTypeIDByLinkID() {
        // Assumes the form was opened as a bill with the primary key of an existing link whose
        // dum_link is set. The result is cached for later calls.
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        Object linkID = billShowParameter.getPkId();
        DynamicObject link = BusinessDataServiceHelper.loadSingle(linkID, ISC_DATABASE_LINK);
        String id = D.s(link.getDynamicObject("dum_link").getPkValue());
        getView().getPageCache().put("dum_link", id);
        return id;
    }

    private void checkDmConfig(BeforeDoOperationEventArgs args) {
        // Requires host, a port that is not 0, user and password.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP))) || D.i(getModel().getValue(SERVER_PORT)) == 0
        || StringUtil.isEmpty(D.s(getModel().getValue(NEW_CIPHER))) || StringUtil.isEmpty(D.s(getModel().getValue(USER)))) {
            getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、登录用户、登录密码为必填项。", "DatabaseLinkFormPlugin_10", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }


    /**
     * 校验当前数据库连接器是否配置了必要的属性信息，如果没配置，则提示错误并取消操作
     */
    private void checkCurrentDBConfig(BeforeDoOperationEventArgs args) {
        // attr1 is the only required value for this form.
        if (StringUtil.isEmpty(D.s(getModel().getValue("attr1")))) {
            getView().showErrorNotification(ResManager.loadKDString("当前数据库连接器：分库标识为必填项。", "DatabaseLinkFormPlugin_11", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 检查 苍穹-API连接器的必要属性信息
     */
    private void checkIerpApiConfig(BeforeDoOperationEventArgs args) {
        // No port is required here, unlike most other checks.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP)))
                || StringUtil.isEmpty(D.s(getModel().getValue("appid")))
                || StringUtil.isEmpty(D.s(getModel().getValue("account")))
                || StringUtil.isEmpty(D.s(getModel().getValue(USER)))) {
            getView().showErrorNotification(ResManager.loadKDString("苍穹-API连接器：服务器IP或域名、开放应用编码、账套ID、登录用户为必填项。", "DatabaseLinkFormPlugin_12", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 检查 PostgreSQL 连接的必要属性信息
     */
    private void checkPgSQLConfig(BeforeDoOperationEventArgs args) {
        // Shared by the pgsql and pgnew forms. It also requires sql_database.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP))) || D.i(getModel().getValue(SERVER_PORT)) == 0
            || StringUtil.isEmpty(D.s(getModel().getValue(NEW_CIPHER))) || StringUtil.isEmpty(D.s(getModel().getValue(USER)))
            || StringUtil.isEmpty(D.s(getModel().getValue("sql_database")))) {
            getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、登录用户、登录密码、数据库名为必填项。", "DatabaseLinkFormPlugin_42", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void checkEASConfig(BeforeDoOperationEventArgs args) {
        // This check does not return after cancelling, so the proxy-user check below still runs
        // and a second notification may appear.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP))) || D.i(getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(getModel().getValue(DATA_CENTER))) || StringUtil.isEmpty(D.s(getModel().getValue(USER)))) {
            getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、数据中心、登录用户为必填项。", "DatabaseLinkFormPlugin_13", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }

        long ierpProxyUser = D.l(getModel().getValue("ierp_proxy_user_id")) ;
        // A proxy user id above 0 is loaded from bos_user. If that user has no username, the
        // selection is cleared and the save is cancelled. An id of 0 or less cancels and asks the
        // user to choose one.
        if(ierpProxyUser > 0) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(ierpProxyUser,"bos_user","username");
            if(StringUtil.isEmpty(D.s(user.get("username")))) {
                getModel().setValue("ierp_proxy_user",null);
                getView().showErrorNotification(ResManager.loadKDString("代理用户无用户名，请重新选择。", "DatabaseLinkFormPlugin_14", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
            }
        } else {
            getView().showErrorNotification(ResManager.loadKDString("请选择当前账套回调代理用户。", "DatabaseLinkFormPlugin_15", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void checkK3CloudLinkInfo(BeforeDoOperationEventArgs args) {
        // CookieCache entries for this data entity are removed before the fields are checked, even
        // when the check later cancels the save.
        cleanK3CloudCookies();
        checkK3CloudDBLink(args);
    }

    private void checkK3CloudDBLink(BeforeDoOperationEventArgs args) {
        Object server_ip = getModel().getValue(SERVER_IP);
        Object server_port = getModel().getValue(SERVER_PORT);
        Object user = getModel().getValue(USER);
        String newpwd = (String) getModel().getValue(NEW_CIPHER);
        Object dc = getModel().getValue(DATA_CENTER);
        Object web_app = getModel().getValue("web_app");
        // ObjectUtils.isEmpty is applied to the raw model values, so a port of 0 may still pass
        // here, unlike in the other checks.
        if (ObjectUtils.isEmpty(server_ip) || ObjectUtils.isEmpty(server_port) || ObjectUtils.isEmpty(user)
                || ObjectUtils.isEmpty(newpwd) || ObjectUtils.isEmpty(dc) || ObjectUtils.isEmpty(web_app)) {
            getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、登录用户、登录密码、数据中心、web应用名为必填项，请检查存在未填选项。", "DatabaseLinkFormPlugin_16", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void cleanK3CloudCookies() {
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity != null) {
            CookieCache.remove(dataEntity);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Read before dispatch because dealGuideMode needs the show parameters after save and
        // modify.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        try {
            String operateKey = args.getOperateKey();
            if ("view_access_key".equals(operateKey)) {
                getAccessKey();
            } else if ("test".equals(operateKey)) {
                testConnection();
            } else if ("get_datacenter_list".equals(operateKey)) {
                openDataCenterListForm();
            } else if ("save".equals(operateKey) || "delete".equals(operateKey)) {
                // The license cache is refreshed after every save or delete, whether or not it
                // succeeded.
                IscLicenseUtil.refreshCache();
                // Follow-ups run only on a successful save, in this order: license warning, a
                // switch to the type-specific form, VIEW status, guide-mode state, the callback
                // button, auto-created data source and connector, and finally the IP tip.
                if ("save".equals(operateKey) && isSuccess(args)) {
                    checkLicense();
                    openDetailForm();
                    getView().setStatus(OperationStatus.VIEW);
                    dealGuideMode(params, operateKey);
                    setCallbackVisible(getModel().getValue(DATABASE_TYPE));
                    saveDataSource();
                    saveIscxConnector();
                    checkIP();
                }
            } else if (OP_CREATE_DATA_SOURCE.equals(operateKey)) {
                autoCreateDataSource();
            } else if ("modify".equals(operateKey)) {
                getView().setStatus(OperationStatus.EDIT);
                dealGuideMode(params, operateKey);
            } else if ("get_sp_time".equals(operateKey)) {
                getConnectorInfo();
            } else if ("check_deploy_info".equals(operateKey)) {
                showDeployInfo(args);
            } else if ("getcallbackurl".equals(operateKey)) {
                // Asks the kem encryption service for the callback URL of this link id and shows
                // it in a text dialog.
                Object res = DispatchServiceHelper.invokeBizService("isc", "kem", "kemEncryptionService", "getBaseAuthUrl", new Object[]{getModel().getValue("id")});
                String url = D.s(res);
                Map<String, Object> p = new HashMap<>();
                p.put("content", url);
                FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("回调地址", "DatabaseLinkListPlugin_38", "isc-iscb-platform-formplugin"), p, null);
            } else if ("callback_test".equals(operateKey)) {
                DatabaseLinkUtil.callbackTest(this, args);
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }
    
    private void checkIP() {
    	String ip = D.s(getModel().getValue(SERVER_IP));
    	if (ip != null && "https".equals(D.s(getModel().getValue(HTTP_PROTOCAL))) && ip.matches(IPV4STR)) {
    		getView().showTipNotification(ResManager.loadKDString("使用ip访问时，https方式可能会失败。如报错可尝试切换成http。", "DatabaseLinkListPlugin_39", "isc-iscb-platform-formplugin"));
    	}
	}

	/**
     * @return 编码_来源应用
     */
    private String getFilterNumber() {
        // Builds the number shared by the auto-created data source and connector. For example,
        // number "erp01" with source_app "app1" gives "erp01_app1", and with no source_app it
        // gives "erp01".
        String number = D.s(getModel().getValue(NUMBER));
        String source_app = D.s(getModel().getValue("source_app"));
        if (source_app != null) {
            return number + '_' + source_app;
        } else {
            return number;
        }
    }

    /**
     * 保存连接器
     */
    private void saveIscxConnector() {
        // Runs only when the autoCreateIscxConnector show parameter evaluates true through D.x.
        if (!D.x(getView().getFormShowParameter().getCustomParam("autoCreateIscxConnector"))) {
            return;
        }
        String number = getFilterNumber();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("iscx_connector", new QFilter[]{new QFilter("number", "=", number)});
        // An iscx_connector that already has this number is left unchanged, so saving twice
        // creates no duplicate.
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject("iscx_connector");
            obj.set("number", number);
            obj.set("name", D.s(getModel().getValue("name")));
            obj.set("type", ISC_DATABASE_LINK);
            obj.set("connection", D.l(getModel().getValue("id")));
            obj.set("source_app", D.s(getModel().getValue("source_app")));
            obj.set("creator", RequestContext.get().getCurrUserId());
            obj.set("id", IDService.get().genLongId());
            ConnectorUtil.save(obj);
        }
    }

    /**
     * 保存数据源
     */
    private void saveDataSource() {
        // Controlled by the autoCreateDataSource show parameter in the same way as
        // saveIscxConnector.
        if (!D.x(getView().getFormShowParameter().getCustomParam("autoCreateDataSource"))) {
            return;
        }
        String number = getFilterNumber();
        DynamicObject datacource = BusinessDataServiceHelper.loadSingle("isc_data_source", new QFilter[]{new QFilter("number", "=", number)});
        // Created only when no isc_data_source has the number. A new one links back through
        // dblink_id, starts enabled with status "C", and takes connection_type from the "number"
        // show parameter.
        if (datacource == null) {
            datacource = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
            datacource.set("number", number);
            datacource.set("name", getModel().getValue("name"));
            datacource.set("type", ISC_DATABASE_LINK);
            datacource.set("dblink_id", D.l(getModel().getValue("id")));
            datacource.set("connection_type", D.s(getView().getFormShowParameter().getCustomParam(NUMBER)));
            datacource.set("isv", getModel().getValue("isv"));
            datacource.set(ENABLE, 1);
            datacource.set("status", "C");
            datacource.set("source_app", D.s(getModel().getValue("source_app")));
            datacource.set("creator", RequestContext.get().getCurrUserId());
            datacource.set("id", IDService.get().genLongId());
            ConnectorUtil.save(datacource);
        }
    }

    private void showDeployInfo(AfterDoOperationEventArgs args) {
        // The id comes from the operation's selection, and nothing opens when it is 0.
        long dblinkId = D.l(FormOpener.getSelectedId(this, args));
        if (dblinkId != 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("id", dblinkId);
            FormOpener.showForm(this, "isc_connector_info", ResManager.loadKDString("检查部署信息", "DatabaseLinkListPlugin_26", "isc-iscb-platform-formplugin"), params, null);
        }
    }

    private void dealGuideMode(Map<String, Object> params, String key) {
        // Acts only in wizard mode. It writes state into the parent view's page cache, so a parent
        // view must exist.
        if (D.x(params.get("is_guide_mode"))) {
            // On save the parent cache records the new link id, the view mode, this page id and
            // teststate "false". On modify the link id is cleared and the mode becomes edit.
            if ("save".equals(key)) {
                getView().getParentView().getPageCache().put("wizard_data_base_link_id", D.s(getModel().getValue("id")));
                getView().getParentView().getPageCache().put("current_mode", "view_link_form");
                getView().getParentView().getPageCache().put("pageid", getView().getPageId());
                getView().getParentView().getPageCache().put("teststate", "false");
            } else if ("modify".equals(key)) {
                getView().getParentView().getPageCache().put("wizard_data_base_link_id", null);
                getView().getParentView().getPageCache().put("current_mode", "edit_link");
            }
            // Toolbar visibility follows the parent's current_mode. In "test_link" mode only the
            // test button stays. Otherwise save and modify depend on the "update" parameter. The
            // close button is always hidden in wizard mode.
            if("test_link".equals(getView().getParentView().getPageCache().get("current_mode"))) {
                getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
                getView().setVisible(Boolean.TRUE, new String[]{"test_connection"});
            } else {
                if (!D.x(params.get("update"))) {
                    getView().setVisible(Boolean.FALSE, new String[]{"bar_modify", "bar_save"});
                } else {
                    getView().setVisible(Boolean.TRUE, new String[]{"bar_modify", "bar_save"});
                }
                getView().setVisible(Boolean.FALSE, new String[]{"test_connection"});
            }
            getView().setVisible(Boolean.FALSE, new String[]{"bar_close"});
        }
    }

    private boolean isSuccess(AfterDoOperationEventArgs args) {
        // A missing operation result counts as failure.
        return args.getOperationResult() != null && args.getOperationResult().isSuccess();
    }

    private void openDataCenterListForm() {
        Map<String, Object> params = new HashMap<>();
        String type = (String) getModel().getValue(DATABASE_TYPE);
        // "eas" gets a selectable list that returns through SELECT_DC. Other types get a read-only
        // text dialog, one data center per line.
        if (TYPE_EAS.equals(type)) {
            params.put("dc_list", getEasDataCenterList());
            FormOpener.showForm(this, "isc_datacenter_list", getDataCenterListCaption(), params, SELECT_DC);
        } else {
            params.put("content", StringUtil.join(getDataCenterList(), "\n"));
            FormOpener.showForm(this, "isc_text_content_dialog", getDataCenterListCaption(), params, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        // SELECT_DC expects a Map carrying "datacenter". The "config_str" action expects the
        // edited attr9 text. Results of any other shape are ignored.
        if (action.equals(SELECT_DC) && data instanceof Map) {
            getModel().setValue(DATA_CENTER, ((Map)data).get("datacenter"));
        } else if ("config_str".equals(action) && data instanceof String) {
            getModel().setValue("attr9", data);
        }
    }

    private void openDetailForm() {
        String formId = getView().getFormShowParameter().getFormId();
        // Only the generic isc_database_link form does this. It replaces itself with the form that
        // DatabaseType maps to the saved type and keeps the same parent page.
        if (ISC_DATABASE_LINK.equals(formId)) {
            BillShowParameter param = new BillShowParameter();
            String type = D.s(getModel().getValue(DATABASE_TYPE));
            param.setFormId(DatabaseType.getForm(type));
            param.setPkId(getModel().getValue("id"));
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setParentPageId(getView().getParentView().getPageId());
            getView().showForm(param);
        }
    }

    /**
     * 获取访问密钥打开密钥页
     */
    private void getAccessKey() {
        Object pk = getModel().getValue("id");
        // Loads the stored record rather than reading the model, so unsaved edits do not affect
        // the key shown.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(pk, ISC_DATABASE_LINK);
        Object type = cfg.get(DATABASE_TYPE);
        Map<String, Object> params = new HashMap<>();
        if (TYPE_EAS.equals(type)) {
            params.put("content", Util.getEasAccessKey(cfg));
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("EAS访问键", "DatabaseLinkFormPlugin_17", "isc-iscb-platform-formplugin"), params, null);
        } else if (TYPE_DB_PROXY.equals(type)) {
            // The db_proxy, SAP-RFC proxy and SFTP proxy types all get their key from the same
            // db_proxy helper and differ only in the caption. Other types open no dialog.
            String accessKey = kd.isc.iscb.platform.core.connector.db_proxy.Util.getDbProxyAccessKey(cfg);
            params.put("content", accessKey);
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("数据库代理访问键", "DatabaseLinkFormPlugin_18", "isc-iscb-platform-formplugin"), params, null);
        } else if (TYPE_SAP_PROXY.equals(type)) {
            String accessKey = kd.isc.iscb.platform.core.connector.db_proxy.Util.getDbProxyAccessKey(cfg);
            params.put("content", accessKey);
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("SAP-RFC代理访问键", "DatabaseLinkFormPlugin_19", "isc-iscb-platform-formplugin"), params, null);
        } else if ("KD_sftpproxy".equals(type)) {
            String accessKey = kd.isc.iscb.platform.core.connector.db_proxy.Util.getDbProxyAccessKey(cfg);
            params.put("content", accessKey);
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("SFTP代理访问键", "DatabaseLinkFormPlugin_83", "isc-iscb-platform-formplugin"), params, null);
        } else if (TYPE_IERP.equals(type)) {
            String accessKey = IerpUtil.getIerpAccessKey(cfg);
            params.put("content", accessKey);
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("远端苍穹访问键", "DatabaseLinkFormPlugin_41", "isc-iscb-platform-formplugin"), params, null);
        }
    }

    /**
     * 测试连接
     */
    private void testConnection() {
        DynamicObject dataEntity = getModel().getDataEntity();
        // The test needs a saved record whose form values still match the stored ones. Otherwise
        // it asks the user to save first.
        if (D.l(dataEntity.getPkValue()) == 0 || hasPageModified(dataEntity.getPkValue())) {
            getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "DatabaseLinkFormPlugin_20", "isc-iscb-platform-formplugin"));
            return;
        }
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        DatabaseLinkUtil.testConnection(params, getView(), dataEntity);
    }

    private void getConnectorInfo() {
        String type = D.s(getModel().getValue(DATABASE_TYPE));
        // Only "eas" can show build information. Any other type gets an error that names the type.
        if (TYPE_EAS.equals(type)) {
            DynamicObject dbLink = getModel().getDataEntity();
            Map<String, Object> params = new HashMap<>();
            params.put("content", Util.getConnectorInfo(dbLink));
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("sp包构建信息", "DatabaseLinkFormPlugin_39", "isc-iscb-platform-formplugin"), params, null);
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("连接类型：%1$s，不支持查看sp包构建时间。", "DatabaseLinkFormPlugin_38", "isc-iscb-platform-formplugin"), type));
        }
    }

    private boolean hasPageModified(Object pkValue) {
        // Walks every field of the link entity type. Base-data fields are compared by primary key,
        // and an absent reference counts as 0L on either side.
        DynamicObject dbLink = BusinessDataServiceHelper.loadSingle(pkValue, ISC_DATABASE_LINK);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ISC_DATABASE_LINK);
        for (Map.Entry<String, IDataEntityProperty> entry : entityType.getAllFields().entrySet()) {
            String field = entry.getKey();
            if(FIELDS_NEED_NOT_COMPARE.contains(field)) {
                continue;
            }
            Object modelValue, dbValue;
            DynamicProperty property = entityType.getProperty(field);
            if (property instanceof BasedataProp) {
                DynamicObject modelObj = getModel().getDataEntity(true).getDynamicObject(field);
                DynamicObject dbObj = dbLink.getDynamicObject(field);
                modelValue = modelObj != null ? modelObj.getPkValue() : 0L;
                dbValue = dbObj != null ? dbObj.getPkValue() : 0L;
            } else {
                modelValue = getModel().getValue(field);
                dbValue = dbLink.get(field);
            }
            // Two password values that both count as empty password values through
            // ConnectionConfig are treated as equal. The (String) casts assume these fields hold
            // strings.
            if (isPwdField(field) && isEmpty((String) modelValue, (String) dbValue)) {
                continue;
            }
            // Returns true at the first difference. A null model value never counts as a change.
            // For example, user "a" in the form and "b" stored gives true, while a null form value
            // against "b" is skipped.
            if (modelValue != null && !(modelValue.equals(dbValue)) && !DUM_LINK.equals(field)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEmpty(String modelValue, String dbValue) {
        // True only when both sides are empty password values.
        return ConnectionConfig.isEmptyPassword(modelValue) && ConnectionConfig.isEmptyPassword(dbValue);
    }

    private boolean isPwdField(String field) {
        // The six fields whose empty values get the special treatment in hasPageModified.
        return field.equals(FIELD_SECRET_KEY)
                || field.equals(NEW_CIPHER)
                || field.equals(APPSECRET)
                || field.equals(APPSECRET_NEW)
                || field.equals("attr_e1")
                || field.equals("attr_e2");
    }

    /**
     * 自动创建数据源
     */
    private void autoCreateDataSource() {
        long linkId = D.l(getModel().getValue("id"));
        // A record that has never been saved has id 0 and cannot own a data source.
        if (linkId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先保存", "DatabaseLinkFormPlugin_21", "isc-iscb-platform-formplugin"), 1000);
            return;
        }
        // When a data source already points to this link, the user must confirm. A Yes answer
        // continues in confirmCallBack under the same callback id.
        boolean exits = QueryServiceHelper.exists("isc_data_source", new QFilter[]{new QFilter(DB_LINK, "=", linkId)});
        if (exits) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_CREATE_DATA_SOURCE, this);
            getView().showConfirm(ResManager.loadKDString("当前连接已经存在数据源，是否继续创建?", "DatabaseLinkFormPlugin_22", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            openCreateDataSourceForm();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (OP_CREATE_DATA_SOURCE.equals(evt.getCallBackId())) {
            // Any answer other than Yes ends the flow without opening the form.
            if (evt.getResult() == MessageBoxResult.Yes) {
                openCreateDataSourceForm();
            }
        }
    }

    private void openCreateDataSourceForm() {
        // Prefills the new data source with this link's id, number, name, type, isv and
        // source_app.
        Map<String, Object> params = new HashMap<>();
        params.put("dblink", getModel().getValue("id"));
        params.put("number", getModel().getValue(NUMBER));
        params.put("name", getModel().getValue("name"));
        params.put("connection_type", getModel().getValue(DATABASE_TYPE));
        params.put("isv", getModel().getValue("isv"));
        params.put("source_app", getModel().getValue("source_app"));
        FormOpener.showAddNew(this, "isc_data_source", params);
    }


    private boolean isAddNew() {
        return getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The raw database type stays hidden while the connection-type reference is shown in its
        // place.
        super.beforeBindData(e);
        //隐藏底层连接类型
        getView().setVisible(Boolean.FALSE, new String[]{DATABASE_TYPE});
        getView().setVisible(Boolean.TRUE, new String[]{DUM_LINK});

        //隐藏【保存】【修改】按钮
        if (!hasModifyPermit()) {
            getView().setVisible(false, new String[]{"bar_save", "bar_modify"});
        }
        if (isCustomPage()) {
            addFieldToPage();
        }
    }

    /**
     * 将控件动态添加到表单上
     */
    private void addFieldToPage() {
        String id = getCnTypeID();
        DynamicConfigForCnType config = new DynamicConfigForCnType(id);
        FlexPanelAp panelAP = config.getFlexPanelAP();
        // Builds the runtime controls from the type's flex panel and appends them to params_pane.
        // They are then indexed so getControl can find them before defaults and saved values are
        // applied.
        List<Control> controlList = ((Container) panelAP.buildRuntimeControl()).getItems();
        Container myFldPanel = getView().getControl("params_pane");
        myFldPanel.getItems().addAll(controlList);
        getView().createControlIndex(myFldPanel.getItems());
        config.setDefaultFiledInfo(getView(), getModel());
        showJsonDataToPage(config);
    }

    private void showJsonDataToPage(DynamicConfigForCnType config) {
        // Nothing is applied while attr_e1 is null, which is the case for a record never saved
        // from the custom page.
        String json = D.s(getModel().getValue("attr_e1"));
        if (json != null) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
            config.setDynamicFieldValues(getModel(), map);
        }
    }

    /**
     * 是否有【修改】权限
     */
    private boolean hasModifyPermit() {
        // Edits are allowed when the type is unset or has no isc_connection_type row. Otherwise
        // the permit text must contain "UPDATE", so "QUERY,UPDATE" allows edits and "QUERY" does
        // not.
        String databaseType = D.s(getModel().getValue(DATABASE_TYPE));
        if (databaseType == null) {
            return true;
        }
        QFilter filter = new QFilter(NUMBER, "=", databaseType);
        DynamicObject dt = QueryServiceHelper.queryOne(ISC_CONNECTION_TYPE, "permit", new QFilter[]{filter});
        if (dt == null) {
            return true;
        }
        String permit = dt.getString("permit");
        return permit != null && permit.contains("UPDATE");
    }

    private boolean supportsEvent() {
        // Only "eas", "ierp" and "db_proxy" show attr_e1 depending on whether a password is
        // required.
        String type = D.s(getModel().getValue(DATABASE_TYPE));
        return TYPE_EAS.equals(type) || TYPE_IERP.equals(type) || TYPE_DB_PROXY.equals(type);
    }

    private boolean hasPermitField() {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(ISC_CONNECTION_TYPE).getProperties();
        return properties.containsKey("permit");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String number = D.s(params.get(NUMBER));
        String new_type = D.s(params.get(DUM_LINK));
        // When the caller passes a type number, the type and its reference are set from the show
        // parameters and locked against edits.
        if (number != null) {
            getModel().setValue(DATABASE_TYPE, number);
            getModel().setValue(DUM_LINK,new_type);
            getView().setEnable(Boolean.FALSE, new String[]{DATABASE_TYPE,DUM_LINK});
        }
        ResourceIsolateUtil.setSourceApp(getView(), getModel());
        IDataModel model = getModel();
        Object type = model.getValue(DATABASE_TYPE);
        if (TYPE_EAS.equals(type)) {
            getModel().setValue("eas_tips", ResManager.loadKDString("【EAS登录用户】或【当前账套回调代理用户】两者的密码修改会导致当前EAS连接异常，需重新在列表部署该EAS连接配置。", "DatabaseLinkFormPlugin_50", "isc-iscb-platform-formplugin"));
        }
        // An "isc_hub" connection cannot be saved or turned into a data source, and its number and
        // name are locked.
        if ("isc_hub".equals(type)) {
            getView().setVisible(Boolean.FALSE, new String[]{"create_data_source", "bar_save"});
            getView().setEnable(Boolean.FALSE, new String[]{NUMBER, "name"});
        }
        setBtnGetDataCenterListState(type);
        // The license warning is skipped for new records.
        if (!isAddNew()) {
            checkLicense();
        }
        // Runs on every bind. Once the new password fields hold values it changes nothing.
        migratePwd();
        if (supportsEvent()) {
            getView().setVisible(ConnectorUtil.passwordRequired(), new String[]{"attr_e1"});
        }
        dealGuideMode(params, null);
        setCallbackVisible(type);
        //eas测试回调
        getView().setVisible(TYPE_EAS.equals(type),new String[]{"callback_test"});
        // Defaults are seeded only for new ClickHouse records (id 0). attr9 gets a JSON of
        // timeouts, pool settings and the driver class, and saved records keep what they have.
        if(("KD_ClickHouse_new".equals(type) || "KD_ClickHouse".equals(type)) && D.l(getModel().getValue("id")) == 0){
            getModel().setValue("attr9","{\"socket_timeout\":\"600000\",\"http_connection_timeout\":\"300000\",\"compress\":\"false\",\"http_keep_alive_timeout\":\"600000\",\"http_client_name\":\"apache_http_client\",\"buffer_size\":\"65536\","
                    + "\"http_time_to_live\":\"900000\",\"max_execution_time\":\"600000\",\"dataTransferTimeout\":\"600000\",\"decompress\":\"false\",\"connection_timeout\":\"300000\",\"http_connection_pool_size\":\"50\",\"#clickhouse_connection_pool_params\":\"{ "
                    + "\\t\\t\\t\\t\\\"MaximumPoolSize\\\":30 , "
                    + "\\t\\t\\t\\t\\\"ConnectionTimeout\\\":300000 , "
                    + "\\t\\t\\t\\t\\\"MaxLifetime\\\":1200000 , "
                    + "\\t\\t\\t\\t\\\"IdleTimeout\\\":600000 , "
                    + "\\t\\t\\t\\t\\\"ConnectionTestQuery\\\":\\\"SELECT 1\\\", "
                    + "\\t\\t\\t\\t\\\"ValidationTimeout\\\":30000 , "
                    + "\\t\\t\\t\\t\\\"LeakDetectionThreshold\\\":60000 , "
                    + "\\t \\t\\\"InitializationFailTimeout\\\":60000  "
                    + "\\t\\t, \\\"DriverClassName\\\":\\\"com.clickhouse.jdbc.ClickHouseDriver\\\"}\"}");
        }
    }
    private void setCallbackVisible(Object type) {
        // The callback-URL button needs a saved record (id above 0) and a type whose factory_class
        // is the webhook web API factory. A type that is missing hides the button.
        long pk = D.l(getModel().getValue("id"));
        boolean alreadySave = pk > 0;
        QFilter filter = new QFilter(NUMBER, "=", type);
        DynamicObject connType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "factory_class", new QFilter[]{filter});
        if (connType == null) {
            getView().setVisible(false, new String[]{"getcallbackurl"});
        } else {
            boolean supportWebhook = "kd.isc.iscb.platform.core.connector.webapi.SupportWebhookWebApiFactory".equals(connType.get("factory_class"));
            getView().setVisible(supportWebhook && alreadySave, new String[]{"getcallbackurl"});
        }
    }

    /**
     * 迁移密码
     */
    private void migratePwd() {
        IDataModel model = getModel();
        // A legacy value in "password" is moved into newpwd and the old field is blanked.
        // appsecret moves into appsecret_new the same way. Each move happens only when the new
        // field is empty.
        String newpwd = (String) model.getValue(NEW_CIPHER);
        if (ConnectionConfig.isEmptyPassword(newpwd)) {
            model.setValue(NEW_CIPHER, model.getValue(FIELD_SECRET_KEY));
            model.setValue(FIELD_SECRET_KEY, "");
        }
        String appsecretNew = (String) getModel().getValue(APPSECRET_NEW);
        if (ConnectionConfig.isEmptyPassword(appsecretNew)) {
            model.setValue(APPSECRET_NEW, model.getValue(APPSECRET));
            model.setValue(APPSECRET, "");
        }
    }

    private void setBtnGetDataCenterListState(Object type) {
        // The button shows only for "eas" and "ierp", the two types openDataCenterListForm can
        // list.
        if (TYPE_EAS.equals(type) || TYPE_IERP.equals(type)) {
            getView().setVisible(Boolean.TRUE, new String[]{"btn_get_datacenter_list"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"btn_get_datacenter_list"});
        }
    }

    /**
     * 检查许可是否失效，失效时提示
     */
    private void checkLicense() {
        // Only informs the user. The form stays usable when the license has expired.
        if (isExpired()) {
            getView().showMessage(ResManager.loadKDString("检查到许可失效，请及时续期或者购买许可。", "DatabaseLinkFormPlugin_23", "isc-iscb-platform-formplugin"));
            return;
        }
    }

    /**
     * 判断许可是否过期
     */
    private boolean isExpired() {
        return IscLicenseUtil.getTenantLicenseInfo().isExpired();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turned off before super runs, so closing never triggers the unsaved-changes check.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        // A protocol change first fills a default port when none is set. The else-if chain below
        // then handles the http warning for the same event.
        if (HTTP_PROTOCAL.equals(prop)) {
            setDefaultPortWhenProtocalChanged(e);
        }
        if (DATABASE_TYPE.equals(prop)) {
            databaseTypeChanged();
        } else if (SERVER_PORT.equals(prop)) {
            // Only 443 and 80 change the protocol. For example, port 8443 leaves it as it is.
            Object newValue = e.getChangeSet()[0].getNewValue();
            int port = D.i(newValue);
            if (port == 443) {
                getModel().setValue(HTTP_PROTOCAL, "https");
            } else if (port == 80) {
                getModel().setValue(HTTP_PROTOCAL, "http");
            }
        } else if (HTTP_PROTOCAL.equals(prop)) {
            // The warning needs the protocol control on this form, so forms without it stay
            // silent.
            if (getView().getControl("http_protocal") != null && "http".equals(getModel().getValue("http_protocal"))) {
                getView().showMessage(ResManager.loadKDString("http是不安全协议，使用该协议在网络上传输数据时可能发生信息泄露，请慎重评估相关风险。", "DatabaseLinkFormPlugin_24","isc-iscb-platform-formplugin"));
            }
        } else if (SERVER_IP.equals(prop)) {
        	Object newValue = e.getChangeSet()[0].getNewValue();
        	if (!StringUtil.isEmpty(D.s(newValue)) && Pattern.matches("\\d+\\.\\d+\\.\\d+\\.\\d+", D.s(newValue))) {
        		getModel().setValue(HTTP_PROTOCAL, "http");
            } 
        }
    }

    private void setDefaultPortWhenProtocalChanged(PropertyChangedArgs e) {
        int port = D.i(getModel().getValue(SERVER_PORT));
        // A port already set is never overwritten. Otherwise "https" gives 443 and every other
        // protocol, including null, gives 80.
        if (port <= 0) {
            ChangeData[] changeSet = e.getChangeSet();
            String protocol = D.s(changeSet[0].getNewValue());
            if ("https".equals(protocol)) {
                getModel().setValue(SERVER_PORT, 443);
            } else {
                getModel().setValue(SERVER_PORT, 80);
            }
        }
    }

    private List<String> getDataCenterList() {
        String type = (String) getModel().getValue(DATABASE_TYPE);
        // Only "ierp" produces a list here. Other types return null.
        if (TYPE_IERP.equals(type)) {
            return getIerpDataCenters();
        }
        return null;
    }

    private Map<String, String> getEasDataCenterList() {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Uses the current model values, so unsaved edits to host, port or protocol are used for
        // the remote lookup.
        String server_ip = dataEntity.getString(SERVER_IP);
        String server_port = dataEntity.getString(SERVER_PORT);
        String protocol = dataEntity.getString(HTTP_PROTOCAL);
        return Util.getDataCenterMap(protocol, server_ip, server_port);
    }

    private List<String> getIerpDataCenters() {
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        List<String> list = new ArrayList<>(accounts.size());
        String msg = ResManager.loadKDString("注意：以下为%s环境下的账套和租户，其他环境需要登录相应苍穹系统，在连接配置列表界面获取账套信息，或直接向运维人员索取。", "DatabaseLinkFormPlugin_37", "isc-iscb-platform-formplugin");
        // The first two lines are a note naming the current domain and a column header. Then each
        // account adds "id( name ) | tenant", for example "123( Main ) | t1".
        list.add(String.format(msg, UrlService.getDomainContextUrl()));
        list.add(ResManager.loadKDString("账套ID（账套名） | 租户ID : ", "DatabaseLinkFormPlugin_28", "isc-iscb-platform-formplugin"));
        for (Account c : accounts) {
            list.add(c.getAccountId() + "( " + c.getAccountName() + " ) | " + c.getTenantId());
        }
        return list;
    }


    private void databaseTypeChanged() {
        // Resets fields to the defaults of the new type. Later blocks can override earlier ones,
        // so their order matters.
        IDataModel model = getModel();
        String type = (String) model.getValue(DATABASE_TYPE);
        setBtnGetDataCenterListState(type);
        // Only sqlserver and mysql keep sql_database. For example, "mysql" ends with port 3306,
        // charset utf8, and both oracle_service and data_center cleared.
        if (!"sqlserver".equals(type) && !"mysql".equals(type)) {
            model.setValue("sql_database", null);
        } else if ("sqlserver".equals(type)) {
            model.setValue(SERVER_PORT, 1433);
        } else {
            model.setValue(SERVER_PORT, 3306);
            model.setValue("charset", "utf8");
        }
        if (!"oracle".equals(type)) {
            model.setValue("oracle_service", null);
        } else {
            model.setValue(SERVER_PORT, 1521);
            model.setValue("oracle_service", "orcl");
        }
        // "self" clears the host, port and login fields because that type needs none of them.
        if ("self".equals(type)) {
            model.setValue(SERVER_IP, null);
            model.setValue(SERVER_PORT, null);
            model.setValue(USER, null);
            model.setValue("password", null);
        }
        // "eas" keeps data_center and gets user "db_proxy" and port 6888. Every other type has
        // data_center cleared.
        if (!TYPE_EAS.equals(type)) {
            model.setValue(DATA_CENTER, null);
        } else {
            model.setValue(USER, "db_proxy");
            model.setValue(SERVER_PORT, 6888);
        }
        if (TYPE_IERP.equals(type)) {
            model.setValue(USER, null);
            model.setValue(SERVER_PORT, null);
        }

        // Both PostgreSQL variants get utf8 and port 5432. This overrides the port left by the
        // earlier blocks.
        if("PostgreSQL".equals(type) || "PostgreSQL_New".equals(type)){
            model.setValue("charset", "utf8");
            model.setValue(SERVER_PORT, 5432);
        }
        if("FTP".equals(type) || "FTP(apache)".equals(type)){
            model.setValue(SERVER_PORT, 21);
            model.setValue("charset", "UTF-8");
            model.setValue("attr8", "50M");
            model.setValue("attr9", "Passive");
        }
        if("SFTP(jsch)".equals(type)){
            model.setValue(SERVER_PORT, 22);
            model.setValue("charset", "UTF-8");
            model.setValue("attr8", "50M");
        }
        if("TMS_KD100".equals(type)){
            model.setValue(SERVER_IP, "www.kuaidi100.com");
            model.setValue(SERVER_PORT, 443);
        }
        if("DM".equals(type)){
            model.setValue(SERVER_PORT, 5236);
        }
        // imap and pop3 get the same charset and attr5 and differ only in attr8, which is
        // READ_WRITE or READ_ONLY.
        if ("KD_imap".equals(type)){
            model.setValue("charset", "utf-8");
            model.setValue("attr5", "1M");
            model.setValue("attr8", "READ_WRITE");
        }
        if(StringUtil.equals("KD_pop3", type)){
            model.setValue("charset", "utf-8");
            model.setValue("attr5", "1M");
            model.setValue("attr8", "READ_ONLY");
        }
        if ("KD_smtp".equals(type)) {
            model.setValue("charset", "utf-8");
        }
        if ("KD_MinIO".equals(type)) {
            model.setValue("attr8", "5M");
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter billShowParameter = (FormShowParameter) e.getSource();
        // Only the generic form gets dynamic layout. The type id comes from the dum_link
        // parameter, or from the saved link when that parameter is absent.
        if ("isc_database_link_common".equals(billShowParameter.getFormId())) {
            String typeID = D.s(billShowParameter.getCustomParams().get("dum_link"));
            if (typeID == null) {
                Object linkID = ((BillShowParameter) billShowParameter).getPkId();
                DynamicObject link = BusinessDataServiceHelper.loadSingle(linkID, ISC_DATABASE_LINK);
                typeID = D.s(link.getDynamicObject("dum_link").getPkValue());
            }
            DynamicConfigForCnType config = new DynamicConfigForCnType(typeID);
            FlexPanelAp panelAP = config.getFlexPanelAP();
            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", "params_pane");
            // Gives the client layout a params_pane whose items come from the type's flex panel,
            // matching the controls that addFieldToPage adds on the server side.
            mapHead.put("items", panelAP.createControl().get("items"));
            e.getItems().add(mapHead);
        }
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        // On the custom page the entity type is cloned and extended, so the model can hold the
        // dynamic fields without changing the shared original type.
        if (isCustomPage()) {
            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                newMainType = (MainEntityType)oldMainType.clone();
            } catch (CloneNotSupportedException exp) {
                // A failed clone is rethrown as a KDException that wraps the cause.
                throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
            }
            registerDynamicProps(newMainType);
            e.setNewEntityType(newMainType);
        }
    }

    /**
     * 动态注册属性
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        String id = getCnTypeID();
        // Loads the connection type's parameter entries. Only entries whose params_number maps to
        // a property are registered.
        DynamicObject cnType = BusinessDataServiceHelper.loadSingle(id, ISC_CONNECTION_TYPE);
        DynamicObjectCollection collection = cnType.getDynamicObjectCollection("entryentity");
        DynamicConfigForCnType config = new DynamicConfigForCnType(collection);
        config.initFieldPropMap();
        for (DynamicObject object : collection) {
            DynamicProperty fieldProp = config.getFieldProp(D.s(object.get("params_number")));
            if (fieldProp != null) {
                String params_type = D.s(object.get("params_type"));
                // A "ref" parameter registers the base-data property and its companion
                // "<number>_id" key. For example, "org" registers "org" and "org_id". Every other
                // type registers one simple property.
                if ("ref".equals(params_type)) {
                    newMainType.registerComplexProperty((BasedataProp)fieldProp);
                    DynamicProperty prop = config.getFieldProp(D.s(object.get("params_number")) + "_id");
                    newMainType.registerSimpleProperty((DynamicSimpleProperty) prop);
                } else {
                    newMainType.registerSimpleProperty((DynamicSimpleProperty) fieldProp);
                }
            }
        }
    }

    public void onGetControl(OnGetControlArgs e) {
        // Only keys starting with "config_" on the custom page are resolved from the type
        // configuration, and they are bound to this view. Other keys keep the default lookup.
        if (isCustomPage() && e.getKey().startsWith("config_")) {
            String id = getCnTypeID();
            DynamicConfigForCnType config = new DynamicConfigForCnType(id);
            FieldEdit fieldEdit = config.getFieldEditByKey(e.getKey());
            if (fieldEdit!= null) {
                fieldEdit.setView(getView());
                e.setControl(fieldEdit);
            } 
        }
    }


    private boolean isCustomPage() {
        // The generic form is the only one whose fields come from connection-type entries, and
        // many handlers branch on this test.
        return "isc_database_link_common".equals(getView().getFormShowParameter().getFormId());
    }

    private static String getDataCenterListCaption() {
        return ResManager.loadKDString("数据中心列表", "DatabaseLinkFormPlugin_29", "isc-iscb-platform-formplugin");
    }

    /**
     * 判断是否使用扩展配置编辑的连接类型
     */
    private boolean isUserDefineDatabaseType() {
        String formId = getView().getFormShowParameter().getFormId();
        // These three form ids get the attr9 extension-config button.
        return "isc_database_link_udf".equals(formId)
                || "isc_db_link_clickhouse".equals(formId)
                || "isc_data_link_k3cloud".equals(formId);
    }

    /**
     * 判断是否 Imap类型
     */
    private boolean isImapDatabaseType() {
        String formId = getView().getFormShowParameter().getFormId();
        return "isc_database_link_imap".equals(formId);
    }

}
