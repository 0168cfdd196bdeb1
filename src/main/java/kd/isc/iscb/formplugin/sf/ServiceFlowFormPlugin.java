/*
 * Drives the service-flow edit form by keeping its variables and resources grids in step with what
 * the user picks, validating the form before save, and routing to the flow editor, variable
 * selector and JSON-import dialogs. When a row's type or reference changes, propertyChanged fills
 * that row's source column, may set a default name or alias, and for metadata schemas adds a
 * matching resource row. All state is the form model and its two entry collections. Validators run
 * in two modes: with a CheckResult they collect errors for the auto-save report to the parent
 * editor, and with null they show a tip and stop at the first failure during save. Dialogs come
 * back through callback ids that confirmCallBack and closedCallBack match on.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Implements Const, which supplies shared names. The string constants below are the model keys
 * this plugin reads and writes; RESOURCES2 and VARIABLES2 name the two entry grids, whose rows are
 * addressed by row index.
 */
public class ServiceFlowFormPlugin extends AbstractFormPlugin implements Const {
    private static final String ENABLE = "enable";
    private static final String RES_SOURCE_TEXT = "res_source_text";
    private static final String RES_ALIAS = "res_alias";
    private static final String RESOURCES2 = "resources";
    private static final String VAR_SOURCE = "var_source";
    private static final String VAR_CATEGORY = "var_category";
    private static final String VAR_NAME = "var_name";
    private static final String VARIABLES2 = "variables";
    private static final String INIT_MODE2 = "init_mode";
    private static final String EVENT = "EVENT";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the digest field are routed to click(), which opens the variable selector
        // instead of plain text editing.
        addClickListeners("proc_digest");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The form is marked changed before any filtering, so even multi-row changes that are
        // skipped below still count as unsaved edits. openFlowEditor relies on this flag to decide
        // whether to ask before leaving.
        getModel().setDataChanged(true);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only single-row changes are handled, because every branch reads changeSet[0]. A batch
        // change to several rows does not fill names, sources or resources.
        if (changeSet.length == 1) {
            switch (name) {
                case "init_mode": {
                    ChangeData changeData = changeSet[0];
                    String startType = D.s(changeData.getNewValue());
                    // The start node is rewritten only when the mode really differs from the old
                    // value, which avoids re-serialising the stored diagram for a no-op change.
                    if (!startType.equals(changeData.getOldValue())) {
                        resetStartNode(startType);
                    }
                    break;
                }
                case "var_type": {
                    int rowIndex = changeSet[0].getRowIndex();
                    DynamicObject variableItem = getModel().getEntryRowEntity(VARIABLES2, rowIndex);
                    // 默认设置变量名为v_
                    if (D.s(variableItem.get(VAR_NAME)) == null) {
                        variableItem.set(VAR_NAME, "v_");
                        getView().updateView(VARIABLES2, rowIndex);
                    }
                    // Passing VAR_SOURCE means resRefChanged stores the group object itself rather
                    // than display text, because only RES_SOURCE_TEXT takes the text path.
                    resRefChanged(changeSet, VARIABLES2, VAR_SOURCE);
                    // For a metadata-schema variable type this also copies the schema name into
                    // var_desc and adds a matching resource row if none exists yet.
                    setDescAndImportResource(changeSet);
                    break;
                }
                case "res_ref": {
                    DynamicObject resourceItem = getModel().getEntryRowEntity(RESOURCES2, changeSet[0].getRowIndex());
                    // An empty alias gets a random "r_" name so the row passes the duplicate and
                    // naming checks without user input. An alias the user already typed is kept.
                    if (D.s(resourceItem.get("res_alias")) == null) {
                        setRandVarName(resourceItem, RES_ALIAS, RESOURCES2);
                    }
                    resRefChanged(changeSet, RESOURCES2, RES_SOURCE_TEXT);
                    break;
                }
                // Changing a category invalidates the source derived from the old reference, so
                // the source column of that row is cleared.
                case "res_category":
                    clearSource(changeSet, RESOURCES2, RES_SOURCE_TEXT);
                    break;
                case "var_category":
                    clearSource(changeSet, VARIABLES2, VAR_SOURCE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts only when the new variable type is an isc_metadata_schema record. It reloads the
     * schema, writes its name into the same row's var_desc, and appends a resources row for it
     * unless isExists finds one. Both grids are refreshed at the end even when nothing changed,
     * including when the type was cleared.
     */
    private void setDescAndImportResource(ChangeData[] changeSet) {
        int rowIndex = changeSet[0].getRowIndex();
        DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
        if (newValue != null) {
            String resRefName = newValue.getDynamicObjectType().getName();
            long resourcesId = D.l(newValue.get("id"));
            if ("isc_metadata_schema".equals(resRefName)) {// ISC_METADATA_SCHEMA
                DynamicObject schema = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_metadata_schema");
                if (schema != null) {
                    String name = D.s(schema.get("name"));
                    getModel().getDataEntity(true).getDynamicObjectCollection(VARIABLES2)
                        .get(rowIndex).set("var_desc", name);
                    DynamicObjectCollection resources =
                        getModel().getDataEntity(true).getDynamicObjectCollection(RESOURCES2);
                    boolean isExists = isExists(resourcesId, resources);
                    if (!isExists) {
                        DynamicObject item = resources.addNew();
                        item.set("res_category", "isc_metadata_schema");
                        item.set("res_ref", schema);
                        String resAliasName = getResAliasName(schema);
                        // Aliases are capped at 50 characters. A 60-character derived alias keeps
                        // its first 50, and a 20-character one is stored as is.
                        item.set(RES_ALIAS, resAliasName.length() > 50 ? resAliasName.substring(0, 50) : resAliasName);
                        // The schema group is shown as the resource's source text. Without a group
                        // the column stays empty.
                        DynamicObject group = schema.getDynamicObject("group");
                        if (group != null) {
                            item.set(RES_SOURCE_TEXT, group.get("name"));
                        }
                    }
                }
            }
        }
        getView().updateView(VARIABLES2);
        getView().updateView(RESOURCES2);
    }

    /**
     * Builds the default alias from the schema number. For a TABLE schema whose number contains
     * '@', the part after the last '@' is dropped. For example, "Orders@erp" gives "r_orders" and
     * "a@b@c" gives "r_a@b". Other types keep any '@'. A null number falls back to a lower-cased
     * random name.
     */
    private String getResAliasName(DynamicObject schema) {
        String number = D.s(schema.get("number"));
        if (number != null) {
            if (MetaType.TABLE.name().equals(schema.get("type")) && number.contains("@")) {
                number = number.substring(0, number.lastIndexOf('@'));
            }
            number = "r_" + number.toLowerCase();
        } else {
            number = getRandVarName().toLowerCase();
        }
        return number;
    }

    /**
     * A row matches only when it has the isc_metadata_schema category and the same referenced id.
     * A row of another category with an equal numeric id does not count, so a schema can still be
     * added next to it.
     */
    private boolean isExists(long resourcesId, DynamicObjectCollection resources) {
        for (DynamicObject resource : resources) {
            Object res_category = resource.get("res_category");
            long res_ref_id = D.l(resource.get("res_ref_id"));
            if (resourcesId == res_ref_id && "isc_metadata_schema".equals(res_category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the whole grid, not just the edited row, so the new alias becomes visible.
     */
    private void setRandVarName(DynamicObject resourceItem, String prop, String entityName) {
        resourceItem.set(prop, getRandVarName());
        getView().updateView(entityName);
    }

    /**
     * Nulls the derived source at the changed row. The guard repeats propertyChanged's single-row
     * rule so the method stays correct if called from elsewhere.
     */
    private void clearSource(ChangeData[] changeSet, String entityName, String property) {
        if (changeSet.length == 1) {
            int rowIndex = changeSet[0].getRowIndex();
            getModel().getEntryEntity(entityName).get(rowIndex).set(property, null);
            getView().updateView(entityName);
        }
    }

    /**
     * Hashes a random UUID and prefixes "r_". If the hash's first character has a code below 'A',
     * it is shifted up by 23 so the name does not begin with a digit. For example, '0' (48)
     * becomes 'G' (71) and '9' (57) becomes 'P' (80). Letters are left unchanged.
     */
    public static String getRandVarName() {
        String name = Hash.mur16(UUID.randomUUID());
        char c = name.charAt(0);
        if (c < 'A') {
            name = (char)(c + 23) + name.substring(1);
        }
        return "r_" + name;
    }

    /**
     * Works out the source data source, and for copy-style references also the target, of the
     * referenced entity, choosing a lookup by its entity type name. It then writes either display
     * text (for RES_SOURCE_TEXT) or the source object into the row. A cleared reference writes ""
     * or null. A type not listed leaves both groups null, so the column is emptied.
     */
    private void resRefChanged(ChangeData[] changeSet, String entityName, String property) {
        DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
        DynamicObject group = null;
        DynamicObject tarGroup = null;
        int rowIndex = changeSet[0].getRowIndex();
        if (newValue != null) {
            String resRefName = newValue.getDynamicObjectType().getName();
            // The id is cast to Long directly here, unlike the D.l conversion used in
            // setDescAndImportResource.
            long resourcesId = (Long)newValue.get("id");
            if ("isc_metadata_schema".equals(resRefName)) {// ISC_METADATA_SCHEMA
                DynamicObject schema =
                    BusinessDataServiceHelper.loadSingle(resourcesId, "isc_metadata_schema");
                group = schema.getDynamicObject("group");
            } else if ("isc_value_conver_rule".equals(resRefName)) {// ISC_VALUE_CONVER_RULE
                DynamicObject meta =
                    BusinessDataServiceHelper.loadSingle(resourcesId, "isc_value_conver_rule");
                group = meta.getDynamicObject("source_data_source");
                tarGroup = meta.getDynamicObject("target_data_source");
            } else if ("isc_data_copy".equals(resRefName)) { // ISC_DATA_COPY
                DynamicObject datacopy = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_data_copy");
                group = datacopy.getDynamicObject("data_source");
                tarGroup = datacopy.getDynamicObject("data_target");
            } else if ("isc_data_copy_trigger".equals(resRefName)) {// ISC_DATA_COPY_TRIGGER
                DynamicObjectType entityType =
                    EntityMetadataCache.getDataEntityType("isc_data_copy_trigger");
                DynamicObject trigger = BusinessDataServiceHelper.loadSingle(resourcesId, entityType);
                // A trigger's own source system id wins when positive. The queryOne result carries
                // only the name field, which is all the text path reads.
                if (trigger.getLong("new_source_system_id") > 0) {
                    QFilter qFilter =
                        new QFilter("id", "=", trigger.getLong("new_source_system_id"));
                    group = QueryServiceHelper.queryOne("isc_data_source", "name",
                        new QFilter[] {qFilter});
                } else {
                    // Without its own source system, the trigger falls back to the data source of
                    // the data copy it points at. The target side below follows the same rule.
                    DynamicObject datacopy = BusinessDataServiceHelper
                        .loadSingle(trigger.getDynamicObject("data_copy").get("id"), "isc_data_copy");
                    group = datacopy.getDynamicObject("data_source");
                }
                if (trigger.getLong("new_target_system_id") > 0) {
                    QFilter qFilter =
                        new QFilter("id", "=", trigger.getLong("new_target_system_id"));
                    tarGroup = QueryServiceHelper.queryOne("isc_data_source", "name",
                        new QFilter[] {qFilter});
                } else {
                    DynamicObject datacopy = BusinessDataServiceHelper
                        .loadSingle(trigger.getDynamicObject("data_copy").get("id"), "isc_data_copy");
                    tarGroup = datacopy.getDynamicObject("data_target");
                }
            } else if ("isc_mq_subscriber".equals(resRefName)) {// ISC_MQ_SUBSCRIBER
                DynamicObject mqsubscriber =
                    BusinessDataServiceHelper.loadSingle(resourcesId, "isc_mq_subscriber");
                group = mqsubscriber.getDynamicObject("data_source");
            } else if ("isc_apic_for_external_api".equals(resRefName)) {// ISC_APIC_FOR_EXTERNAL_API
                DynamicObject externalApi =
                    BusinessDataServiceHelper.loadSingle(resourcesId, "isc_apic_for_external_api");
                group = externalApi.getDynamicObject("group");
            } else if ("isc_mq_publisher".equals(resRefName)) {// ISC_MQ_PUBLISHER
                DynamicObject mqPublisher =
                    BusinessDataServiceHelper.loadSingle(resourcesId, "isc_mq_publisher");
                group = mqPublisher.getDynamicObject("data_source");
            } else if ("isc_data_comp".equals(resRefName)) { // ISC_DATA_COMP
                DynamicObject dataComp =
                    BusinessDataServiceHelper.loadSingle(resourcesId, "isc_data_comp");
                DynamicObject datacopy = BusinessDataServiceHelper
                    .loadSingle(dataComp.getDynamicObject("data_copy").get("id"), "isc_data_copy");
                group = datacopy.getDynamicObject("data_source");
                tarGroup = datacopy.getDynamicObject("data_target");
            } else if ("isc_user_defined_event".equals(resRefName)) {// ISC_USER_DEFINED_EVENT
                // User-defined events are not loaded by id. They always show the data source
                // registered under the "PREISCHUB" key.
                group = DataSource.get("PREISCHUB").getConfig();
            } else if ("isc_apic_webapi".equals(resRefName)) {// ISC_APIC_WEBAPI
                DynamicObject webApi =
                    BusinessDataServiceHelper.loadSingle(resourcesId, "isc_apic_webapi");
                group = webApi.getDynamicObject("group");
            }
        }
        if (RES_SOURCE_TEXT.equals(property)) {
            String groupText = "";
            if (group != null) {
                groupText = group.getString("name");
            }
            if (group != null && tarGroup != null) {
                groupText += "；　" + tarGroup.getString("name");
                // Only the joined two-name text is trimmed to 255 characters. A single name is
                // stored untrimmed.
                if (groupText.length() > 255) {
                    groupText = StringUtil.trim(groupText, 255);
                }
            }
            getModel().getEntryEntity(entityName).get(rowIndex).set(property,
                groupText);
        } else {
            getModel().getEntryEntity(entityName).get(rowIndex).set(property, group);
        }
        getView().updateView(entityName);
    }

    /**
     * Does nothing when the form has no stored diagram yet. Otherwise the parsed diagram is
     * changed and written back as JSON through the model, so the change is saved with the form.
     */
    private void resetStartNode(String startType) {
        String defineJsonTag = D.s(getModel().getValue("define_json_tag"));
        if (defineJsonTag != null) {
            Map graph = modifyDataTag(startType, defineJsonTag);
            getModel().setValue("define_json_tag", Json.toString(graph));
        }
    }

    /**
     * The start node is taken to be the node keyed "1" in the diagram's nodes map. Its type
     * becomes the starter mapped from the new init mode. With no nodes map or no node "1", the
     * graph comes back unchanged.
     */
    private Map modifyDataTag(String startType, String defineJsonTag) {
        Map graph = (Map)Json.toObject(defineJsonTag);
        Map nodes = (Map)graph.get("nodes");
        if (nodes != null) {
            Map startNode = (Map)nodes.get("1");
            if (startNode != null) {
                startNode.put("type", StartNodeTypeMap.getStarterByType(startType));
            }
        }
        return graph;
    }

    /**
     * Only the save operation is checked. An illegal form cancels the save after its message is
     * shown. A legal one is first marked unreleased and may then be paused by the disable-and-save
     * confirm.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate)args.getSource();
            String operateKey = oper.getOperateKey();
            if ("save".equals(operateKey)) {
                if (isArgumentsIllegal()) {
                    args.setCancel(true);
                } else {
                    // Any saved edit clears the released flag, so a changed definition must be
                    // released again.
                    getModel().setValue("is_released", Boolean.FALSE);
                    // For an enabled flow this cancels the current save and asks the user.
                    // confirmCallBack re-invokes save after disabling, and that second pass comes
                    // back through here.
                    disableFlowConfirm(args);
                }
                // Runs whether or not the save was cancelled above, so the default digest may
                // already be filled the next time the user saves.
                initSummaryTemplate();
            }
        }
    }

    /**
     * Fills a default digest only for event-started flows whose digest is still empty. It never
     * overwrites a user value. For example, selector fields {"number", "id"} with source "v_order"
     * give "#{v_order.number}".
     */
    private void initSummaryTemplate() {
        String triggerType = D.s(getModel().getValue(INIT_MODE2));
        if (!StringUtil.equals(EVENT, triggerType)) {
            return;
        }
        String digest = D.s(getModel().getValue("proc_digest"));
        if (digest != null) {
            return;
        }
        Map<String, Object> diagram =
            (Map<String, Object>)Json.toObject(D.s(getModel().getValue("define_json_tag")));
        Pair<String, Set<String>> pair = getEventStarterFields(diagram);
        String digestPattern = determineDigestPattern(pair.getB(), pair.getA());
        if (digestPattern != null) {
            getModel().setValue("proc_digest", digestPattern);
            getView().updateView("proc_digest");
        }
    }

    /**
     * Scans every node of type EventStarter. The fields set gathers the selector fields of all of
     * them, while src keeps the variables_value of the last one visited in map order, even if that
     * one has no selectors. A null diagram or a non-map nodes value yields an empty source and no
     * fields.
     */
    private Pair<String, Set<String>> getEventStarterFields(Map<String, Object> diagram) {
        String src = "";
        if (diagram == null) {
            return new Pair<String, Set<String>>("", Collections.<String>emptySet());
        }
        Set<String> fields = new HashSet<>();
        Object nodesObj = diagram.get("nodes");
        if (!(nodesObj instanceof Map)) {
            return new Pair<String, Set<String>>("", Collections.<String>emptySet());
        }
        Collection<Object> nodeValues = ((Map<String, Object>)nodesObj).values();
        for (Object value : nodeValues) {
            if (!(value instanceof Map)) {
                continue;
            }
            Map<String, Object> node = (Map<String, Object>)value;
            if (!"EventStarter".equals(D.s(node.get("type")))) {
                continue;
            }
            src = D.s(node.get("variables_value"));
            Object selectorEntry = node.get("selector_entry");
            if (!(selectorEntry instanceof List)) {
                continue;
            }
            List<Map<String, Object>> selectors = (List<Map<String, Object>>)selectorEntry;
            for (Map<String, Object> selector : selectors) {
                String field = D.s(selector.get("field"));
                fields.add(field);
            }
        }
        return new Pair<String, Set<String>>(src, fields);
    }

    /**
     * Picks a key field by fixed priority: billno, then number, then bollino, then id. For
     * example, {"id", "billno"} with source "v_bill" gives "#{v_bill.billno}". No fields gives
     * null, which leaves the digest empty.
     */
    private String determineDigestPattern(Set<String> fields, String src) {
        if (fields.isEmpty()) {
            return null;
        }
        if (fields.contains("billno")) {
            return "#{" + src + ".billno}";
        }
        if (fields.contains("number")) {
            return "#{" + src + ".number}";
        }
        if (fields.contains("bollino")) {
            return "#{" + src + ".bollino}";
        }
        return "#{" + src + ".id}";
    }

    /**
     * Collecting mode: every check runs with the CheckResult, so all problems are reported
     * together rather than stopping at the first. Errors the platform already reported for the
     * operation are added under "front_check". The result is sent to the flow editor during
     * auto-save.
     */
    private CheckResult getValidators(AfterDoOperationEventArgs evt) {
        CheckResult checkResult = new CheckResult();
        // The CheckResult overload of isEntryDuplicate is used below so duplicates are recorded in
        // the result alongside the other checks.
        hasImportDuplicateRes(checkResult);
        CustomFunctionUtil.isEntryDuplicate(RESOURCES2, RES_ALIAS, getModel(), getView(), null,
            checkResult);
        CustomFunctionUtil.isEntryDuplicate(VARIABLES2, VAR_NAME, getModel(), getView(), null,
            checkResult);
        // The metadata-type variable and resource rule applies only to event-started flows.
        if (EVENT.equals(getModel().getValue(INIT_MODE2))) {
            hasMetaTypeVarAndResource(checkResult);
        }
        isIllegalName(RESOURCES2, RES_ALIAS,
            ResManager.loadKDString("别名", "ServiceFlowFormPlugin_0",
                "isc-iscb-platform-formplugin"),
            checkResult);
        isIllegalName(VARIABLES2, VAR_NAME,
            ResManager.loadKDString("变量名", "ServiceFlowFormPlugin_1",
                "isc-iscb-platform-formplugin"),
            checkResult);
        checkVarName(checkResult);
        // The sub-flow rules apply only when the init mode is SUB_FLOW.
        if ("SUB_FLOW".equals(getModel().getValue(INIT_MODE2))) {
            isValidSubFlow(checkResult);
        }
        OperationResult operationResult = evt.getOperationResult();
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }
        return checkResult;
    }

    /**
     * Save-time mode: each check gets null, shows its own message, and the first failing check
     * ends the run, so the user sees one problem per save attempt. hasMetaTypeVarAndResource
     * returns true when the rule holds, hence the negation. The other checks return true when they
     * found a problem.
     */
    private boolean isArgumentsIllegal() {
        if (hasImportDuplicateRes(null)) {
            return true;
        }
        if (CustomFunctionUtil.isEntryDuplicate(RESOURCES2, RES_ALIAS, getModel(), getView())) {
            return true;
        }
        if (CustomFunctionUtil.isEntryDuplicate(VARIABLES2, VAR_NAME, getModel(), getView())) {
            return true;
        }
        if (EVENT.equals(getModel().getValue(INIT_MODE2))) {
            if (!hasMetaTypeVarAndResource(null)) {
                return true;
            }
        }
        if (isIllegalName(RESOURCES2, RES_ALIAS,
            ResManager.loadKDString("别名", "ServiceFlowFormPlugin_0",
                "isc-iscb-platform-formplugin"),
            null)) {
            return true;
        }
        if (isIllegalName(VARIABLES2, VAR_NAME,
            ResManager.loadKDString("变量名", "ServiceFlowFormPlugin_1",
                "isc-iscb-platform-formplugin"),
            null)) {
            return true;
        }
        // isValidSubFlow returns true when it found a broken rule, so a true result here blocks
        // the save.
        if ("SUB_FLOW".equals(getModel().getValue(INIT_MODE2)) && isValidSubFlow(null)) {
            return true;
        }
        if (checkVarName(null)) {
            return true;
        }
        return false;
    }

    /**
     * Rejects the exact placeholder "v_" left by new rows. The first such row is reported, naming
     * no row number, and ends the scan.
     */
    private boolean checkVarName(CheckResult checkResult) {
        DynamicObjectCollection variables =
            getModel().getDataEntity(true).getDynamicObjectCollection(VARIABLES2);
        for (DynamicObject variable : variables) {
            String varName = D.s(variable.get(VAR_NAME));
            if (varName != null && varName.equals("v_")) {
                String msg = ResManager.loadKDString("保存失败，流程变量-变量名不允许为：v_，请补全信息。",
                    "ServiceFlowFormPlugin_30", "isc-iscb-platform-formplugin");
                if (null != checkResult) {
                    checkResult.addErrorInfo("variables v_def", msg);
                } else {
                    getView().showTipNotification(msg);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 获取是否存在“事件源”的资源
     * 
     * @return true:存在、false:不存在
     */
    private boolean hasEventSourceTypeRes() {
        DynamicObjectCollection collection = getModel().getEntryEntity(RESOURCES2);
        for (DynamicObject resource : collection) {
            if ("isc_metadata_schema".equals(resource.get("res_category"))) {
                // Each metadata-schema row is looked up through MetaDataSchema by its referenced
                // id. The method answers true as soon as one has type EVT_RSC.
                long resRefId = D.l(resource.get("res_ref_id"));
                DynamicObject dataSchema = MetaDataSchema.get(resRefId);
                if ("EVT_RSC".equals(dataSchema.get("type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取是否存在变量类型是“事件源”类型的变量
     * 
     * @return true:存在、false:不存在
     */
    private boolean hasEventSourceTypeVar() {
        DynamicObjectCollection collection = getModel().getEntryEntity(VARIABLES2);
        for (DynamicObject variable : collection) {
            if ("isc_metadata_schema".equals(variable.get(VAR_CATEGORY))) {
                // Same test as for resources, but the schema id comes from the variable's
                // var_type_id and the category from var_category.
                long varType = D.l(variable.get("var_type_id"));
                DynamicObject dataSchema = MetaDataSchema.get(varType);
                if ("EVT_RSC".equals(dataSchema.get("type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the sub-flow rules in order: no EndTermination or SubFlow node in the diagram, at
     * least one input variable, and no resource referencing a flow whose init_mode is sub_flow. It
     * returns true at the first rule broken and reports only that one. The diagram checks are
     * skipped when no diagram is stored.
     */
    private boolean isValidSubFlow(CheckResult checkResult) {
        String json = D.s(getModel().getValue("define_json_tag"));
        Map<String, Object> diagram = (Map<String, Object>)Json.toObject(json);
        if (diagram != null) {
            Map<String, Object> nodes = (Map<String, Object>)diagram.get("nodes");
            for (Map.Entry<String, Object> entry : nodes.entrySet()) {
                Map<String, Object> node = (Map<String, Object>)entry.getValue();
                if ("EndTermination".equals(node.get("type"))) {
                    String msg =
                        ResManager.loadKDString("子流程内存在流程终止节点，禁止复制。",
                            "ServiceFlowFormPlugin_2", "isc-iscb-platform-formplugin");
                    if (null != checkResult) {
                        checkResult.addErrorInfo("EndTermination", msg);
                    } else {
                        getView().showTipNotification(msg);
                    }
                    return true;
                }
                if ("SubFlow".equals(node.get("type"))) {
                    String msg = ResManager.loadKDString("子流程内存在子流程节点，禁止复制。",
                        "ServiceFlowFormPlugin_3", "isc-iscb-platform-formplugin");
                    if (null != checkResult) {
                        checkResult.addErrorInfo("SubFlow", msg);
                    } else {
                        getView().showTipNotification(msg);
                    }
                    return true;
                }
            }
        }
        // The input-variable rule is checked even when there is no diagram.
        if (!isSubVarsHasInput()) {
            String msg = ResManager.loadKDString("子流程至少有一个输入变量。",
                "ServiceFlowFormPlugin_4", "isc-iscb-platform-formplugin");
            if (null != checkResult) {
                checkResult.addErrorInfo(VARIABLES2, msg);
            } else {
                getView().showTipNotification(msg);
            }
            return true;
        }

        DynamicObjectCollection collection = getModel().getEntryEntity(RESOURCES2);
        for (DynamicObject res : collection) {
            if (isSubFlow(res)) {
                String msg = ResManager.loadKDString("子流程内不允许引用子流程资源。",
                    "ServiceFlowFormPlugin_5", "isc-iscb-platform-formplugin");
                if (null != checkResult) {
                    checkResult.addErrorInfo(RESOURCES2, msg);
                } else {
                    getView().showTipNotification(msg);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any variable row has is_input_param set. An empty grid gives false.
     */
    private boolean isSubVarsHasInput() {
        DynamicObjectCollection vars = getModel().getEntryEntity(VARIABLES2);
        for (DynamicObject var : vars) {
            if (var.getBoolean("is_input_param")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only rows with the isc_service_flow category are checked. The referenced flow is loaded, and
     * its mode is compared ignoring case, so "SUB_FLOW" and "sub_flow" both match.
     */
    private boolean isSubFlow(DynamicObject resource) {
        if (!"isc_service_flow".equals(D.s(resource.get("res_category")))) {
            return false;
        }
        Object resFlowId = resource.getDynamicObject("res_ref").getPkValue();
        DynamicObject resFlow = BusinessDataServiceHelper.loadSingle(resFlowId, "isc_service_flow");
        String mode = resFlow.getString("init_mode");
        return "sub_flow".equalsIgnoreCase(mode);
    }

    /**
     * Rows are grouped by referenced id, and any id used by two or more rows is a duplicate. The
     * message lists the row numbers of each duplicate. With no rows it returns false at once
     * without building anything.
     */
    private boolean hasImportDuplicateRes(CheckResult checkResult) {
        DynamicObjectCollection entries = getModel().getEntryEntity(RESOURCES2);
        Map<String, List<DynamicObject>> resRefRowMap = new HashMap<>();
        Set<String> duplicateResIds = new HashSet<>();
        if (entries == null || entries.size() <= 0) {
            return false;
        }
        groupResEntriesByResId(entries, resRefRowMap, duplicateResIds);
        if (duplicateResIds.size() > 0) {
            StringBuilder sb = generateTipContent(resRefRowMap, duplicateResIds);
            String title = ResManager.loadKDString("流程重复引入了相同资源,请进行调整。",
                "ServiceFlowFormPlugin_6", "isc-iscb-platform-formplugin");
            if (null != checkResult) {
                checkResult.addErrorInfo("resources Duplicate", title + ":" + sb.toString());
            } else {
                FormOpener.showErrorMessage(getView(), title, sb.toString());
            }
            return true;
        }
        return false;
    }

    /**
     * Builds both outputs in one pass. For example, rows 1 and 3 both referencing id 100 give
     * {100: [row1, row3]} and the duplicate set {100}. A third use only adds to the list, since
     * the set ignores repeats.
     */
    private void groupResEntriesByResId(DynamicObjectCollection entries,
        Map<String, List<DynamicObject>> resRefRowMap, Set<String> duplicateResIds) {
        for (DynamicObject entry : entries) {
            String resid = entry.getString("res_ref.id");
            List<DynamicObject> dynamicObjects = resRefRowMap.get(resid);
            if (dynamicObjects == null) {
                dynamicObjects = new ArrayList<>();
            }
            dynamicObjects.add(entry);
            if (dynamicObjects.size() > 1) {
                duplicateResIds.add(resid);
            }
            resRefRowMap.put(resid, dynamicObjects);
        }
    }

    /**
     * Writes one line per duplicated id, listing the seq of its rows separated by commas, such as
     * "第1,3行…". Lines follow the hash set's iteration order, not row order.
     */
    private StringBuilder generateTipContent(Map<String, List<DynamicObject>> resRefRowMap,
        Set<String> duplicateResIds) {
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("流程重复引入了相同资源，会对流程带来不良影响，请进行调整。",
            "ServiceFlowFormPlugin_22", "isc-iscb-platform-formplugin"));
        sb.append("\r\n").append(ResManager.loadKDString("【依赖资源】分录中:",
            "ServiceFlowFormPlugin_23", "isc-iscb-platform-formplugin")).append("\r\n");
        for (String duplicateResId : duplicateResIds) {
            List<DynamicObject> resList = resRefRowMap.get(duplicateResId);
            sb.append('第');
            for (int i = 0; i < resList.size(); i++) {
                DynamicObject obj = resList.get(i);
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(obj.getString("seq"));
            }
            sb.append(ResManager.loadKDString("行引入了相同的资源。",
                "ServiceFlowFormPlugin_24", "isc-iscb-platform-formplugin"))
                .append("\r\n");
        }
        return sb;
    }

    /**
     * Cancels the running save for an enabled flow and asks whether to disable it. The
     * "disable_flow" answer is handled in confirmCallBack.
     */
    private void disableFlowConfirm(BeforeDoOperationEventArgs args) {
        if (isEnabled()) {
            args.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_flow", this);
            getView().showConfirm(ResManager.loadKDString("服务流程已启用，是否禁用并保存？",
                "ServiceFlowFormPlugin_9", "isc-iscb-platform-formplugin"),
                MessageBoxOptions.YesNo,
                confirmCallBacks);
        }
    }

    /**
     * Only an existing record (non-zero id) opened in edit mode is checked. The enable flag is
     * read back from the stored record, not from the form, so a value changed on screen does not
     * affect the result.
     */
    private boolean isEnabled() {
        Object id = getModel().getValue("id");
        if (D.l(id) != 0 && OperationStatus.EDIT == getView().getFormShowParameter().getStatus()) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(id,
                getModel().getDataEntityType().getName(), ENABLE);
            return D.x(model.get(ENABLE));
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // After Yes, the model, the released definition and the stored enable column are all
        // switched off before save is re-run. The second pass through beforeDoOperation then reads
        // the stored flag as off and does not ask again. Any failure is shown and the save is not
        // re-run.
        if (evt.getResult() == MessageBoxResult.Yes && "disable_flow".equals(evt.getCallBackId())) {
            try {
                long id = D.l(getModel().getValue("id"));
                getModel().setValue(ENABLE, Boolean.FALSE);
                ServiceFlowReleaser.disableDefine(id);
                // 保存时禁用服务流程
                DB.execute(DBRoute.of("ISCB"),
                    "UPDATE T_ISC_SERVICE_FLOW SET FENABLE = '0' WHERE FID = ?", new Object[] {id});
                getView().invokeOperation("save");
            } catch (Exception e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        } else if ("open_flow_editorv2".equals(evt.getCallBackId())
            && MessageBoxResult.Yes.equals(evt.getResult())) {
            // The editor gets the flow id with editing allowed. The changed flag is cleared
            // because the user chose to drop the edits; then a non-modal view is closed before the
            // editor tab opens.
            HashMap<String, Object> params = new HashMap<>();
            params.put("flow", getModel().getValue("id"));
            params.put("ENTITY", "isc_service_flow");
            params.put("editable", Boolean.TRUE);
            getModel().setDataChanged(false);
            if (!getView().getFormShowParameter().getOpenStyle().getShowType()
                .equals(ShowType.Modal)) {
                getView().close();
            }
            FormOpener.showTabForm(this, "isc_service_flow_editorv2",
                ResManager.loadKDString("流程图", "ServiceFlowFormPlugin_15",
                    "isc-iscb-platform-formplugin"),
                params, null);
        }
    }

    /**
     * Checks variables and resources separately and reports each one that lacks a metadata-schema
     * row, so both messages can appear. It is true only when both are present.
     */
    private boolean hasMetaTypeVarAndResource(CheckResult checkResult) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        boolean hasMetaVariable = hasMetaType(dataEntity, VARIABLES2, VAR_CATEGORY);
        if (!hasMetaVariable) {
            String msg = ResManager.loadKDString("启动方式为事件触发的服务流程至少配置一个集成对象类型的变量。",
                "ServiceFlowFormPlugin_11", "isc-iscb-platform-formplugin");
            if (null != checkResult) {
                checkResult.addErrorInfo(VAR_CATEGORY, msg);
            } else {
                getView().showTipNotification(msg);
            }
        }

        boolean hasMetaResource = hasMetaType(dataEntity, RESOURCES2, "res_category");
        if (!hasMetaResource) {
            String msg = ResManager.loadKDString("启动方式为事件触发的服务流程至少配置一个集成对象类型的资源。",
                "ServiceFlowFormPlugin_12", "isc-iscb-platform-formplugin");
            if (null != checkResult) {
                checkResult.addErrorInfo("res_category", msg);
            } else {
                getView().showTipNotification(msg);
            }
        }
        return hasMetaVariable && hasMetaResource;
    }

    /**
     * True on the first row whose category field equals isc_metadata_schema. An empty collection
     * gives false.
     */
    private boolean hasMetaType(DynamicObject dataEntity, String entryField, String categoryType) {
        boolean hasMetaType = false;
        DynamicObjectCollection resources = dataEntity.getDynamicObjectCollection(entryField);
        for (DynamicObject resource : resources) {
            if ("isc_metadata_schema".equals(resource.get(categoryType))) { // ISC_METADATA_SCHEMA
                hasMetaType = true;
                break;
            }
        }
        return hasMetaType;
    }

    /**
     * For a copy, it resets version, released and enable so the new record starts as an
     * unreleased, disabled draft. Every row's source column is then recomputed, since it is
     * derived and not trusted from storage. The changed flag is cleared last, so values written
     * here do not count as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object iscopy = getView().getFormShowParameter().getCustomParam("iscopy");
        if (D.x(iscopy)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            dataEntity.set("version", 0);
            dataEntity.set("is_released", Boolean.FALSE);
            dataEntity.set(ENABLE, 0);
            getModel().updateCache();
        }
        setCategory();
        refreshDataSource(VARIABLES2, "var_type", VAR_SOURCE);
        refreshDataSource(RESOURCES2, "res_ref", RES_SOURCE_TEXT);
        // An embedded view inside the flow editor hides its own title panel.
        Object isFlowInner = getView().getFormShowParameter().getCustomParam("FLOW_INNER_VIEW");
        if (D.x(isFlowInner)) {
            getView().setVisible(false, new String[] {"titleapanel"});
        }
        getModel().setDataChanged(false);
    }

    /**
     * A classification id passed by the opener pre-selects the category. An empty param leaves the
     * stored value.
     */
    private void setCategory() {
        Object nodeId = getView().getFormShowParameter().getCustomParam("classification_id");
        if (!ObjectUtils.isEmpty(nodeId)) {
            getModel().setValue("classification", nodeId);
        }
    }

    /**
     * Failures are reported first, but the dispatch below still runs for every operation key,
     * whatever the result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            ServiceFlowListPlugin.exceptionTips(getView(), args);
        }
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("service_flow_editor".equals(operateKey)) {
            openFlowEditor(args);
        } else if ("save".equals(operateKey)) {
            Object isFlowInner = getView().getFormShowParameter().getCustomParam("FLOW_INNER_VIEW");
            if (D.x(isFlowInner)) {
                OperationResult operationResult = args.getOperationResult();
                operationResult.setShowMessage(false);
            }
            // After a save, the init mode can no longer be changed in this view.
            getView().setEnable(Boolean.FALSE, INIT_MODE2);
        } else if ("auto_save_prop".equals(operateKey)) {
            // 将当前页面数据及校验结果汇报给流程图页面
            OperationResult operationResult = args.getOperationResult();
            operationResult.setShowMessage(false);
            Map<String, Object> pageDataMap = getCurrentPageData();
            Map<String, Object> param = new HashMap<>();
            param.put("data", pageDataMap);
            // 自动保存表单数据时，也要做保存前校验
            CheckResult saveValidate = getValidators(args);
            // The changed flag travels with the validation result so the editor can tell whether
            // the form holds unsaved edits.
            saveValidate.setChanged(getModel().getDataChanged());
            param.put("validate", saveValidate.toMap());
            // The report goes to the grandparent view, and only when that view is the v2 flow
            // editor. The data travels through its page cache under "flow_open_prop_params", then
            // its auto_save_prop operation is invoked and the actions are pushed to the client.
            IFormView parentView = getView().getParentView().getParentView();
            if (("isc_service_flow_editorv2").equals(parentView.getEntityId())) {
                parentView.getPageCache().put("flow_open_prop_params", Json.toString(param));
                parentView.invokeOperation("auto_save_prop");
                getView().sendFormAction(parentView);
            }
        } else if ("refresh_flow".equals(operateKey)) {
            // Recomputes the derived source column of both grids from their current references, as
            // afterBindData does.
            refreshDataSource(VARIABLES2, "var_type", VAR_SOURCE);
            refreshDataSource(RESOURCES2, "res_ref", RES_SOURCE_TEXT);
            getView().showSuccessNotification(ResManager.loadKDString("刷新成功。",
                "ServiceFlowFormPlugin_13", "isc-iscb-platform-formplugin"));
        } else if ("json_import_meta".equals(operateKey)) {
            FormOpener.showModalForm(this, "isc_import_json_schema", null, null,
                "json_import_new");
        }
    }

    /**
     * Converts the form to a map for the editor. Variable rows lacking a type or name, and
     * resource rows lacking a reference or alias, are dropped. Kept rows whose id is "0" get a
     * freshly generated long id. For example, a new variable "v_a" with a type keeps its data and
     * gets a real id, while a blank row disappears.
     */
    private Map<String, Object> getCurrentPageData() {
        DynamicObject pageData = getModel().getDataEntity(true);
        Map<String, Object> pageDataMap = DynamicObjectUtil.object2Map(pageData);
        ArrayList<Map<String, Object>> variables =
            (ArrayList<Map<String, Object>>)pageDataMap.get("variables");
        Iterator<Map<String, Object>> varIterator = variables.iterator();
        while (varIterator.hasNext()) {
            Map<String, Object> res = varIterator.next();
            String id = D.s(res.get("id"));
            String var_type = D.s(res.get("var_type"));
            String var_name = D.s(res.get("var_name"));
            if (StringUtil.isEmpty(var_type) || StringUtil.isEmpty(var_name)) {
                varIterator.remove();
            } else if ("0".equals(id)) {
                res.put("id", IDService.get().genLongId());
            }
        }
        ArrayList<Map<String, Object>> resources =
            (ArrayList<Map<String, Object>>)pageDataMap.get("resources");
        Iterator<Map<String, Object>> resIterator = resources.iterator();
        while (resIterator.hasNext()) {
            Map<String, Object> res = resIterator.next();
            String id = D.s(res.get("id"));
            String res_ref = D.s(res.get("res_ref"));
            String res_alias = D.s(res.get("res_alias"));
            if (StringUtil.isEmpty(res_ref) || StringUtil.isEmpty(res_alias)) {
                resIterator.remove();
            } else if ("0".equals(id)) {
                res.put("id", IDService.get().genLongId());
            }
        }
        return pageDataMap;
    }

    /**
     * Makes a ChangeData per row with the current reference as both old and new value, then feeds
     * each to resRefChanged alone, so the single-row logic recomputes every row's source column.
     * An empty grid does nothing.
     */
    private void refreshDataSource(String entryEntity, String type, String dataSourceProperty) {
        DynamicObjectCollection entries = getModel().getEntryEntity(entryEntity);
        ChangeData[] changeDataArray = new ChangeData[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i).getDynamicObject(type);
            changeDataArray[i] = new ChangeData(i, getModel().getDataEntity(), entry, entry);
        }
        for (ChangeData data : changeDataArray) {
            resRefChanged(new ChangeData[] {data}, entryEntity, dataSourceProperty);
        }
    }

    /**
     * An id of 0 means the record was never saved, so the user is told to save first. The
     * "open_flow_editorv2" app parameter chooses between the v2 editor and the older one.
     */
    private void openFlowEditor(AfterDoOperationEventArgs args) {
        Object id = FormOpener.getSelectedId(this, args);
        if (D.l(id) == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请保存后再操作。",
                "ServiceFlowFormPlugin_14", "isc-iscb-platform-formplugin"));
            return;
        }
        if (id != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("flow", id);
            params.put("ENTITY", "isc_service_flow");
            params.put("editable", Boolean.TRUE);
            boolean isOpenNewSceneEditor = Util.getAppParameterServiceFromCache("open_flow_editorv2");
            if (isOpenNewSceneEditor) {
                boolean dataChanged = getView().getModel().getDataChanged();
                // Unsaved changes trigger a confirm showing the change description. Only a Yes
                // answer, handled in confirmCallBack, leaves the form.
                if (dataChanged) {
                    ConfirmCallBackListener confirmCallBackListener =
                        new ConfirmCallBackListener("open_flow_editorv2", this);
                    String changeDesc = getModel().getChangeDesc();
                    getView().showConfirm(
                        ResManager.loadKDString("检测到您有更改内容，是否不保存直接跳转至流程图？若不保存，将丢失这些更改。",
                            "ServiceFlowFormPlugin_26",
                            "isc-iscb-platform-formplugin"),
                        changeDesc, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        confirmCallBackListener);
                } else {
                    if (!getView().getFormShowParameter().getOpenStyle().getShowType()
                        .equals(ShowType.Modal)) {
                        getView().close();
                    }
                    FormOpener.showTabForm(this, "isc_service_flow_editorv2",
                        ResManager.loadKDString("流程图", "ServiceFlowFormPlugin_15",
                            "isc-iscb-platform-formplugin"),
                        params, null);
                }
            } else {
                // The older editor opens directly, with no unsaved-change confirm and without
                // closing this view.
                FormOpener.showTabForm(this, "isc_service_flow_editor",
                    ResManager.loadKDString("流程图", "ServiceFlowFormPlugin_15",
                        "isc-iscb-platform-formplugin"),
                    params, null);
            }
        }
    }

    /**
     * Reports the first row whose value CommonUtil.isIllegalString rejects and stops. The message
     * shows a 1-based row number, so the row at index 2 is called row 3, and quotes the offending
     * value.
     */
    private boolean isIllegalName(String entryEntity, String property, String label,
        CheckResult checkResult) {
        DynamicObjectCollection collection = getModel().getEntryEntity(entryEntity);
        for (int seq = 0; seq < collection.size(); seq++) {
            DynamicObject item = collection.get(seq);
            String alias = item.getString(property);
            if (CommonUtil.isIllegalString(alias)) {
                String title = RESOURCES2.equals(entryEntity)
                    ? ResManager.loadKDString("依赖资源", "ServiceFlowFormPlugin_16",
                        "isc-iscb-platform-formplugin")
                    : ResManager.loadKDString("流程变量", "ServiceFlowFormPlugin_17",
                        "isc-iscb-platform-formplugin");
                String msg = String.format(
                    ResManager.loadKDString("%1$s第%2$s行%3$s命名不规范，%4$s只允许以字母、数字或下划线作为元素, 不允许以数字开头，更不允许使用其他特殊字符'%5$s'。",
                        "ServiceFlowFormPlugin_25", "isc-iscb-platform-formplugin"),
                    title, seq + 1, label, label, alias);
                if (null != checkResult) {
                    checkResult.addErrorInfo("invalid" + entryEntity, msg);
                } else {
                    getView().showTipNotification(msg);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Only the digest field is handled. Its key is passed on and comes back in the selector's
        // return data.
        if ("proc_digest".equals(key)) {
            openVariableSelector(key);
        }
    }

    /**
     * Opens the variable selector with this flow's id and the target field key. The "get_property"
     * action id sends the result to processPropertySelection.
     */
    private void openVariableSelector(String key) {
        Map<String, Object> param = new HashMap<>();
        param.put("flow_id", getModel().getValue("id"));
        param.put("key", key);
        EditorUtil.variableSelectorAddNewFlowProp(this, param);
        FormOpener.showForm(this, "isc_sf_var_selector",
            ResManager.loadKDString("选择属性", "DataRetrieverEditorFormPlugin_6",
                "isc-iscb-platform-formplugin"),
            param, "get_property");
    }

    /**
     * Matches the action id of each closed dialog. JSON import runs as a chain: the
     * json_import_meta operation opens "json_import_new", whose result opens "open_props_define",
     * whose result fills the grids.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String action = event.getActionId();
        if ("proc_digest".equals(action)) {
            // Results for the "proc_digest" action id go to
            // ScriptTextUtil.retryScriptFormCallBack.
            ScriptTextUtil.retryScriptFormCallBack(event, this, getModel(), action);
        } else if (StringUtil.equals("json_import_new", action)) {
            // json选择集合，回调打开保存字段界面
            openJsonImportNew(event);
        } else if (StringUtil.equals("open_props_define", action)) {
            // 字段保存界面回调填充变量列表、资源列表
            openPropsDefineForm(event);
        } else if ("get_property".equals(action)) {
            // 流程变量选择界面回调处理
            processPropertySelection(event);
        }
    }

    /**
     * Writes the chosen property into the field named by the returned key, wrapped as an
     * expression. For example, key "proc_digest" with full_number "v_order.billno" sets
     * "#{v_order.billno}". Return data that is not a map is ignored.
     */
    private void processPropertySelection(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData instanceof Map) {
            String key = D.s(((Map)returnData).get("key"));
            String value = "#{" + D.s(((Map)returnData).get("full_number")) + "}";
            getModel().setValue(key, value);
        }
    }

    /**
     * Adds a variable row and its resource for the saved schema, then opens that schema's own view
     * by its metaId.
     */
    private void openPropsDefineForm(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>)returnData;
        // 在这里填充变量列表和依赖资源列表，打开保存后的字段元数据编辑界面。
        fillBackVariableEntry(data);
        FormOpener.showTabView(this, "isc_metadata_schema", data.get("metaId"));
    }

    /**
     * The JSON selection is passed unchanged as the parameters of the field-definition dialog.
     */
    private void openJsonImportNew(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>)returnData;
            FormOpener.showModalForm(this, "isc_metadata_props_define", null, data,
                "open_props_define");
        }
    }

    /**
     * Needs a non-empty full name and number and a non-zero data source, and otherwise adds
     * nothing. It loads the STRUCT schema matching all three and adds a variable row for it. The
     * name is the "v_" placeholder, which checkVarName rejects, so the user must rename the row
     * before saving.
     */
    private void fillBackVariableEntry(Map<String, Object> data) {
        String fullName = D.s(data.get("fullName"));
        String number = D.s(data.get("number"));
        long dataSource = D.l(data.get("dataSource"));
        if (fullName.isEmpty() || dataSource == 0 || number.isEmpty()) {
            return;
        }
        // 用于向服务流程表单的变量列表和依赖资源列表中添加变量
        QFilter[] filters = QFilterUtil.builder().put("group", "=", dataSource)
            .put("type", "=", "STRUCT").put("full_name", "=", fullName)
            .put("number", "=", number).build();
        DynamicObject metadataSchema =
            BusinessDataServiceHelper.loadSingle("isc_metadata_schema", filters);
        DynamicObjectCollection variables =
            getModel().getDataEntity(true).getDynamicObjectCollection(VARIABLES2);
        DynamicObject newEntry = variables.addNew();
        newEntry.set(VAR_CATEGORY, "isc_metadata_schema");
        newEntry.set("var_type", metadataSchema);
        newEntry.set(VAR_SOURCE, metadataSchema.get("group"));
        newEntry.set("var_desc", metadataSchema.get("name"));
        newEntry.set(VAR_NAME, "v_");
        getView().updateView(VARIABLES2);
        setImportResource(metadataSchema);
    }

    /**
     * Same resource-adding step as setDescAndImportResource, without touching any variable's
     * description. The schema is reloaded by id, and no row is added when isExists finds one. The
     * resources grid is refreshed even when nothing changed.
     */
    private void setImportResource(DynamicObject newValue) {
        if (newValue != null) {
            String resRefName = newValue.getDynamicObjectType().getName();
            long resourcesId = D.l(newValue.get("id"));
            if ("isc_metadata_schema".equals(resRefName)) {// ISC_METADATA_SCHEMA
                DynamicObject schema = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_metadata_schema");
                if (schema != null) {
                    DynamicObjectCollection resources = getModel().getDataEntity(true).getDynamicObjectCollection(RESOURCES2);
                    boolean isExists = isExists(resourcesId, resources);
                    if (!isExists) {
                        DynamicObject item = resources.addNew();
                        item.set("res_category", "isc_metadata_schema");
                        item.set("res_ref", schema);
                        String resAliasName = getResAliasName(schema);
                        // Aliases are capped at 50 characters, as in setDescAndImportResource.
                        item.set(RES_ALIAS, resAliasName.length() > 50 ? resAliasName.substring(0, 50) : resAliasName);
                        DynamicObject group = schema.getDynamicObject("group");
                        if (group != null) {
                            item.set(RES_SOURCE_TEXT, group.get("name"));
                        }
                    }
                }
            }
        }
        getView().updateView(RESOURCES2);
    }

}
