/*
 * Lets a user pick one source-system record and one bill event for a service flow, then starts
 * that flow with the record. On bind it reads the meta and flow_id custom params, adds one default
 * key-field row to the filters entry, and fills the event combo with only the events the flow's
 * start node allows. When the start_flow operation succeeds, it switches the request context and
 * turns the filter rows into ANDed equality conditions. It queries the integration object through
 * its connection, requires exactly one record, and hands that record and the chosen event to
 * ServiceFlowGenerator. A page-cache flag tells beforeClosed whether to send exit_debug back to
 * the parent.
 */
package kd.isc.iscb.formplugin.sf;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 集成流程事件触发参数（事件、过滤条件）配置表单插件
 */
public class ServiceFlowEventParamFormPlugin extends AbstractFormPlugin implements Const {

    private static final String FILTERS = "filters";  // 用于过滤源系统数据的过滤条件
    /**
     * Candidate key-field names, tried in array order; the first one the integration object has
     * becomes the default filter row, so an object with both billno and code gets billno.
     */
    private static final String[] NUMBERS = {"number", "billno", "fnumber", "fbillno", "FNumber", "FBillNo", "code", "fcode"};

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object schema_id = getView().getFormShowParameter().getCustomParam("meta");
        // Without meta the form only shows a tip: no default filter row is added and the event
        // combo is not filled, but the tips label is still set below.
        if(schema_id == null) {
            getView().showTipNotification(ResManager.loadKDString("集成对象ID为空。", "ServiceFlowEventParamFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        }else{
            getModel().setValue("meta", schema_id);
            // The cast unboxes the flow_id custom param, so it must be passed as a Long here.
            long flow_id = (long) getView().getFormShowParameter().getCustomParam("flow_id");
            getModel().setValue("flow",flow_id);
            this.addDefaultFilters(schema_id);
            initEvents();
        }
        getModel().setValue("tips_label",ResManager.loadKDString("注：通过当前事件触发补偿功能推送数据时，会根据当前页面所配置的ID/候选键过滤信息，直接从源系统实时取数，由于该时间差内可能存在人为操作单据（如改变单据状态、付款状态等），可能与原事件触发时间点数据不符，如需保证数据一致性原则，请到事件触发日志列表中人工重推。", "ServiceFlowEventParamFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
    }

    /**
     * Reads bill_events from the EventStarter node of the flow's latest stored diagram and offers
     * only those events, out of the integration object's event entries, in the variables_value
     * combo.
     */
    private void initEvents(){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object flowId = customParams.get("flow_id");
        // 查询流程配置的图元json
        Object jsonDefine = findJsonDefine(D.l(flowId));
        Object jo = Json.toObject(D.s(jsonDefine));
        // If no define row is found or the text is not a JSON object, the method returns and the
        // combo keeps its current items.
        if (!(jo instanceof Map)) {
            return;
        }
        Map<String, Object> jsonMap = (Map<String, Object>) jo;
        Map<String, Object> diagram = (Map<String, Object>) jsonMap.get("diagram");
        Map<String, Object> nodes = (Map<String, Object>) diagram.get("nodes");
        String billEvents = "";
        // If several nodes have type EventStarter, the bill_events of the last one iterated is
        // used.
        for (Map.Entry<String, Object> entry : nodes.entrySet()) {
            Map<String, Object> values = (Map<String, Object>) entry.getValue();
            if("EventStarter".equals(values.get("type"))){
                billEvents = D.s(values.get("bill_events"));
            }
        }
        if(billEvents == null || billEvents.isEmpty()){
            throw new IscBizException(ResManager.loadKDString("开始节点未配置单据事件。", "ServiceFlowEventParamFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
        }
        // 给配置的事件设置选项
        String[] splitEvents = billEvents.split(",");
        long metaSchemaId = D.l(customParams.get("meta"));
        if(metaSchemaId == 0 || !QueryServiceHelper.exists("isc_metadata_schema", metaSchemaId)){
            throw new IscBizException(ResManager.loadKDString("开始节点“集成对象”字段未配置，或该集成对象不存在。", "ServiceFlowEventParamFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
        }
        // 选择的集成对象
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaSchemaId, "isc_metadata_schema");
        ComboEdit eventCombo = (ComboEdit) getView().getControl("variables_value");
        eventCombo.setComboItems(this.getEventComboItems(meta, splitEvents));
    }
    private Object findJsonDefine(long flowId) {
        // The newest row by creation time, then by version, holds the diagram used to list the
        // start node's events.
        String sql = "SELECT top 1 fdefine_json_tag FROM t_isc_service_flow_r WHERE fflow_id=? ORDER BY fcreatetime DESC, fversion DESC";

        Connection cn = TX.getConnection("ISCB", true);
        try {
            return DbUtil.executeScalar(cn, sql, Collections.singletonList(flowId), Collections.singletonList(Types.BIGINT));
        } finally {
            // The connection is closed in finally even when the query throws.
            DbUtil.close(cn);
        }
    }
    /**
     * Walks the object's event entries in their stored order and keeps an event only when its
     * trimmed event_number is in the allowed set; e.g. label "Save" with number "save" gives the
     * caption "Save (save)" and the value "save".
     */
    private List<ComboItem> getEventComboItems(DynamicObject meta, String[] splitEvents){
        Set<String> allowedEvents = new HashSet<>(Arrays.asList(splitEvents));
        DynamicObjectCollection events = meta.getDynamicObjectCollection("event_entryentity");
        List<ComboItem> items = new ArrayList<>(Math.min(splitEvents.length, events.size()));
        for(DynamicObject event : events){
            String eventNumber = event.getString("event_number");
            if(eventNumber == null || !allowedEvents.contains(eventNumber.trim())){
                continue;
            }
            ComboItem item = new ComboItem();
            String label = event.getString("event_label");
            String number = event.getString("event_number");
            item.setCaption(new LocaleString(label + " (" + number + ")"));
            item.setValue(number);
            items.add(item);
        }
        return items;
    }

    /**
     * Indexes the object's properties by prop_name, where a later duplicate name replaces an
     * earlier one. It then adds the first NUMBERS match, or else the id property, and adds no row
     * when neither exists.
     */
    private void addDefaultFilters(Object pk) {
        DynamicObjectCollection objects = this.getModel().getDataEntity(true).getDynamicObjectCollection("filters");
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(pk, "isc_metadata_schema");
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        Map<String, DynamicObject> map = new HashMap<>(properties.size());
        for (DynamicObject p : properties) {
            map.put(p.getString("prop_name"), p);
        }

        boolean hasField = this.addNumberEntry(objects, map);
        DynamicObject p = map.get("id");
        if (!hasField && p != null) {
            this.addEntry(objects, p, "id");
        }

        this.getView().updateView("filters");
    }

    private boolean addNumberEntry(DynamicObjectCollection objects, Map<String, DynamicObject> properties) {
        for (String number : NUMBERS) {
            DynamicObject p = properties.get(number);
            if (p != null) {
                this.addEntry(objects, p, number);
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the property's label and data type into a new filter row; the row's value is left for
     * the user to fill in.
     */
    private void addEntry(DynamicObjectCollection entries, DynamicObject p, String field) {
        DynamicObject object = entries.addNew();
        object.set("field", field);
        object.set("description", p.getString("prop_label"));
        object.set("data_type", p.getString("data_type"));
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the filter row's field control opens the property picker handled in click.
        this.addClickListeners(new String[]{"field"});
    }

    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("field".equals(key)) {
            Map<String, Object> param = new HashMap(3);
            param.put("id", getView().getFormShowParameter().getCustomParam("meta"));
            param.put("$type", "field");
            // The get_field action id links this picker to closedCallBack; the picker gets the
            // integration object id and $type field.
            FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "ServiceFlowEventParamFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), param, "get_field");
        }

    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("get_field".equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            // Only a Map result is applied, so closing the picker without a selection leaves the
            // row unchanged.
            if (returnData instanceof Map) {
                Map<?, ?> map = (Map) returnData;
                getModel().setValue("field", map.get("number"));
                getModel().setValue("data_type", map.get("data_type"));
                getModel().setValue("description", map.get("name"));
                this.getView().updateView("filters");
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Runs only after start_flow has returned a successful result; any other operation is
        // passed through to the superclass alone.
        if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && evt.getOperateKey().equals("start_flow")) {
            RequestContext current = RequestContext.get();
            RequestContext new_rc = null;
            try {
                // The flag is set before execute runs, so even a failed start counts as confirmed
                // and beforeClosed will not send exit_debug.
                getView().getPageCache().put("confirm_button", "true");
                long exe_job_user_id = D.l(getModel().getValue("exe_job_user_id"));
                // A user id of 0 means no proxy user; otherwise the id is passed as a string.
                String proxyUser = exe_job_user_id == 0 ? null : D.s(exe_job_user_id);
                new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
                this.execute();
            } finally {
                // The original context is restored only when a new one was obtained.
                if(new_rc != null)
                    RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        //如果 没点击过执行确定按钮，则将parent的exit_debug 设置为true
        if( null == getView().getPageCache().get("confirm_button")) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("exit_debug", "true");
            getView().returnDataToParent(data);
        }
    }

    /**
     * Starts the flow inside a traced task, then returns procInstId, released_id and status
     * "success" to the parent and closes. Any exception is shown as an error message and the form
     * stays open.
     */
    private void execute() {
        try {
            FormShowParameter formParam = getView().getFormShowParameter();
            Object flowId = formParam.getCustomParam("flow_id");
            String debug = (String) formParam.getCustomParam("#DEBUG");
            IFormView view = getView();
            Map<String, Object> returnData = new HashMap<>(2);
            Object event = getModel().getValue("variables_value");
            TraceStack.trace(Caller.Front, new TraceTask() {
                @Override
                public void run() {
                    Map<String, Object> data = queryByFilters();
                    // The selected combo value travels in the record map under #EVENT, next to the
                    // queried fields.
                    data.put("#EVENT", event);
                    Map<String, Object> properties = new HashMap();
                    properties.put("#DEBUG", debug);
                    // The generator's result is taken as the new process instance id.
                    long procInstId = D.l(ServiceFlowGenerator.generate(D.l(flowId), data, properties));
                    returnData.put("procInstId", procInstId);
                    // Only the flow field of the instance is loaded; its id, as a string, is
                    // returned as released_id.
                    DynamicObject proc = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "flow");
                    returnData.put("released_id", D.s(proc.get("flow_id")));
                }
            });
            returnData.put("status", "success");
            view.returnDataToParent(returnData);
            view.close();
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }

    }

    /**
     * Builds the filters and the field list first, so a filter entry with no rows fails before any
     * connection is opened. The license pushed here is always popped in finally, before the reader
     * and connection are closed.
     */
    private Map<String, Object> queryByFilters() {
        List<Map<String, Object>> filters = this.prepareFilters();
        Map<String, Object> requires = this.prepareRequires();
        ConnectionWrapper cn = null;
        ObjectReader<Map<String, Object>> reader = null;
        long flowDefId = D.l(getModel().getValue("flow_id"));
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowDefId));
        try {
            Object metaId = getView().getFormShowParameter().getCustomParam("meta");
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(D.l(metaId), "isc_metadata_schema", "full_name, group_id");
            cn = ConnectionUtil.getConnectionByMeta(meta);
            String entity = meta.getString("full_name");
            reader = ConnectionManager.query(cn, entity, requires, filters, null);
            return getResult(reader, filters, entity);
        }  finally {
            ConnectionManager.popResLicense();
            DbUtil.close(reader);
            this.closeConnection(cn);
        }
    }

    private Map<String, Object> prepareRequires() {
        // selector_entry / filter_entry
        Map<String, Object> node = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("node");
        // addAll appends the filter fields to the list held in the node custom param itself; the
        // same field listed twice collapses into one key of requires.
        List<Map<String, Object>> selector_entry = (List<Map<String, Object>>) node.get("selector_entry");
        List<Map<String, Object>> filterEntries = getFilterEntries();
        selector_entry.addAll(filterEntries);
        Map<String, Object> requires = new LinkedHashMap<>(selector_entry.size());
        for (Map<String, Object> selector : selector_entry) {

            String field = D.s(selector.get("field"));
            if (field == null) {
                continue;
            }
            // 46 is the char code of '.'. A plain field maps to 1, while "entry.amount" is split
            // into ["entry", "amount"] and added as a nested entry property.
            if (field.indexOf(46) < 0) {
                requires.put(field, 1);
            } else {
                String[] path = field.split("\\.");
                SQLUtil.addEntryProperty(requires, path);
            }
        }
        return requires;
    }

    /**
     * Only field, description and data_type are copied; the filter value is not needed to choose
     * which fields to read.
     */
    private List<Map<String, Object>> getFilterEntries() {
        DynamicObjectCollection objects = getModel().getEntryEntity(FILTERS);
        List<Map<String, Object>> filters = new ArrayList<>(objects.size());
        for (DynamicObject item : objects) {
            Map<String, Object> data = new HashMap<>(4);
            data.put("field", item.getString("field"));
            data.put("description", item.getString("description"));
            data.put("data_type", item.getString("data_type"));
            filters.add(data);
        }
        return filters;
    }

    /**
     * Rejects a reported total above 1 at once, then reads rows one by one, throwing as soon as a
     * second row appears. With zero rows the result stays empty and the not-found error is thrown,
     * so only a single record is returned.
     */
    private Map<String, Object> getResult(ObjectReader<Map<String, Object>> reader, List<Map<String, Object>> filters, String entity) {
        Map<String, Object> result = new HashMap<>(2);
        if (reader.getTotalCount() > 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("根据条件:%1$s在'%2$s'查到多条记录，请修改过滤条件，确保只有1条数据。", "ServiceFlowEventParamFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), buildErrorInfo(filters).toString(), entity));
        } else {
            Map<String, Object> data = (Map) reader.read();
            while (data != null) {
                result = data;
                data = (Map) reader.read();
                if (data != null) {
                    throw new IscBizException(String.format(ResManager.loadKDString("根据条件:%1$s在'%2$s'查到多条记录，请修改过滤条件，确保只有1条数据。", "ServiceFlowEventParamFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), buildErrorInfo(filters).toString(), entity));
                }
            }

            if (CollectionUtils.isEmpty(result)) {
                throw new IscBizException(String.format(ResManager.loadKDString("根据条件:%1$s在'%2$s'没有找到记录，请修改过滤条件，确保有1条数据。", "ServiceFlowEventParamFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), buildErrorInfo(filters).toString(), entity));
            } else {
                return result;
            }
        }
    }

    /**
     * Renders each condition as column=value joined by ';', e.g. two rows give "billno=A001;id=5".
     */
    private StringBuilder buildErrorInfo(List<Map<String, Object>> filters) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < filters.size(); ++i) {
            if (i > 0) {
                sb.append(';');
            }

            Map<String, Object> filter = filters.get(i);
            sb.append(filter.get("filter_column"));
            sb.append('=');
            sb.append(filter.get("filter_value"));
        }

        return sb;
    }

    /**
     * Each row becomes a bracketed equality on its field and value, and every row after the first
     * gets an AND link. Two rows give (billno = A001) AND (org = 10); an empty entry is rejected.
     */
    private List<Map<String, Object>> prepareFilters() {
        DynamicObjectCollection objects = this.getModel().getEntryEntity(FILTERS);
        if (objects.isEmpty()) {
            throw new IscBizException(ResManager.loadKDString("过滤条件分录至少配置一行。", "ServiceFlowEventParamFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            List<Map<String, Object>> filters = new ArrayList<>(objects.size());

            for (int i = 0; i < objects.size(); ++i) {
                DynamicObject item = objects.get(i);
                Map<String, Object> map = new HashMap();
                map.put("filter_left_bracket", '(');
                map.put("filter_column", item.getString("field"));
                map.put("filter_compare", "=");
                map.put("filter_value", item.get("value"));
                map.put("filter_right_bracket", ')');
                if (i > 0) {
                    map.put("filter_link", "AND");
                }
                filters.add(map);
            }
            return filters;
        }
    }

    private void closeConnection(ConnectionWrapper cn) {
        // A null connection, as when the lookup threw before assigning it, is skipped.
        if (cn != null) {
            cn.close();
        }
    }

}
