/*
 * Edits a database link record in a guide dialog. Its fields are built at runtime from the
 * parameter entries of the connection type named by the conn_id custom parameter. Three hooks must
 * agree on that configuration. getEntityType clones the form's entity type and registers a
 * property per configured parameter. loadCustomControlMetas adds the matching control metadata
 * under params_pane. onGetControl supplies the field editor for keys starting with config_.
 * beforeBindData loads the connection type and any existing link, attaches the runtime controls
 * and fills values from a cached JSON string. The save_link operation writes the form values and
 * the collected configuration to an isc_database_link record.
 */
package kd.isc.iscb.formplugin.guide;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.isv.ISVService;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.dc.cntype.DynamicConfigForCnType;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class DataBaseLinkGuideFormPlugin extends DataLinkF7FormPlugin implements Const {

    public static final String ISC_DATABASE_LINK = "isc_database_link";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // conn_id is cast to String, so a parameter of another type throws ClassCastException. The
        // same string is the primary key for loading the connection type.
        String conn_id = (String) params.get("conn_id");
        // 获取配置动态属性的类
        DynamicConfigForCnType config = new DynamicConfigForCnType(conn_id);
        //获取连接器实体
        DynamicObject conn = BusinessDataServiceHelper.loadSingle(conn_id, "isc_connection_type");
        //设置连接器分录
        getModel().setValue("conn", conn);
        //获取连接数据
        long link_id = D.l(params.get("link_id"));
        // A link is loaded only for an id above zero. Otherwise the link field stays empty, and
        // save_link inserts a new record.
        if (link_id > 0) {
            DynamicObject link = BusinessDataServiceHelper.loadSingle(Long.valueOf(link_id), ISC_DATABASE_LINK);
            //设置连接数据
            getModel().setValue("link", link);
            getModel().setValue("number", link.getString("number"));
            getModel().setValue("name", link.getString("name"));
        }
        //动态创建控件
        FlexPanelAp panelAP = config.getFlexPanelAP();
        // Runtime controls built from the configured panel are appended to params_pane and
        // indexed, so the view can resolve them by key.
        List<Control> controlList = ((Container) panelAP.buildRuntimeControl()).getItems();
        //自定义容器
        Container myFldPanel = getView().getControl("params_pane");
        myFldPanel.getItems().addAll(controlList);
        getView().createControlIndex(myFldPanel.getItems());
        //设置下拉框默认值
        config.setDefaultFiledInfo(getView(), getModel());
        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
        String pageCaches = D.s(customParam.get("stringFromCache"));
        // Cached values are applied after setDefaultFiledInfo, so they override the dropdown
        // defaults.
        if (pageCaches != null) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(pageCaches);
            //添加动态属性
            config.setDynamicFieldValues(getModel(), map);
        }
    }

    /**
     * 注册动态属性
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String conn_id = (String) params.get("conn_id");
        DynamicObject cnType = BusinessDataServiceHelper.loadSingle(conn_id, "isc_connection_type");
        DynamicObjectCollection collection = cnType.getDynamicObjectCollection("entryentity");
        // 获取配置动态属性的类
        DynamicConfigForCnType config = new DynamicConfigForCnType(collection);
        config.initFieldPropMap();

        // Entries with no matching property are skipped. A ref entry registers its basedata
        // property plus a companion simple property named params_number + "_id". Any other entry
        // registers one simple property.
        for (DynamicObject object : collection) {
            DynamicProperty fieldProp = config.getFieldProp(D.s(object.get("params_number")));
            if (fieldProp != null) {
                String params_type = D.s(object.get("params_type"));
                if ("ref".equals(params_type)) {
                    newMainType.registerComplexProperty((BasedataProp) fieldProp);
                    DynamicProperty prop = config.getFieldProp(D.s(object.get("params_number")) + "_id");
                    newMainType.registerSimpleProperty((DynamicSimpleProperty) prop);
                } else {
                    newMainType.registerSimpleProperty((DynamicSimpleProperty) fieldProp);
                }
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The entity type is cloned so the original is not modified. A clone failure is
            // rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();//克隆现有的实体
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        //注册属性（否则表单无法取值和视图模型承载的数据无法传递到表单）
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);//注册动态字段
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        Map<String, Object> params = ((FormShowParameter) e.getSource()).getCustomParams();
        String conn_id = (String) params.get("conn_id");
        DynamicConfigForCnType config = new DynamicConfigForCnType(conn_id);
        FlexPanelAp panelAP = config.getFlexPanelAP();
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "params_pane");
        // Only the items of the freshly created panel metadata are published under the params_pane
        // id, which matches the container used in beforeBindData.
        mapHead.put("items", panelAP.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Keys without the config_ prefix, or with no configured editor, keep the default control.
        if (e.getKey().startsWith("config_")) {//自定义控件以config_开头
            Map<String, Object> params = ((IFormView) e.getSource()).getFormShowParameter().getCustomParams();
            String conn_id = (String) params.get("conn_id");
            DynamicConfigForCnType config = new DynamicConfigForCnType(conn_id);
            FieldEdit fieldEdit = config.getFieldEditByKey(e.getKey());
            if (fieldEdit != null) {
                fieldEdit.setView(getView());
                e.setControl((Control) fieldEdit);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save_link".equals(operateKey)) {
            saveDataLink();
        }
    }

    private void saveDataLink() {
        DynamicObject obj = getModel().getDataEntity(true);
        // With no link in the model, a new record gets creator and createtime. It is then stored
        // back into the model, so a later save_link reloads and updates it instead of inserting
        // again.
        if (obj.get("link") == null) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(ISC_DATABASE_LINK);
            link.set("creator", RequestContext.get().getCurrUserId());
            link.set("createtime", new Timestamp(System.currentTimeMillis()));
            saveLink(link);
            //赋值到视图模型属性
            getModel().setValue("link", link);
        } else {
            // The existing link is reloaded by primary key, so fields not set by saveLink keep
            // their stored values.
            DynamicObject link = BusinessDataServiceHelper.loadSingle(obj.getDynamicObject("link").getPkValue(), ISC_DATABASE_LINK);
            saveLink(link);
        }
    }

    private void saveLink(DynamicObject link) {
        DynamicObject obj = getModel().getDataEntity();
        link.set("number", obj.get("number"));
        link.set("name", obj.get("name"));
        DynamicObject conn = obj.getDynamicObject("conn");
        link.set("database_type", conn.get("number"));
        link.set("dum_link", conn);
        link.set("enable", 1);
        link.set("isv", ISVService.getISVInfo().getName());

        String http_protocal = obj.getString("http_protocal");
        link.set("http_protocal", http_protocal);
        link.set("server_ip", obj.get("server_ip"));
        int server_port = obj.getInt("server_port");
        // Any port of zero or more is kept. A negative port falls back by protocol: for example,
        // -1 with HTTPS gives 443, and -1 with any other protocol gives 80.
        if (server_port > -1) {
            link.set("server_port", server_port);
        } else if ("HTTPS".equalsIgnoreCase(http_protocal)) {
            link.set("server_port", 443);
        } else {
            link.set("server_port", 80);
        }

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String conn_id = (String) params.get("conn_id");
        DynamicConfigForCnType config = new DynamicConfigForCnType(conn_id);
        // Values of the dynamic config fields are collected into a map and stored as a JSON string
        // in attr_e1.
        Map<String, Object> map = config.collectConfigData(getModel());
        String json = Json.toString(map);
        link.set("attr_e1", json);
        link.set("attr5", "@#is_custom_page");
        link.set("current_account", RequestContext.get().getAccountId());
        ConnectorUtil.save(link);
    }

}
