/*
 * Drives the edit form of a data-copy trigger that is linked to an integration scheme through
 * data_copy. When the scheme changes, the form fills in a default name and number, merges the
 * scheme's parameter rows into params_entryentity, syncs contains_dynamic_filter, loads the source
 * object's events into the events combo, and forces event triggering when the source is
 * event-based. Save runs a chain of checks, any of which can cancel it. Text-field clicks and
 * filter-grid double clicks open selector forms, whose results come back through closedCallBack
 * keyed by action id. An enabled trigger must first be disabled through a confirm dialog before it
 * can be modified or saved.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.dc.file.CommonPluginUtil;
import kd.isc.iscb.formplugin.hub.HubTriggerEventChecker;
import kd.isc.iscb.formplugin.util.ArtificialF7Util;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.EntryFilterUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.SetFilterUtil;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ischub.triggerInfo.TriggerUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/**
 * Registers itself as the cell click listener of the filter_entries grid; only double clicks do
 * anything.
 */
public class DataCopyTriggerFormPlugin extends AbstractFormPlugin implements CellClickListener {

    private static final String TRIGGER_TYPE = "trigger_type";
    private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    private static final String SOURCE_SCHEMA_ID = "source_schema_id";
    private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
    private static final String NEXT_TASKS = "next_tasks";
    private static final String NUMBER = "number";
    private static final String TIMESTAMP_FIELD = "timestamp_field";
    private static final String DATA_COPY = "data_copy";
    private static final String PARAMS_VALUE = "params_value";
    private static final String PARAMS_ENTRYENTITY = "params_entryentity";
    private static final String DATA_COPY_PARAM_ENTRIES = "param_entries";
    private static final String FILTER_ENTRIES = "filter_entries";
    private static final String FILTER_COLUMN = "filter_column";
    private static final String FILTER_LABEL = "filter_label";
    private static final String DATA_COPY_ID = "data_copy_id";
    private static final String ISC_DATA_COPY = "isc_data_copy";
    private static final String IS_CUSTOM = "iscustom";
    private static final String PARAMS_NAME = "params_name";
    private static final String PARAMS_LABEL = "params_label";
    private static final String PARAMS_DATA_TYPE = "params_data_type";
    private static final String PARAMS_REMARK = "params_remark";
    private static final String GET_TIMESTAMP = "get_timestamp";
    private static final String INTERVAL = "interval";
    private static final String EXE_JOB_USER = "exe_job_user";
    private static final String BOS_USER = "bos_user";
    private static final String USER_SELECT = "user_select";
    private static final String SCHEDULE = "schedule";
    /**
     * Flag that is kept true while inherited parameter rows exist; see checkParamsEntries and
     * showParamsEntryentity.
     */
    private static final String CONTAINS_DYNAMIC_FILTER = "contains_dynamic_filter";
    public static final String EVENT = "event";
    public static final String DIGEST = "digest";
    /**
     * Source columns that initSummaryTemplate looks for, in the order billno, number, bollino, and
     * the digest pattern chosen for each; PATTERN_ID is the fallback when none match.
     */
    private static final String FIELD_BILLNO = "billno";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_BOLLINO = "bollino";
    private static final String PATTERN_BILLNO = "#{src.billno}";
    private static final String PATTERN_NUMBER = "#{src.number}";
    private static final String PATTERN_BOLLINO = "#{src.bollino}";
    private static final String PATTERN_ID = "#{src.id}";

    /**
     * Loads the event combo items first. In edit status it rebuilds the parameter rows from the
     * linked scheme, keeping the values already entered and any custom rows. It then refreshes the
     * filter variable combo, copies a data_copy_id passed by the opener into data_copy, and syncs
     * contains_dynamic_filter with the row count.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadEvents();
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();

        // Only a bill opened in edit status has its parameter table resynchronised with the
        // current scheme here.
        if (billShowParameter.getBillStatus() == BillOperationStatus.EDIT) {
            Object dcId = getModel().getValue(DATA_COPY_ID);
            // A null or zero id means no scheme is linked, so there is nothing to resynchronise.
            if (dcId != null && D.i(dcId) != 0) {
                DynamicObject schema = BusinessDataServiceHelper.loadSingle(dcId, ISC_DATA_COPY);

                DynamicObjectCollection schemaEntries = schema.getDynamicObjectCollection(DATA_COPY_PARAM_ENTRIES);
                DynamicObjectCollection paramEntries = getModel().getEntryEntity(PARAMS_ENTRYENTITY);
                // Captures the values of rows whose names still exist in the scheme, keyed by
                // name, so they survive the clear in resetParams.
                Map<String, Object> lastValue = getLastValue(schemaEntries, paramEntries);
                List<Map<String, Object>> paramsData = new ArrayList<>();
                for (DynamicObject paramEntry : paramEntries) {
                    // Custom rows whose names the scheme no longer has are copied out, because
                    // resetParams clears the collection. A custom row whose name is also in the
                    // scheme is not copied; it comes back as a scheme row that keeps its value
                    // through lastValue.
                    if (Boolean.TRUE.equals(paramEntry.get(IS_CUSTOM)) && !isExists(schemaEntries, paramEntry)) {
                        Map<String, Object> map = new HashMap<>(1);
                        map.put(PARAMS_NAME, paramEntry.getString(PARAMS_NAME));
                        map.put(PARAMS_LABEL, paramEntry.getString(PARAMS_LABEL));
                        map.put(PARAMS_DATA_TYPE, paramEntry.getString(PARAMS_DATA_TYPE));
                        map.put(PARAMS_REMARK, paramEntry.getString(PARAMS_REMARK));
                        map.put(PARAMS_VALUE, paramEntry.getString(PARAMS_VALUE));
                        map.put(IS_CUSTOM, Boolean.TRUE);
                        paramsData.add(map);
                    }
                }
                resetParams(paramsData, paramEntries, schemaEntries, lastValue);

            }
        }

        // Runs in every status, so the filter variable combo always lists the current parameter
        // names.
        initFilterColumn(getModel().getEntryEntity(PARAMS_ENTRYENTITY));
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object dataCopyId = params.get(DATA_COPY_ID);
        // The scheme id passed in the custom parameters, when present, is set into data_copy after
        // the parameter handling above.
        if (dataCopyId != null) {
            getModel().setValue(DATA_COPY, dataCopyId);
        }

        showParamsEntryentity();

    }

    /**
     * Sets contains_dynamic_filter to true when params_entryentity has at least one row and to
     * false when it is empty.
     */
    private void showParamsEntryentity() {
        DynamicObjectCollection params_entryentity = getModel().getEntryEntity(PARAMS_ENTRYENTITY);
        boolean hasParamsEntries = params_entryentity.size() > 0;
        getModel().setValue(CONTAINS_DYNAMIC_FILTER, hasParamsEntries);

    }

