/*
 * Edit form logic for message queue bill data that keeps a fields entry listing the chosen
 * properties of an integration object (meta_data_id). Fields can be filled in two ways. The
 * auto_fill operation asks for confirmation and, on Yes, rebuilds the entry from the metadata
 * schema's properties. Double clicking a field cell opens a property selector, whose result comes
 * back through closedCallBack under action get_property. Choosing a message queue fills name and
 * number from the queue plus a random suffix, drawn again until no record of this form's entity
 * has that number.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.BatchSelectorsUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AbstractBillDataFormPlugin extends AbstractMqFormPlugin implements ClickListener, CellClickListener {

    private static final String NUMBER = "number";
    private static final String DATA_TYPE = "data_type";
    private static final String OP_AUTO_FILL = "auto_fill";
    private static final String FIELD = "field";

    /**
     * Public so subclasses can read the same entry.
     */
    public static final String FIELDS_ENTRY = "fields";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("field");

        EntryGrid selectors = (EntryGrid) getView().getControl(FIELDS_ENTRY);
        // cellDoubleClick below only fires after this form registers itself on the fields grid.
        selectors.addCellClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The confirmation is raised after the operation finishes; the actual fill waits for
        // confirmCallBack with the same id.
        if (OP_AUTO_FILL.equals(operateKey)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_AUTO_FILL, this);
            getView().showConfirm(ResManager.loadKDString("自动填充将覆盖已选择字段，确认继续？","AbstractBillDataFormPlugin_0",
                                "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes == result && OP_AUTO_FILL.equals(messageBoxClosedEvent.getCallBackId())) {
            long metaId = D.l(getModel().getValue("meta_data_id"));
            // A zero id means no integration object has been chosen, so there is nothing to fill
            // from.
            if (metaId != 0) {
                autoFillFields(metaId);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选择集成对象。","AbstractBillDataFormPlugin_1",
                        "isc-iscb-platform-formplugin"));
            }
        }

    }

    private void autoFillFields(long metaId) {
        DynamicObjectCollection fieldEntries = getModel().getDataEntity(true).getDynamicObjectCollection(FIELDS_ENTRY);
        // Clearing first makes the fill a replacement, as the confirmation warns; rows chosen by
        // hand are lost.
        fieldEntries.clear();
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject item : properties) {
            String data_type = item.getString("data_type");
            // Properties of type ENTRIES are left out of the field list.
            if ("ENTRIES".equals(data_type)) {
                continue;
            }
            DynamicObject entry = fieldEntries.addNew();
            entry.set(FIELD, item.getString("prop_name"));
            entry.set(DATA_TYPE, data_type);
            entry.set("description", item.getString("prop_label"));
        }
        // Rows were added straight to the entity collection, so the grid must be refreshed to show
        // them.
        getView().updateView(FIELDS_ENTRY);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        // A dialog closed without returning data leaves the entry untouched.
        if (returnData == null) {
            return;
        } else if ("get_property".equals(action)) {
            BatchSelectorsUtil.setReturnListValues(getView(), returnData, FIELDS_ENTRY, FIELD, "description", DATA_TYPE);
        }


    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a single change with a non-null new value regenerates defaults; clearing the queue
        // keeps the current name and number.
        if (name.equals("message_queue") && e.getChangeSet().length == 1 &&
                e.getChangeSet()[0].getNewValue() != null) {
            // The entity type of the selected queue gives the form id used to load it from cache.
            String formId = ((DynamicObject) e.getChangeSet()[0].getNewValue()).getDataEntityType().getName();
            generateDefaultValue(formId);
        }
    }

    private void generateDefaultValue(String formId) {
        Object messageQueueId = getModel().getValue("message_queue_id");
        // Stops before loading when the queue id is null or 0.
        if (messageQueueId == null || Long.parseLong(messageQueueId.toString()) == 0) {
            return;
        }
        DynamicObject messageQueue = BusinessDataServiceHelper.loadSingleFromCache(messageQueueId, formId);
        String name = messageQueue.getString("name");
        String number = messageQueue.getString(NUMBER);
        String randVarName = getAndCheckVarName(number);
        // For a queue numbered q1 and named Queue with suffix abc, this yields number q1_abc and
        // name Queue_abc; both get the same suffix.
        number = number + "_" + randVarName;
        name = name + "_" + randVarName;
        getModel().setValue("name", name);
        getModel().setValue("number", number);
    }

    private String getAndCheckVarName(String number) {
        String randVarName = getRandVarName();
        String tmpNumber = number + "_" + randVarName;
        // Each try draws a fresh UUID and queries this form's entity for the candidate number,
        // looping until there is no match; the number is only known to be unused at the moment of
        // the check.
        while (QueryServiceHelper.exists(getModel().getDataEntityType().getName(), QFilterUtil.builder().put(NUMBER, "=", tmpNumber).build())) {
            randVarName = getRandVarName();
            tmpNumber = number + "_" + randVarName;
        }
        return randVarName;
    }

    private String getRandVarName() {
        String name = Hash.mur16(UUID.randomUUID());
        char c = name.charAt(0);
        // A leading character below 'A' is moved up by 23, so a digit such as '0' (code 48)
        // becomes 'G' (71), and the digits map onto 'G' to 'P'.
        if (c < 'A') {
            name = ((char) (c + 23)) + name.substring(1);
        }
        return name;
    }

    /**
     * Single clicks are ignored; the interface requires the method.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {

        // Checked before the column key, so a double click on any column warns when no integration
        // object is set.
        long metaId = getModel().getDataEntity().getLong("meta_data_id");
        if (metaId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择集成对象。","AbstractBillDataFormPlugin_2",
                    "isc-iscb-platform-formplugin"), 5000);
            return;
        }
        String fieldKey = evt.getFieldKey();
        // Only the field column opens the selector; the metadata id, column key and clicked row go
        // along as parameters.
        if (FIELD.equals(fieldKey)) {
            Map<String, Object> param = new HashMap<>(3);
            param.put("id", metaId);
            param.put("$type", fieldKey);
            param.put("$row", evt.getRow());
            param.put("entrySelectionTips", true);
            FormOpener.showForm(this, "isc_sf_field_slected", ResManager.loadKDString("选择对象属性","AbstractBillDataFormPlugin_3",
                    "isc-iscb-platform-formplugin"), param, "get_property");
        }
    }

}