    /**
     * For auto triggers, builds a cron from the interval only when no schedule exists yet. A saved
     * or hand-edited schedule is therefore kept when the trigger type is switched back to auto.
     */
    private void initCron() {
        if (getModel().getValue(TRIGGER_TYPE).toString().equals("auto")) {
            String interval = D.s(getModel().getValue(INTERVAL));
            String schedule = D.s(getModel().getValue(SCHEDULE));
            if (interval != null && schedule == null) {
                resetCronVal(interval);
            }
        }
    }

    /**
     * Linear search by params_name. The loop keeps scanning after a hit, and the param entry's
     * name is the receiver of equals.
     */
    private boolean isExists(DynamicObjectCollection schemaEntries, DynamicObject paramEntry) {
        boolean isExist = false;
        for (DynamicObject schemaEntry : schemaEntries) {
            if (paramEntry.get(PARAMS_NAME).equals(schemaEntry.get(PARAMS_NAME))) {
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * For every pair of rows with the same name, stores the param entry's value string under that
     * name. For example, grid rows a=1 and x=2 against scheme rows a and b give {a: "1"}. If a
     * name appears twice in the grid, the later row wins.
     */
    private Map<String, Object> getLastValue(DynamicObjectCollection schemaEntries, DynamicObjectCollection paramEntries) {
        Map<String, Object> map = new HashMap<>();
        for (DynamicObject paramEntry : paramEntries) {
            for (DynamicObject schemaEntry : schemaEntries) {
                if (paramEntry.get(PARAMS_NAME).equals(schemaEntry.get(PARAMS_NAME))) {
                    map.put(D.s(paramEntry.get(PARAMS_NAME)), paramEntry.getString(PARAMS_VALUE));
                }
            }
        }
        return map;
    }

    /**
     * Rebuilds the whole collection. It first adds one non-custom row per scheme parameter in
     * scheme order, with its last value or an empty string. It then adds the preserved custom rows
     * in their previous order and redraws the grid.
     */
    private void resetParams(List<Map<String, Object>> paramsData, DynamicObjectCollection paramEntries, DynamicObjectCollection schemaEntries, Map<String, Object> lastValue) {
        getModel().getDataEntity(true);

        // The rows are rebuilt in place, which is why the custom rows and old values were copied
        // out beforehand.
        paramEntries.clear();

        for (DynamicObject schemaParam : schemaEntries) {
            DynamicObject rowObj = paramEntries.addNew();
            rowObj.set(PARAMS_NAME, schemaParam.getString(PARAMS_NAME));
            rowObj.set(PARAMS_LABEL, schemaParam.getString(PARAMS_LABEL));
            rowObj.set(PARAMS_DATA_TYPE, schemaParam.getString(PARAMS_DATA_TYPE));
            rowObj.set(PARAMS_REMARK, schemaParam.getString(PARAMS_REMARK));
            Object value = lastValue.get(schemaParam.getString(PARAMS_NAME));
            // A parameter that is new to the scheme has no last value and starts with an empty
            // string rather than null.
            rowObj.set(PARAMS_VALUE, value == null ? "" : value);
            rowObj.set(IS_CUSTOM, Boolean.FALSE);
        }

        if (!paramsData.isEmpty()) {
            for (Map<String, Object> paramData : paramsData) {
                DynamicObject item = paramEntries.addNew();
                item.set(PARAMS_NAME, paramData.get(PARAMS_NAME));
                item.set(PARAMS_LABEL, paramData.get(PARAMS_LABEL));
                item.set(PARAMS_DATA_TYPE, paramData.get(PARAMS_DATA_TYPE));
                item.set(PARAMS_REMARK, paramData.get(PARAMS_REMARK));
                item.set(PARAMS_VALUE, paramData.get(PARAMS_VALUE));
                item.set(IS_CUSTOM, paramData.get(IS_CUSTOM));
            }
        }
        getView().updateView(PARAMS_ENTRYENTITY);

    }

    /**
     * Hooks double clicks on filter_entries and clicks on the timestamp, job user, schedule and
     * digest text fields; click() dispatches the latter by field key.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid filterEntries = getView().getControl(FILTER_ENTRIES);
        filterEntries.addCellClickListener(this);
        this.addClickListeners(TIMESTAMP_FIELD, EXE_JOB_USER, SCHEDULE, DIGEST);
    }

    /**
     * Dispatches on the changed field name. For next_task and interval, only the first entry of
     * the change set is read.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A new scheme regenerates the name and number, merges its parameters, and resyncs the
        // flag and events. setDefaultTriggerType runs last so that the event-only rule applies to
        // the new scheme.
        if (name.equals(DATA_COPY)) {
            generateDefaultTrigger();
            loadParams();
            showParamsEntryentity();
            loadEvents();
            setDefaultTriggerType();
        } else if (name.equals(TRIGGER_TYPE)) {
            loadEvents();
            initCron();
            initSummaryTemplate();
        } else if (name.equals(PARAMS_NAME)) {
            initFilterColumn(getModel().getEntryEntity(PARAMS_ENTRYENTITY));
        } else if (name.equals("next_task")) {
            Object newNumber = getModel().getValue(NUMBER);
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                Object number = ((DynamicObject) newValue).get(NUMBER);
                // Both numbers are compared through String.valueOf, so a null number does not
                // throw.
                if (String.valueOf(newNumber).equals(String.valueOf(number))) {
                    getView().showMessage(ResManager.loadKDString("不能选择跟当前方案相同的后置方案。", "DataCopyTriggerFormPlugin_0", "isc-iscb-platform-formplugin"));
                    DynamicObject model = getModel().getDataEntity(true);
                    DynamicObjectCollection collection = model.getDynamicObjectCollection(NEXT_TASKS);
                    int rowIndex = e.getChangeSet()[0].getRowIndex();
                    collection.remove(rowIndex);
                    getView().updateView(NEXT_TASKS);
                }
            }

        } else if (INTERVAL.equals(name)) {
            String interval = D.s(e.getChangeSet()[0].getNewValue());
            resetCronVal(interval);
        } else if (TIMESTAMP_FIELD.equals(name)) {
            // Choosing a timestamp field puts the view into edit status and redraws that field.
            getView().setStatus(OperationStatus.EDIT);
            getView().updateView(TIMESTAMP_FIELD);
        } else if (CONTAINS_DYNAMIC_FILTER.equals(name)) {
            checkParamsEntries();
        }
    }

    /**
     * If the flag was switched off but a row has iscustom FALSE, meaning it was inherited from the
     * scheme, the flag is set back to true with a tip. The loop stops at the first such row. Rows
     * whose iscustom is null do not count, because Boolean.FALSE.equals(null) is false.
     */
    private void checkParamsEntries() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(PARAMS_ENTRYENTITY);
        if (!D.x(getModel().getValue(CONTAINS_DYNAMIC_FILTER))) {
            for (DynamicObject o : entryEntity) {
                if (Boolean.FALSE.equals(o.get(IS_CUSTOM))) {
                    getModel().setValue(CONTAINS_DYNAMIC_FILTER, Boolean.TRUE);
                    getView().showTipNotification(ResManager.loadKDString("从集成方案继承了过滤条件参数项，不能关闭。", "DataCopyTriggerFormPlugin_20", "isc-iscb-platform-formplugin"));
                    break;
                }
            }
        }
    }

    /**
     * When TriggerUtil classes the source schema as an event source, trigger_type is forced to
     * event and the field is locked. Any other source, or no scheme at all, unlocks the field.
     */
    private void setDefaultTriggerType() {
        DynamicObject srcSchema = getSrcSchema();
        if (srcSchema != null && TriggerUtil.isEventSrcType(srcSchema)) {
            // The tip appears only when the type actually had to be changed.
            if (!EVENT.equals(D.s(getModel().getValue(TRIGGER_TYPE)))) {
                getModel().setValue(TRIGGER_TYPE, EVENT);
                getView().showTipNotification(ResManager.loadKDString("该方案启动类型仅支持事件触发。", "DataCopyTriggerFormPlugin_1", "isc-iscb-platform-formplugin"), 5000);
            }
            getView().setEnable(Boolean.FALSE, TRIGGER_TYPE);
        } else {
            getView().setEnable(Boolean.TRUE, TRIGGER_TYPE);
        }
    }

    /**
     * Resolves the linked scheme's source metadata schema through the DataCopySchema and
     * MetaDataSchema caches. Returns null when the scheme id is not positive.
     */
    private DynamicObject getSrcSchema() {
        long schemaId = D.l(getModel().getValue(DATA_COPY_ID));
        if (schemaId > 0) {
            DynamicObject schema = DataCopySchema.get(schemaId);
            return MetaDataSchema.get(schema.getLong(SOURCE_SCHEMA_ID));
        }
        return null;
    }

    /**
     * A null interval clears the schedule. Interval "0" leaves the schedule untouched, because it
     * is a custom cron that checkCronWhenAutoType validates on save. Any other interval builds a
     * cron from the interval and the span given by getTimeSpan.
     */
    private void resetCronVal(String interval) {
        if (interval == null) {
            getModel().setValue("schedule", null);
        } else if (!"0".equals(interval)) {
            TimeSpan timeSpan = getTimeSpan();
            getModel().setValue("schedule", DataCopyTaskUtil.buildCron(interval, timeSpan));
        }
    }

    /**
     * Starts from validated_time, or from 24 hours (86400000 ms) before now when validated_time is
     * unset.
     */
    private TimeSpan getTimeSpan() {
        Date start = (Date) getModel().getValue("validated_time");
        if (start == null) {
            start = new Timestamp(System.currentTimeMillis() - 86400000L);
        }
        return DataCopyTaskUtil.getTimeSpan(start.getTime());
    }

    /**
     * Copies the scheme's name, number and category into the form. If triggers for this scheme
     * already exist, both name and number get a suffix of count+1; with two existing triggers,
     * name X becomes X_3. The count includes any saved trigger already pointing at this scheme.
     */
    private void generateDefaultTrigger() {
        Object schemaId = getModel().getValue("data_copy_id");
        if (schemaId != null && Long.parseLong(schemaId.toString()) != 0L) {
            DynamicObject schema = DataCopySchema.get(D.l(schemaId));
            String name = schema.getString("name");
            String number = schema.getString("number");
            String categoryName = schema.getString("schema_category.name");
            DynamicObjectCollection triggers = QueryServiceHelper.query(ISC_DATA_COPY_TRIGGER, "id", new QFilter[]{new QFilter(DATA_COPY, "=", schemaId)});
            // A null query result counts as zero, so no suffix is added.
            int count = (triggers != null) ? triggers.size() : 0;
            if (count > 0) {
                name = name + "_" + (count + 1);
                number = number + "_" + (count + 1);
            }
            getModel().setValue("name", name);
            getModel().setValue("number", number);
            getModel().setValue("schema_category", categoryName);

        }
    }

    /**
     * Acts only for event triggers with a scheme set. It loads the scheme, then its source
     * metadata schema, and passes that schema's event_entryentity rows to the events combo.
     */
    private void loadEvents() {
        if (getModel().getValue(TRIGGER_TYPE).toString().equals("event")) {
            // The value is cast straight to Long; zero means no scheme is linked.
            long dataCopy = (Long) getModel().getValue(DATA_COPY_ID);
            if (dataCopy == 0) {
                return;
            }
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(dataCopy, ISC_DATA_COPY);
            long tarId = trigger.getLong(SOURCE_SCHEMA_ID);
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema");
            DynamicObjectCollection events = meta.getDynamicObjectCollection("event_entryentity");
            addEventComboItems(events);
        }
    }

    /**
     * Fills a default digest template only for event triggers with an empty digest and a linked
     * scheme. The scheme's mapping source columns decide the pattern in the order billno, number,
     * bollino, with id as the fallback. For example, mappings on number and id give #{src.number}.
     */
    private void initSummaryTemplate() {
        if (!EVENT.equals(D.s(getModel().getValue(TRIGGER_TYPE)))) {
            return;
        }
        // An existing digest is never overwritten.
        if (D.s(getModel().getValue(DIGEST)) != null) {
            return;
        }
        long dataCopy = (Long) getModel().getValue(DATA_COPY_ID);
        if (dataCopy == 0) {
            return;
        }
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(dataCopy, ISC_DATA_COPY);
        DynamicObjectCollection mappingEntries = trigger.getDynamicObjectCollection("mapping_entries");
        Set<String> fields = new HashSet<>();
        // Null source columns are skipped, so only named mappings take part in choosing the
        // pattern.
        for (DynamicObject entry : mappingEntries) {
            String col = entry.getString("mapping_src_column");
            if (col != null) {
                fields.add(col);
            }
        }
        String digestPattern;
        if (fields.contains(FIELD_BILLNO)) {
            digestPattern = PATTERN_BILLNO;
        } else if (fields.contains(FIELD_NUMBER)) {
            digestPattern = PATTERN_NUMBER;
        } else if (fields.contains(FIELD_BOLLINO)) {
            digestPattern = PATTERN_BOLLINO;
        } else {
            digestPattern = PATTERN_ID;
        }

        getModel().setValue(DIGEST, digestPattern);
    }

    /**
     * An empty or missing event list leaves the combo's current items as they are.
     */
    private void addEventComboItems(DynamicObjectCollection events) {
        if (CollectionUtils.isEmpty(events)) {
            return;
        }

        ComboEdit combo = getView().getControl("events");
        List<ComboItem> items = new ArrayList<>(events.size());
        for (DynamicObject e : events) {
            ComboItem item = new ComboItem();
            // The caption joins the label and number as label(number), for example label L and
            // number e1 give "L(e1)"; the stored value is the number alone.
            item.setCaption(new LocaleString(e.getString("event_label") + '(' + e.getString("event_number") + ')'));
            item.setValue(e.getString("event_number"));
            items.add(item);
        }
        combo.setComboItems(items);
    }

    /**
     * Merges the current scheme's parameters into the grid and redraws it; does nothing without a
     * scheme.
     */
    private void loadParams() {
        Object schemaId = getModel().getValue(DATA_COPY_ID);
        if (schemaId != null && Long.parseLong(schemaId.toString()) != 0L) {
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, ISC_DATA_COPY);
            initParams(schema);
            getView().updateView(PARAMS_ENTRYENTITY);
        }
    }

    /**
     * Unlike resetParams, this keeps existing rows and their values. Scheme parameters missing
     * from the grid are appended as non-custom rows. Non-custom rows whose names the scheme no
     * longer has become custom, so they can be deleted and no longer hold contains_dynamic_filter
     * on. The filter variable combo is rebuilt at the end.
     */
    private void initParams(DynamicObject schema) {
        getModel().getDataEntity(true);

        DynamicObjectCollection schemaParams = (DynamicObjectCollection) schema.get(DATA_COPY_PARAM_ENTRIES);
        DynamicObjectCollection paramEntries = getModel().getEntryEntity(PARAMS_ENTRYENTITY);
        // Names already in the grid, used to avoid adding a scheme parameter twice.
        Set<String> paramCols = arrayToSet(paramEntries);

        for (DynamicObject schemaParam : schemaParams) {
            if (!paramCols.contains(schemaParam.getString(PARAMS_NAME))) {
                DynamicObject rowObj = paramEntries.addNew();
                rowObj.set(PARAMS_NAME, schemaParam.getString(PARAMS_NAME));
                rowObj.set(PARAMS_LABEL, schemaParam.getString(PARAMS_LABEL));
                rowObj.set(PARAMS_DATA_TYPE, schemaParam.getString(PARAMS_DATA_TYPE));
                rowObj.set(PARAMS_REMARK, schemaParam.getString(PARAMS_REMARK));
                rowObj.set(IS_CUSTOM, Boolean.FALSE);
            }
        }
        Set<String> schemaCols = arrayToSet(schemaParams);
        for (DynamicObject paramEntry : paramEntries) {
            if (!paramEntry.getBoolean(IS_CUSTOM) && !schemaCols.contains(paramEntry.getString(PARAMS_NAME))) {
                paramEntry.set(IS_CUSTOM, Boolean.TRUE);
            }
        }
        initFilterColumn(paramEntries);
    }

    /**
     * Collects the params_name values into a set, so duplicate names collapse into one entry.
     */
    private Set<String> arrayToSet(DynamicObjectCollection collection) {
        Set<String> paramCols = new HashSet<>();
        for (DynamicObject dynamicObject : collection) {
            paramCols.add(dynamicObject.getString(PARAMS_NAME));
        }
        return paramCols;
    }

    /**
     * Offers each non-empty parameter name as both the caption and the value of the
     * filter_value_var combo, replacing its items. Rows with blank names are skipped.
     */
    private void initFilterColumn(DynamicObjectCollection paramEntries) {
        List<ComboItem> items = new ArrayList<>();
        Iterator<DynamicObject> iterator = paramEntries.iterator();
        while (iterator.hasNext()) {
            String params_name = iterator.next().getString(PARAMS_NAME);
            if (null != params_name && !StringUtil.isEmpty(params_name)) {
                items.add(new ComboItem(new LocaleString(params_name), params_name));
            }
        }
        ((ComboEdit) getView().getControl("filter_value_var")).setComboItems(items);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        // refreshparams merges the scheme parameters again without dropping the user's own rows,
        // then syncs the flag.
        if (operationKey.equals("refreshparams")) {
            loadParams();
            showParamsEntryentity();
            getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "DataCopyTriggerFormPlugin_2", "isc-iscb-platform-formplugin"));
        } else if ("show_logs".equals(operationKey)) {
            FormOpener.showList(this, "isc_data_copy_exec_log", "data_copy_trigger", evt);
        } else if ("show_executions".equals(operationKey)) {
            FormOpener.showList(this, ISC_DATA_COPY_EXECUTION, "data_copy_trigger", evt);
        } else if (operationKey.equals("relation_query")) {
            TriggerPluginUtil.showUpstreamTrigger(this, FormOpener.getSelectedId(this, evt));
        } else if (operationKey.equals("show_next_scheduled_time")) {
            long triggerId = D.l(FormOpener.getSelectedId(this, evt));
            if (triggerId > 0) {
                DynamicObject trigger = DataCopyTrigger.get(triggerId);
                if (!trigger.getBoolean(ENABLE)) {
                    getView().showTipNotification(ResManager.loadKDString("已禁用的启动方案不支持查看下次执行计划。", "DataCopyTriggerFormPlugin_21", "isc-iscb-platform-formplugin"));
                    return;
                }
                List<JobInfo> jobInfos = JobEngine.getCreatedJobsWithOwnerId(triggerId);
                if (jobInfos.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("当前方案【已到达过期时间，无下次执行计划】或【环境未使用集成云调度引擎，不支持查看】。", "DataCopyTriggerFormPlugin_3", "isc-iscb-platform-formplugin"));
                } else {
                    FormOpener.showTabView(this, "isc_job_inst", jobInfos.get(0).getId());
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先保存方案后再启用查看下次执行计划。", "DataCopyTriggerFormPlugin_22", "isc-iscb-platform-formplugin"));
            }
        } else if (operationKey.equals("show_scheduled_time")) {
            Map<String, Object> params = new HashMap<>();
            params.put("cron_expr", D.s(getModel().getValue("schedule")));
            params.put("end_time", D.t(getModel().getValue("expired_time")));
            params.put("start_time", D.t(getModel().getValue("validated_time")));
            FormOpener.showStatusForm(this, "isc_cron_expression", "", params, OperationStatus.VIEW, ShowType.Modal);
        } else if ("deleteentry".equals(operationKey)) {
            DynamicObjectCollection params_entryentity = getModel().getEntryEntity(PARAMS_ENTRYENTITY);
            if (params_entryentity.size() == 0) {
                getModel().setValue(CONTAINS_DYNAMIC_FILTER, false);
            }
        }
    }

    /**
     * Validates save, parameter row delete, modify, enable and disable; a failed check cancels
     * through evt.setCancel.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey)) {
            // A filter entry error stops here, before any other check runs.
            if (CommonPluginUtil.checkFilterEntries(this.getView(), this.getModel())) {
                evt.setCancel(true);
                return;
            }
            // Duplicate parameter names cancel the save without returning, so the remaining checks
            // still run and may show more messages.
            if (CustomFunctionUtil.isEntryDuplicate(PARAMS_ENTRYENTITY, PARAMS_NAME, getModel(), getView())) {
                evt.setCancel(true);
            }
            // Failures thrown by these checks, such as a missing interval or an invalid cron, are
            // shown as an error and cancel the save; the other checks cancel on their own.
            try {
                checkCronWhenAutoType();
                checkEnable(evt);
                checkTimeIsValid(evt);
                checkContainsDelete(evt);
                checkActionWhenEventType(evt);
            } catch (Exception e) {
                FormOpener.showErrorMessage(this.getView(), e);
                evt.setCancel(true);
            }
            // These steps run even if the save was already cancelled above. Event and message
            // triggers lose their successor rows, the batch size is checked, and a default digest
            // is filled.
            clearNextTaskEntriesIfTypeIsEventOrMSG();

            checkBatchSize(evt);
            initSummaryTemplate();
        } else if ("deleteentry".equals(operationKey)) {

            // The current row of params_entryentity cannot be deleted when it was inherited, that
            // is when iscustom is FALSE.
            int currentRow = getModel().getEntryCurrentRowIndex(PARAMS_ENTRYENTITY);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(PARAMS_ENTRYENTITY);
            DynamicObject dynamicObject = entryEntity.get(currentRow);
            if (Boolean.FALSE.equals(dynamicObject.get(IS_CUSTOM))) {
                getView().showTipNotification(ResManager.loadKDString("从集成方案继承的参数项不能删除。", "DataCopyTriggerFormPlugin_4", "isc-iscb-platform-formplugin"));
                evt.setCancel(true);
            }
        } else if (!"enable".equals(operationKey) && !"disable".equals(operationKey)) {
            if ("modify".equals(operationKey)) {
                checkEnable(evt);
            }
        } else {
            // For enable or disable, an unsaved trigger (id 0) is left to the operation itself.
            // Otherwise the stored record is submitted or cancelled through
            // DataCopyTriggerListPlugin, and a failure cancels the operation.
            Object id = getModel().getValue("id");
            if (D.l(id) == 0) {
                return;
            }
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
            if (trigger == null) {
                getView().showTipNotification(ResManager.loadKDString("未找到本启动方案.", "DataCopyTriggerFormPlugin_5", "isc-iscb-platform-formplugin"), 1000);
                return;
            }
            boolean success = updateTriggerStatus(trigger, operationKey);
            if (!success) {
                evt.setCancel(true);
            }
            // Enabling a message trigger also hands its subscriber queue to TriggerPluginUtil.
            // This uses the type stored on the loaded record, not the form value.
            if ("message".equals(trigger.getString("trigger_type")) && "enable".equals(operationKey)) {
                TriggerPluginUtil.enableSubscriberQueue(this, new DynamicObject[]{trigger});
            }
        }

    }

    /**
     * A batch_size of 3000 passes, while 3001 shows the error and cancels the save.
     */
    private void checkBatchSize(BeforeDoOperationEventArgs evt) {
        long batch_size = D.l(getModel().getValue("batch_size"));
        if (batch_size > 3000) {
            getView().showErrorNotification(ResManager.loadKDString("为避免影响系统性能，目标单批量大小不允许超过3000，建议1000左右性能较高，请酌情修改。", "DataCopyTriggerFormPlugin_19", "isc-iscb-platform-formplugin"));
            evt.setCancel(true);
        }
    }

    /**
     * Successor tasks are emptied for event and message triggers before saving; other types keep
     * them.
     */
    private void clearNextTaskEntriesIfTypeIsEventOrMSG() {
        String triggerType = D.s(getModel().getValue(TRIGGER_TYPE));
        if (EVENT.equals(triggerType) || "message".equals(triggerType)) {
            DynamicObject model = getModel().getDataEntity(true);
            DynamicObjectCollection nextTaskEntries = model.getDynamicObjectCollection(NEXT_TASKS);
            if (!nextTaskEntries.isEmpty()) {
                nextTaskEntries.clear();
            }
        }
    }

    /**
     * For event triggers whose source schema resolves, HubTriggerEventChecker checks the selected
     * events against that schema id and may cancel the save.
     */
    private void checkActionWhenEventType(BeforeDoOperationEventArgs evt) {
        if (EVENT.equals(getModel().getValue(TRIGGER_TYPE))) {
            DynamicObject srcSchema = getSrcSchema();
            if (srcSchema != null) {
                HubTriggerEventChecker.checkActions(this.getView(), evt, srcSchema.getLong("id"), getModel().getValue("events"));
            }
        }
    }

    /**
     * Auto triggers need an interval. Interval "0" means a custom cron, which must pass
     * DataCopyTaskUtil.checkCron. Errors are thrown and caught in beforeDoOperation.
     */
    private void checkCronWhenAutoType() {
        if ("auto".equals(getModel().getValue(TRIGGER_TYPE))) {
            String interval = D.s(getModel().getValue(INTERVAL));
            if (interval == null) {
                throw new IscBizException(ResManager.loadKDString("定时启动类型的启动方案，执行频率不允许为空。", "DataCopyTriggerFormPlugin_6", "isc-iscb-platform-formplugin"));
            }
            if ("0".equals(interval)) {
                DataCopyTaskUtil.checkCron(D.s(getModel().getValue(SCHEDULE)));
            }
        }
    }

    /**
     * Returns false after showing the error when submit or cancel throws. Any other key does
     * nothing and returns true.
     */
    private boolean updateTriggerStatus(DynamicObject trigger, String operationKey) {
        try {
            if ("enable".equals(operationKey)) {
                DataCopyTriggerListPlugin.submit(new DynamicObject[]{trigger});
            } else if ("disable".equals(operationKey)) {
                DataCopyTriggerListPlugin.cancel(new DynamicObject[]{trigger});
            }
            return true;
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
            return false;
        }
    }

    /**
     * Cancels only when both times are set and validated_time is strictly after expired_time;
     * equal times pass.
     */
    private void checkTimeIsValid(BeforeDoOperationEventArgs evt) {
        Timestamp validated_time = D.t(getModel().getValue("validated_time"));
        Timestamp expired_time = D.t(getModel().getValue("expired_time"));
        if (validated_time != null && expired_time != null && validated_time.after(expired_time)) {
            getView().showMessage(ResManager.loadKDString("启用时间必须在过期时间之后，请修改该内容。", "DataCopyTriggerFormPlugin_7", "isc-iscb-platform-formplugin"));
            evt.setCancel(true);
        }
    }

    /**
     * Splits the events value on commas and ignores empty parts; a delete event must then be the
     * only one. For example, "delete,save" cancels, while "Delete," passes because the empty part
     * is ignored.
     */
    private void checkContainsDelete(BeforeDoOperationEventArgs evt) {
        String s = D.s(getModel().getValue("events"));
        if (s != null) {
            String[] events = s.split(",");
            List<String> notNullEvents = new ArrayList<>();
            boolean hasDelete = false;
            for (String event : events) {
                if (!StringUtil.isEmpty(event)) {
                    notNullEvents.add(event);
                    if (event.equals("delete") || event.equals("Delete")) {
                        hasDelete = true;
                    }
                }
            }
            if (hasDelete && notNullEvents.size() > 1) {
                getView().showMessage(ResManager.loadKDString("触发事件选择了删除事件，不能再选择其他事件。", "DataCopyTriggerFormPlugin_8", "isc-iscb-platform-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * A saved trigger whose stored enable value is 1 cannot be saved or modified. The operation is
     * cancelled, and a Yes/No confirm with callback id disable_trigger offers to disable it first.
     * The wording depends on whether the form is in view status.
     */
    private void checkEnable(BeforeDoOperationEventArgs evt) {
        Object schemaId = getModel().getValue("id");
        if (schemaId != null && Long.parseLong(schemaId.toString()) != 0L) {
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_data_copy_trigger", "enable");
            if (schema.getInt("enable") == 1) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_trigger", this);
                String tips = OperationStatus.VIEW == getView().getFormShowParameter().getStatus() ? ResManager.loadKDString("启动方案禁用后才能修改，是否禁用？", "DataCopyTriggerFormPlugin_9", "isc-iscb-platform-formplugin") : ResManager.loadKDString("启动方案禁用后才能保存，是否禁用？", "DataCopyTriggerFormPlugin_10", "isc-iscb-platform-formplugin");
                getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
            }

        }
    }

    /**
     * Only a Yes answer is acted on; any other result returns immediately.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callback = evt.getCallBackId();
        // Disables the trigger through the list plugin, then writes enable "0" and saves the
        // record. In view status the form switches to edit and redraws so modifying can continue.
        // Otherwise the user is asked to save again, because the original save was cancelled.
        if ("disable_trigger".equals(callback)) {
            Object id = getModel().getValue("id");
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
            if (updateTriggerStatus(trigger, "disable")) {

                trigger.set("enable", "0");
                SaveServiceHelper.save(new DynamicObject[]{trigger});

                // True only when a show parameter exists and its status is VIEW.
                if (!(getView().getFormShowParameter() == null || OperationStatus.VIEW != getView().getFormShowParameter().getStatus())) {
                    getView().setStatus(OperationStatus.EDIT);
                    getView().cacheFormShowParameter();
                    getView().updateView();
                    getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DataCopyTriggerFormPlugin_11", "isc-iscb-platform-formplugin"));
                } else {
                    getView().showMessage(ResManager.loadKDString("启动方案已禁用，请再次尝试保存。", "DataCopyTriggerFormPlugin_12", "isc-iscb-platform-formplugin"));
                }
            }
        } else if ("enable_subscriber_queue".equals(callback)) {
            TriggerPluginUtil.confirmEnableQueue(this);
        }
    }

    /**
     * Single clicks need no handling; cellDoubleClick opens the selectors.
     */
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    /**
     * A double click on filter_column, with a scheme linked, opens a field picker for the scheme's
     * source schema and passes the row index so closedCallBack can write the result back. A double
     * click on filter_value_fixed opens the fixed value selector, whose answer comes back as
     * get_iscenv_var.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        Object dataCopyId = getModel().getValue(DATA_COPY_ID);
        if (fieldKey.equals(FILTER_COLUMN) && D.l(dataCopyId) != 0L) {
            Map<String, Object> param = new HashMap<>();
            DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(dataCopyId, ISC_DATA_COPY, "source_schema");
            long srcId = dataCopy.getLong(SOURCE_SCHEMA_ID);
            param.put("id", srcId);
            param.put("$row", cellClickEvent.getRow());
            param.put("notExpandMultiLangNode", true);
            EntryFilterUtil.showFormByConnType(this, srcId, param, FILTER_COLUMN);
        } else if (fieldKey.equals("filter_value_fixed")) {
            Map<String, Object> params = new HashMap<>();
            params.put("$row", cellClickEvent.getRow());
            params.put("isTrigger", Boolean.TRUE);
            FormOpener.showForm(this, "fixed_value_selector", ResManager.loadKDString("选择表达式", "DataCopyTriggerFormPlugin_14", "isc-iscb-platform-formplugin"), params, "get_iscenv_var");
        }
    }

    /**
     * Routes each selector result back into the model by its action id.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        // Writes the chosen column and its name into the filter row given by the returned $row; a
        // result without $row is ignored.
        if (action.equals(FILTER_COLUMN) && data instanceof Map) {
            Map<?, ?> map = (Map) data;
            Object rowValue = map.get("$row");
            if (rowValue != null) {
                int index = Integer.parseInt(rowValue.toString());
                DynamicObject row = getModel().getEntryRowEntity(FILTER_ENTRIES, index);
                row.set(FILTER_COLUMN, EntryFilterUtil.getFilterColumn(map));
                row.set(FILTER_LABEL, map.get("name"));
                getView().updateView(FILTER_ENTRIES);
            }
        } else if (action.equals(GET_TIMESTAMP) && data instanceof Map) {
            Map<?, ?> map = (Map) data;
            // Stores the chosen property's number in timestamp_field and redraws the whole view.
            getModel().setValue(TIMESTAMP_FIELD, map.get("number"));
            getView().updateView();
        } else if (action.equals(USER_SELECT)) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) evt.getReturnData();
            ArtificialF7Util.setValue(this.getView(), lsrc, EXE_JOB_USER);
        } else if ("get_iscenv_var".equals(action)) {
            SetFilterUtil.setIscVariable(evt, this.getView());
        } else if ("schedule".equals(action)) {
            // A null result means the cron dialog was closed without a value, so the schedule
            // stays as it was.
            if (data == null) {
                return;
            }
            getModel().setValue("schedule", ((Map) data).get("cron_expr"));
        } else if ("get_digest".equals(action)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) returnData;
                // The digest designer returns the template under assert_condition.
                String value = D.s(map.get("assert_condition"));
                this.getView()
                        .getModel()
                        .setValue(DIGEST, value);
            }
        }

    }

    /**
     * Handles only TextEdit sources. The timestamp picker needs a linked scheme that has a source
     * object; otherwise a tip is shown and nothing opens.
     */
    public void click(EventObject evt) {
        Object src = evt.getSource();
        if (!(src instanceof TextEdit)) {
            return;
        }
        TextEdit edit = (TextEdit) src;

        if (TIMESTAMP_FIELD.equals(edit.getKey())) {
            if (D.l(getModel().getValue(DATA_COPY_ID)) == 0L) {
                getView().showTipNotification(ResManager.loadKDString("请先选择集成方案。", "DataCopyTriggerFormPlugin_15", "isc-iscb-platform-formplugin"));
                return;
            }
            DynamicObject dcObj = BusinessDataServiceHelper.loadSingle(getModel().getValue(DATA_COPY_ID), ISC_DATA_COPY, "source_schema");
            long srcId = dcObj.getLong(SOURCE_SCHEMA_ID);
            if (srcId == 0L) {
                getView().showTipNotification(ResManager.loadKDString("集成方案中不含源对象。", "DataCopyTriggerFormPlugin_16", "isc-iscb-platform-formplugin"));
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("id", srcId);
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择时间戳属性", "DataCopyTriggerFormPlugin_17", "isc-iscb-platform-formplugin"), params, GET_TIMESTAMP);
        } else if (EXE_JOB_USER.equals(edit.getKey())) {
            this.showPersonForm();
        } else if (SCHEDULE.equals(edit.getKey())) {
            // Opens the cron editor with the current schedule and validity window; the result
            // comes back under the schedule action.
            Map<String, Object> params = new HashMap<>(1);
            params.put("cron_expr", D.s(getModel().getValue(SCHEDULE)));
            params.put("end_time", D.t(getModel().getValue("expired_time")));
            params.put("start_time", D.t(getModel().getValue("validated_time")));
            FormOpener.showForm(this, "isc_cron_expression", "", params, SCHEDULE);
        } else if (DIGEST.equals(edit.getKey())) {
            chooseDigest();
        }
    }

    /**
     * Opens the condition designer in template mode for the linked scheme, seeded with the current
     * digest. The result returns as get_digest; nothing opens without a scheme.
     */
    private void chooseDigest() {
        long srcId = (Long) getModel().getValue(DATA_COPY_ID);
        if (srcId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据集成方案。", "DataCopyTriggerFormPlugin_24", "isc-iscb-platform-formplugin"));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("resp_type", "is_from_datacopy");
        param.put("dc_id", srcId);
        param.put("hide_compare", "true");
        param.put("template_mode", "true");
        param.put("condition", getModel().getValue(DIGEST));
        String caption = ResManager.loadKDString("摘要模板", "DataCompFormPlugin_23", "isc-iscb-platform-formplugin");
        FormOpener.showForm(this, "assert_condition_design", caption, param, "get_digest");
    }

    /**
     * Opens the bos_user list with the user found by the number in exe_job_user preselected; the
     * selection comes back as user_select.
     */
    private void showPersonForm() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, false, 0);
        parameter.setCloseCallBack(new CloseCallBack(this, USER_SELECT));
        String user = (String) getModel().getValue(EXE_JOB_USER);
        parameter.setSelectedRow(TimerJobUtil.getUserIdByNumber(user));
        getView().showForm(parameter);
    }
}
