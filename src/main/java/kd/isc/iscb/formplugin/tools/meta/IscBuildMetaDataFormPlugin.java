/*
 * Backs a designer form where a data model is defined as rows of the tree entry "treeentryentity":
 * each row holds a field key, a description, a type, a table column and a pid that links child
 * rows to a parent row of type "entries". Rows are edited by hand, with propertyChanged deriving
 * column names from the key and type, or rebuilt from JSON text returned to closedCallBack, where
 * nested objects become one level of child rows. On save, beforeDoOperation first drops incomplete
 * rows, then runs a chain of checks and cancels on the first message: key pattern, duplicates,
 * name and number, table-name length and developer prefix, reserved keys and columns, and type
 * agreement with existing runtime metadata. The application picker is filtered by the current
 * developer id, and the chosen application fills the business-unit combo from its function
 * packets. Clicking a row's edit link opens a helper form, and the settings it returns are written
 * back to that row's field_info_tag.
 */
package kd.isc.iscb.formplugin.tools.meta;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * Holds no fields; all state lives in the form model, and the grid and picker listeners it
 * implements are attached in registerListener.
 */
public class IscBuildMetaDataFormPlugin extends AbstractFormPlugin implements RowClickEventListener, CellClickListener, BeforeF7SelectListener, AfterF7SelectListener, HyperLinkClickListener {

    /**
     * Dispatches on the operation key, and cancelling the args stops the operation. insertsubentry
     * and view_form are guarded by a single condition each. save runs its checks in a fixed order,
     * so each check can assume the ones before it passed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String operateKey = oper.getOperateKey();
            if ("insertsubentry".equals(operateKey)) {
                // A child may only be inserted under the current row when that row is an "entries"
                // row at the top level. This keeps the tree to a single level of entries.
                int rowIndex = getModel().getEntryCurrentRowIndex("treeentryentity");
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
                String dataType = entryEntity.get(rowIndex).getString("field_type");
                if (!"entries".equals(dataType)) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中行：字段数据类型非【分录】,不能添加子节点。", "IscBuildMetaDataFormPlugin_0", "isc-iscb-platform-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // pid is read as a string through D.l. Any non-zero value means the current row is
                // itself a child, so nesting a further level is refused.
                long pid = D.l(entryEntity.get(rowIndex).getString("pid"));
                if (pid != 0) {
                    getView().showTipNotification(ResManager.loadKDString("只支持生成一级分录。", "IscBuildMetaDataFormPlugin_1", "isc-iscb-platform-formplugin",new Object[0]));
                    args.setCancel(true);
                }
            } else if ("save".equals(operateKey)) {
                //删除空行
                dealEmptyColumn();
                //不允许无开发商信息保存
                String currentIsv = ISVService.getISVInfo().getId();
                // The null developer id is rejected here, ahead of checkTableNameLengthAndIsv,
                // because that method lowercases the id without a null test.
                if (currentIsv == null) {
                    getView().showTipNotification(ResManager.loadKDString("当前开发商标识为空,不允许保存。", "IscBuildMetaDataFormPlugin_2", "isc-iscb-platform-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                //字段表达式检测
                String notMatchMsg = checkMatchKey();
                // checkMatchKey runs before the reserved-word checks. checkKeyWordsKey compares
                // suffixes and prefixes case-sensitively, so it relies on keys already being
                // lowercase.
                if (notMatchMsg != null) {
                    getView().showTipNotification(notMatchMsg);
                    args.setCancel(true);
                    return;
                }
                //字段重复检测
                List<String> repeatFieldKey = checkRepeatField();
                // Any key seen more than once blocks the save. The message lists the repeated
                // occurrences, so a key entered three times is named twice.
                if (!repeatFieldKey.isEmpty()) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("存在重复字段标识: %s。", "IscBuildMetaDataFormPlugin_4", "isc-iscb-platform-formplugin",new Object[0]), Json.toString(repeatFieldKey, true)));
                    args.setCancel(true);
                    return;
                }
                //校验编码名称 id==0为新增状态
                if (D.l(getModel().getValue("id")) == 0) {
                    // Name and number are only validated for a record not yet stored. A non-null
                    // result from D.s on the returned builder is treated as a failure and its text
                    // is shown.
                    StringBuilder msg = PageBuilder.validateNameAndNumber(D.s(getModel().getValue("number")), new LocaleString(D.s(getModel().getValue("name"))), false);
                    if (D.s(msg) != null) {
                        getView().showTipNotification(msg.toString());
                        args.setCancel(true);
                        return;
                    }
                }
                // A record that already has an entity id is marked "update" here. This value stays
                // in the model even if a later check cancels the save.
                if (D.s(getModel().getValue("entityid")) != null) {
                    getModel().setValue("status", "update");
                }
                //表名,分录表名称长度检测
                String msg1 = checkTableNameLengthAndIsv(currentIsv);
                if (msg1 != null) {
                    getView().showTipNotification(msg1);
                    args.setCancel(true);
                    return;
                }
                //字段标识关键字及数据表字段检测
                String msg2 = checkKeyWordsKey();
                if (msg2 != null) {
                    getView().showTipNotification(msg2);
                    args.setCancel(true);
                    return;
                }
                //检测保存的类型与元数据上类型是否一致
                String msg3 = checkMeteDateFieldType();
                if (msg3 != null) {
                    getView().showTipNotification(msg3);
                    args.setCancel(true);
                    return;
                }

            } else if ("view_form".equalsIgnoreCase(operateKey)) {
                // view_form needs a generated entity id. afterDoOperation repeats the same test
                // before it opens the form.
                if (D.s(getModel().getValue("entityid")) == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先进行生成元数据操作。", "IscBuildMetaDataFormPlugin_5", "isc-iscb-platform-formplugin",new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Keeps a row only when both field_number and field_desc give non-null results from D.s; a row
     * with key "amount" but no description is removed. Removal goes through the iterator so the
     * collection can be changed while it is walked. It runs first in save, and the removal is kept
     * even when a later check cancels the save.
     */
    private void dealEmptyColumn() {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        Iterator<DynamicObject> iterator = collection.iterator();
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            if (D.s(obj.get("field_number")) != null && D.s(obj.get("field_desc")) != null) {
                continue;
            }
            iterator.remove();
        }
        // The grid is refreshed so the removed rows disappear from the screen and not only from
        // the model.
        getView().updateView("treeentryentity");
    }

    /**
     * Returns the first message found, or null when every key passes. Row keys are checked before
     * the header number.
     */
    private String checkMatchKey() {
        // matches() requires the whole string to fit, so "order_no1" passes while "Order", "1abc"
        // and "a-b" fail.
        Pattern p = Pattern.compile("[a-z][a-z0-9_]*");
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        for (DynamicObject d : collection) {
            String number = D.s(d.get("field_number"));
            // Rows without a key are skipped here; dealEmptyColumn has normally removed them
            // already.
            if (number != null) {
                Matcher matcher = p.matcher(number);
                if (!matcher.matches()) {
                    return String.format(ResManager.loadKDString("字段标识只能为小写字母开头,可以包含小写字母,数字和下划线。不合法内容:%s", "IscBuildMetaDataFormPlugin_6", "isc-iscb-platform-formplugin",new Object[0]), number);
                }
            }
        }
        String number = D.s(this.getModel().getValue("number"));
        // A missing header number is matched against "", which fails, so an empty number is always
        // reported.
        Matcher matcher = p.matcher(number == null ? "" : number);
        if (!matcher.matches()) {
            return String.format(ResManager.loadKDString("只能为小写字母开头,可以包含小写字母,数字和下划线。不合法内容:%s", "IscBuildMetaDataFormPlugin_7", "isc-iscb-platform-formplugin",new Object[0]), number);
        }
        return null;
    }

    /**
     * Lowercases the developer id and requires table names to start with "tk_" plus that id and to
     * be at most 25 characters. With id "ABC", "tk_abc_order" (12 characters) passes and
     * "tk_order" fails. When the header table name is null, both header tests are skipped and only
     * the rows are checked.
     */
    private String checkTableNameLengthAndIsv(String isv) {
        isv = isv.toLowerCase();
        String table_name = D.s(this.getModel().getValue("table_name"));
        if (table_name != null && table_name.length() > 25) {
            return ResManager.loadKDString("数据表名长度不能超过25,请修改编码来进行调整。", "IscBuildMetaDataFormPlugin_8", "isc-iscb-platform-formplugin",new Object[0]);
        } else if (table_name != null && !table_name.startsWith("tk_" + isv)) {
            return String.format(ResManager.loadKDString("数据表名必须以tk_%s开头。", "IscBuildMetaDataFormPlugin_9", "isc-iscb-platform-formplugin",new Object[0]), isv);
        } else {
            // Only "entries" rows are checked, since only their table_field names a separate
            // table; other rows hold a column name such as "fk_amount".
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            for (DynamicObject d : collection) {
                String field_type = D.s(d.get("field_type"));
                String table_field = D.s(d.get("table_field"));
                if ("entries".equals(field_type)) {
                    if (table_field != null && table_field.length() > 25) {
                        return String.format(ResManager.loadKDString("分录表名【%s】长度不能超过25,请进行调整。", "IscBuildMetaDataFormPlugin_10", "isc-iscb-platform-formplugin",new Object[0]), table_field);
                    } else if (table_field != null && !table_field.startsWith("tk_" + isv)) {
                        return String.format(ResManager.loadKDString("分录表名【%1$s】不合法,必须以tk_%2$s为开头。", "IscBuildMetaDataFormPlugin_11", "isc-iscb-platform-formplugin",new Object[0]), table_field, isv);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rejects, in order: the exact keys seq, id and entryid (in any case), the listed suffixes and
     * the listed prefixes. The first failing row stops the loop. For example "amount_e" fails on
     * the suffix "_e", and "isc_level" fails on the prefix "isc_l".
     */
    private String checkKeyWordsKey() {
        List<String> endKeys = Arrays.asList("_sumy", "_tb", "_tb_n", "_tb_d", "_chid", "_e", "_e_add", "_e_del");
        List<String> startKeys = Arrays.asList("isc_l", "isc_s");
        List<String> keyWords = Arrays.asList("seq", "id", "entryid");
        DynamicObjectCollection collections = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
        for (DynamicObject collection : collections) {
            String tableField = D.s(collection.getString("table_field"));
            String field_number = D.s(collection.getString("field_number"));
            for (String keyWord : keyWords) {
                if (keyWord.equalsIgnoreCase(field_number)) {
                    return String.format(ResManager.loadKDString("不能用以下关键字作为字段标识: %s", "IscBuildMetaDataFormPlugin_21", "isc-iscb-platform-formplugin",new Object[0]), keyWords);
                }
            }
            for (String s : endKeys) {
                if (field_number.endsWith(s)) {
                    return String.format(ResManager.loadKDString("字段标识不能为以下内容作为后缀: %s", "IscBuildMetaDataFormPlugin_12", "isc-iscb-platform-formplugin",new Object[0]), endKeys);
                }
            }
            for (String s : startKeys) {
                if (field_number.startsWith(s)) {
                    return String.format(ResManager.loadKDString("字段标识不能为以下内容作为前缀:  %s", "IscBuildMetaDataFormPlugin_20", "isc-iscb-platform-formplugin",new Object[0]), startKeys);
                }
            }
            // Reserved columns depend on the row's level. Top-level rows (pid 0) may not use fid,
            // while child rows may not use fseq, fentryid or fid. All comparisons ignore case.
            long pid = D.l(collection.getString("pid"));
            if (pid == 0) {
                //非分录，主表不能使用fid，生成的时候自动生成。
                if ("fid".equalsIgnoreCase(tableField)) {
                    return ResManager.loadKDString("不允许使用fid作为数据表字段,会默认生成。", "IscBuildMetaDataFormPlugin_13", "isc-iscb-platform-formplugin",new Object[0]);
                }
            } else {
                if ("fseq".equalsIgnoreCase(tableField) || "fentryid".equalsIgnoreCase(tableField) || "fid".equalsIgnoreCase(tableField)) {
                    return ResManager.loadKDString("不允许使用fseq和fentryid作为分录数据表字段,会默认生成。", "IscBuildMetaDataFormPlugin_14", "isc-iscb-platform-formplugin",new Object[0]);
                }

            }
        }
        return null;
    }

    /**
     * The first occurrence of each key goes to list and every later one goes to temp. Keys a, b,
     * a, a therefore return [a, a]. Comparison is exact, and null keys are counted like any other
     * value.
     */
    private List<String> checkRepeatField() {
        List<String> list = new ArrayList<>();
        List<String> temp = new ArrayList<>();
        DynamicObjectCollection collections = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
        for (DynamicObject collection : collections) {
            String number = D.s(collection.getString("field_number"));
            if (!list.contains(number)) {
                list.add(number);
            } else {
                temp.add(number);
            }
        }
        return temp;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Handles results from two child forms. "field_setting" comes back from the helper opened in
     * hyperLinkClick, and "import_json" comes back from the content form opened in
     * afterDoOperation.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("field_setting".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) e.getReturnData();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            // row_index is the index that hyperLinkClick put into the map, so the helper form must
            // return it unchanged for the tag to reach the right row.
            int index = D.i(map.get("row_index"));
            String field_info_atg = D.s(map.get("field_info_tag"));
            entryEntity.get(index).set("field_info_tag", field_info_atg);
            this.getView().updateView("treeentryentity");
        } else if ("import_json".equals(e.getActionId())) {
            // Any exception from parsing or building the rows is shown as an error message instead
            // of escaping the callback.
            try {
                importByJson(e);
            } catch (Exception e1) {
                FormOpener.showErrorMessage(this.getView(), e1);
            }
        }
    }

    /**
     * A null result, for example when the dialog is closed without text, leaves the rows
     * untouched. Anything else replaces every row.
     */
    private void importByJson(ClosedCallBackEvent e) {
        String jsonStr = D.s(e.getReturnData());
        if (jsonStr == null) {
            return;
        }
        // Feature.OrderedField keeps the JSON key order, so the rows appear in the order the keys
        // were written.
        Object o = JSON.parse(jsonStr, Feature.OrderedField);
        Map<String, Object> mapValue = null;
        // For a top-level array only the first element is used, and only when it is an object. Any
        // other shape leaves mapValue null, and initCollection then clears all rows. An empty
        // array makes get(0) throw, which the caller reports.
        if (o instanceof List) {
            List listValue = (List) o;
            Object firstVal = listValue.get(0);
            if (firstVal instanceof Map) {
                mapValue = (Map) firstVal;
            }
        } else if (o instanceof Map) {
            mapValue = (Map<String, Object>) o;
        }
        initCollection(mapValue);
        this.getView().updateView("treeentryentity");
    }

    /**
     * Clearing first means an import always replaces the whole model and never merges with
     * existing rows.
     */
    private DynamicObjectCollection initCollection(Map<String, Object> dataMap) {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        collection.clear();
        if (dataMap != null) {
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                newDefineEntry(collection, entry.getKey(), entry.getValue());
            }
        }
        return collection;
    }

    /**
     * Every top-level key becomes a row with pid 0. For example {"name":"x","lines":[{"qty":1}]}
     * gives a varchar row "name", plus a row "lines" turned into "entries" with one child row
     * "qty".
     */
    private void newDefineEntry(DynamicObjectCollection collection, String name, Object value) {
        DynamicObject dynamicObject = addNewEntry(collection, name, value, 0);
        if (value instanceof List) {
            handleList((List) value, collection, dynamicObject);
        } else if (value instanceof Map) {
            handleMap((Map) value, collection, dynamicObject);
        }
    }

    /**
     * Turns the parent row into "entries" and adds one child per key, each with pid set to the
     * parent's generated id. Children are added through addNewEntry only, so objects nested deeper
     * do not create further levels.
     */
    private void handleMap(Map<String, Object> value, DynamicObjectCollection collection, DynamicObject dynamicObject) {
        dynamicObject.set("field_type", "entries");
        String currentIsv = ISVService.getISVInfo().getId().toLowerCase();
        // For developer id "abc" and key "lines" this gives "tk_abc_lines". A null developer id
        // makes toLowerCase throw, and the import is then reported as failed.
        dynamicObject.set("table_field", "tk_" + currentIsv + "_" + dynamicObject.getString("field_number"));
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            addNewEntry(collection, entry.getKey(), entry.getValue(), dynamicObject.getLong("id"));
        }
    }

    /**
     * Only an array whose first element is an object becomes an entries row. An empty array, or an
     * array of plain values, leaves the parent with the type castType gave it.
     */
    private void handleList(List value, DynamicObjectCollection collection, DynamicObject dynamicObject) {
        if (!value.isEmpty()) {
            Object o = value.get(0);
            if (o instanceof Map) {
                handleMap((Map) o, collection, dynamicObject);
            }
        }
    }

    /**
     * Each row gets a fresh id from IDService so that child rows can point to it through pid. The
     * JSON key serves as both the field key and the description.
     */
    private DynamicObject addNewEntry(DynamicObjectCollection collection, String name, Object value, long pid) {
        DynamicObject object = collection.addNew();
        object.set("id", IDService.get().genLongId());
        object.set("pid", pid);
        object.set("field_number", name);
        object.set("field_desc", name);
        // Column names for plain fields are "fk_" plus the key; an "entries" row has this replaced
        // in handleMap.
        object.set("table_field", "fk_" + name);
        String type = castType(value);
        object.set("field_type", type);
        // castType never yields "combo", so among imported rows only varchar rows get the edit
        // link text.
        if ("varchar".equals(type) || "combo".equals(type)) {
            object.set("isedit", ResManager.loadKDString("编辑", "IscBuildMetaDataFormPlugin_23", "isc-iscb-platform-formplugin",new Object[0]));
        }
        return object;
    }

    /**
     * Maps the type that Util.getIscFieldTypeFromValue2 reports for a sample value onto the row
     * type codes used throughout this form. Any type not listed gives "", which leaves the row's
     * type empty until the user picks one.
     */
    private String castType(Object value) {
        IscFieldType iscFieldType = Util.getIscFieldTypeFromValue2(value);
        if (iscFieldType == IscFieldType.STRING2 || iscFieldType == IscFieldType.STRING) {
            return "varchar";
        } else if (iscFieldType == IscFieldType.INT) {
            return "int";
        } else if (iscFieldType == IscFieldType.LONG) {
            return "long";
        } else if (iscFieldType == IscFieldType.DATETIME || iscFieldType == IscFieldType.DATE) {
            return "time";
        } else if (iscFieldType == IscFieldType.DECIMAL || iscFieldType == IscFieldType.DOUBLE) {
            return "decimal";
        } else {
            return "";
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Reacts only to single-value changes. A changed field_type resets dependent settings and
     * recomputes the column, and a changed field_number recomputes the column. A changed header
     * number sets the table name and the developer prefix. Turning insearch on also shows the
     * field in the list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        String isvId = ISVService.getISVInfo().getId();
        String currentIsv = isvId == null ? null : isvId.toLowerCase();
        // Only a change from one non-null type to a different one clears the row's settings. The
        // first choice of a type on a new row keeps them.
        if (changeSet.length == 1 && "field_type".equals(prop)) {
            String newValue = D.s(changeSet[0].getNewValue());
            String oldValue = D.s(changeSet[0].getOldValue());
            if (oldValue != null && newValue != null && !newValue.equals(oldValue)) {
                // table_field is cleared here and refilled just below by setTableField whenever
                // the row has a key.
                changeSet[0].getDataEntity().set("table_field", null);
                changeSet[0].getDataEntity().set("field_info", null);
                changeSet[0].getDataEntity().set("field_info_tag", null);
                changeSet[0].getDataEntity().set("field_defvalue", null);
                changeSet[0].getDataEntity().set("insearch", false);
                // An "entries" row is a table, not a column, so it cannot be shown in a list or be
                // required.
                if ("entries".equals(newValue)) {
                    changeSet[0].getDataEntity().set("show_inlist", false);
                    changeSet[0].getDataEntity().set("isrequired", false);
                }
            }
            String field_number = D.s(changeSet[0].getDataEntity().get("field_number"));

            setTableField(changeSet, currentIsv, field_number, newValue);

            setFieldEdit(changeSet, newValue);

            this.getView().updateView("treeentryentity", changeSet[0].getRowIndex());
            // The add-child button follows the type of the row just edited, matching what
            // entryRowClick does on selection.
            this.getView().setVisible("entries".equals(newValue), "insertsubentry");
        }
        if (changeSet.length == 1 && "field_number".equals(prop)) {
            String newValue = D.s(changeSet[0].getNewValue());
            String field_type = D.s(changeSet[0].getDataEntity().get("field_type"));
            setTableField(changeSet, currentIsv, newValue, field_type);
        }
        if (changeSet.length == 1 && "number".equals(prop)) {
            String newValue = D.s(changeSet[0].getNewValue());
            // For developer id "abc", typing "order" sets table_name to "tk_order" and then
            // rewrites number to "abc_order". A number that already starts with "abc_" is left as
            // typed.
            this.getModel().setValue("table_name", newValue == null ? null : "tk_" + newValue);
            if (newValue != null && currentIsv != null && !newValue.startsWith(currentIsv + "_")) {
                this.getModel().setValue("number", currentIsv + "_" + newValue);
            }
        }
        if (changeSet.length == 1 && "insearch".equals(prop)) {
            boolean newValue = D.x(changeSet[0].getNewValue());
            // Only switching insearch on changes show_inlist; switching it off leaves show_inlist
            // as it was.
            if (newValue) {
                changeSet[0].getDataEntity().set("show_inlist", newValue);
                this.getView().updateView("treeentryentity", changeSet[0].getRowIndex());
            }
        }
    }

    /**
     * Sets the edit-link text for types that have a settings form. Rows of other types keep
     * whatever isedit text they already hold.
     */
    private void setFieldEdit(ChangeData[] changeSet, String newValue) {
        if ("varchar".equals(newValue) || "combo".equals(newValue)) {
            changeSet[0].getDataEntity().set("isedit", ResManager.loadKDString("编辑", "IscBuildMetaDataFormPlugin_23", "isc-iscb-platform-formplugin",new Object[0]));
        }
    }


    /**
     * Entries rows get "tk_" + developer id + "_" + key + "_e", so key "lines" with id "abc" gives
     * "tk_abc_lines_e". Every other type gets "fk_" + key. A null key leaves table_field
     * unchanged.
     */
    private void setTableField(ChangeData[] changeSet, String currentIsv, String field_number, String field_type) {
        if (field_number == null) {
            return;
        }
        if ("entries".equals(field_type)) {
            changeSet[0].getDataEntity().set("table_field", "tk_" + currentIsv + "_" + field_number + "_e");
        } else {
            changeSet[0].getDataEntity().set("table_field", "fk_" + field_number);
        }
        this.getView().updateView("treeentryentity", changeSet[0].getRowIndex());

    }

    /**
     * A row index of -1 or one past the end is ignored. Otherwise the add-child button is shown
     * only for "entries" rows.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        int row = evt.getRow();
        if (-1 == row || row >= entryEntity.size()) {
            return;
        }
        String dataType = entryEntity.get(row).getString("field_type");
        this.getView().setVisible("entries".equals(dataType), "insertsubentry");
    }

    /**
     * Runs before an edited value reaches the model. Cancelling keeps the old value, and
     * updateView redraws the cell so the screen matches the model again.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        if (e.getSource() instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit) e.getSource();
            String fieldKey = fieldEdit.getKey();
            DynamicObjectCollection treeentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            int rowIndex = e.getRowIndex();
            if ("field_type".equals(fieldKey)) {
                Object newValue = e.getValue();
                String oldValue = D.s(treeentryentity.get(rowIndex).get("field_type"));
                //如果其下有子级,不允许由分录类型变为其他
                if (!"entries".equals(newValue) || "entries".equals(oldValue)) {
                    // This test runs unless a row goes from a non-entries type to "entries". A row
                    // that already has children therefore cannot have its type changed.
                    Object pkValue = treeentryentity.get(rowIndex).getPkValue();
                    if (hasChildren(treeentryentity, pkValue)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前节点原数据类型为分录，且已存在下级节点，不允许直接更改为其他类型，建议删除其下级节点后，重新定义。", "IscBuildMetaDataFormPlugin_17", "isc-iscb-platform-formplugin",new Object[0]));
                        getView().updateView("field_type", rowIndex);
                        e.setCancel(true);
                    }
                }
                // Only rows at the top level (pid 0) may become "entries", which keeps the tree to
                // one level.
                if ("entries".equals(newValue) && D.l(treeentryentity.get(rowIndex).get("pid")) != 0) {
                    getView().showTipNotification(ResManager.loadKDString("只支持一级分录。", "IscBuildMetaDataFormPlugin_18", "isc-iscb-platform-formplugin",new Object[0]));
                    getView().updateView("field_type", rowIndex);
                    e.setCancel(true);
                }
            }
            // These flags are refused on a row until it has a type, because propertyChanged clears
            // them again when the type changes.
            if ("show_inlist".equals(fieldKey) || "insearch".equals(fieldKey) || "isrequired".equals(fieldKey)) {
                if (D.s(treeentryentity.get(rowIndex).get("field_type")) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择字段类型。", "IscBuildMetaDataFormPlugin_15", "isc-iscb-platform-formplugin",new Object[0]));
                    this.getView().updateView(fieldEdit.getKey(), rowIndex);
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * Checks whether any row's pid equals the given primary key. Because equals is used, pid and
     * the key must hold the same boxed type for a match.
     */
    private boolean hasChildren(DynamicObjectCollection treeentryentity, Object id) {
        for (DynamicObject entity : treeentryentity) {
            Object pid = entity.get("pid");
            if (id.equals(pid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both controls are cast without a check, so the form must contain an entry grid
     * "treeentryentity" and a base-data field "bizapp". Only "bizapp" gets the picker listeners
     * here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid treeentryentity = (EntryGrid) this.getView().getControl("treeentryentity");
        treeentryentity.addCellClickListener(this);
        treeentryentity.addRowClickListener(this);
        treeentryentity.addHyperClickListener(this);
        BasedataEdit baseentity = (BasedataEdit) this.getView().getControl("bizapp");
        baseentity.addBeforeF7SelectListener(this);
        baseentity.addAfterF7SelectListener(this);
    }

    /**
     * Picking a business unit requires an application first. Picking an application is limited to
     * entries whose isv equals the current developer id.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if ("bizunit".equals(fieldKey)) {
            DynamicObject obj = (DynamicObject) this.getModel().getValue("bizapp");
            if (obj == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择所属应用。", "IscBuildMetaDataFormPlugin_19", "isc-iscb-platform-formplugin",new Object[0]));
                e.setCancel(true);
            }
        } else if ("bizapp".equals(fieldKey)) {
            String currentIsv = ISVService.getISVInfo().getId();
            if (currentIsv == null) {
                getView().showTipNotification(ResManager.loadKDString("当前开发商标识为空,不允许生成元数据。", "IscBuildMetaDataFormPlugin_16", "isc-iscb-platform-formplugin",new Object[0]));
                e.setCancel(true);
            }
            e.addCustomQFilter(new QFilter("isv", "=", currentIsv));
        }
    }

    /**
     * After an application is chosen, the business-unit combo is rebuilt from that application's
     * function packets.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        if ("bizapp".equals(((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey())) {
            initBizUnitComb();
        }
    }

    /**
     * Copies the application's dbroute into the model. With no application chosen, the combo is
     * set to an empty list.
     */
    private void initBizUnitComb() {
        DynamicObject obj = (DynamicObject) this.getModel().getValue("bizapp");
        List<Map<String, Object>> list = new ArrayList<>();
        if (obj != null) {
            this.getModel().setValue("dbroute", obj.get("dbroute"));
            list = getUnitListData(obj.getString("id"));
        }
        setBizUnitComb(list);
    }

    /**
     * Each combo item uses the packet name as its caption and the packet id as its value.
     */
    private void setBizUnitComb(List<Map<String, Object>> list) {
        ComboEdit bizUnit = (ComboEdit) this.getView().getControl("bizunit");
        if (bizUnit != null) {
            List<ComboItem> comboItems = new ArrayList<>(list.size());
            for (Map<String, Object> map : list) {
                comboItems.add(new ComboItem(new LocaleString(D.s(map.get("name"))), D.s(map.get("id"))));
            }
            bizUnit.setComboItems(comboItems);
        }
    }

    /**
     * Uses no form state: it loads the application's metadata from the cache and builds one map
     * per function packet. An unknown id gives an empty list. setBizUnitComb reads only the "name"
     * and "id" entries.
     */
    public static List<Map<String, Object>> getUnitListData(String bizAppId) {
        List<Map<String, Object>> array = new ArrayList<>();
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (appMetadata != null) {
            String appType = appMetadata.getDevType();
            for (AppFunctionPacketElement funcPacket : appMetadata.getAppFunctionPackets()) {
                Map<String, Object> map = new HashMap<>();
                String unitId = funcPacket.getId();
                map.put("id", unitId);
                map.put("number", funcPacket.getNumber());
                map.put("name", funcPacket.getName().toString());
                map.put("description", funcPacket.getDescription());
                map.put("bizappid", appMetadata.getId());
                map.put("parentid", funcPacket.getParentId());
                map.put("unittype", funcPacket.getType());
                map.put("apptype", appType);
                array.add(map);
            }
        }
        return array;
    }


    /**
     * view_form opens the generated form, using the number as its form id. new_entry adds a row at
     * the current level. import_json opens the text-entry dialog, whose result returns to
     * closedCallBack under the same action id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String operateKey = oper.getOperateKey();
            // The entity id is tested again here, since it is the same condition beforeDoOperation
            // used to allow the operation.
            if ("view_form".equalsIgnoreCase(operateKey)) {
                if (D.s(getModel().getValue("entityid")) != null) {
                    String form = D.s(getModel().getValue("number"));
                    FormOpener.showModalForm(this, form, null, Collections.<String, Object>emptyMap(), null);
                }
            } else if ("new_entry".equals(operateKey)) {
                // Nothing is added when no row is current.
                DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                int row = getModel().getEntryCurrentRowIndex("treeentryentity");
                if (row == -1) {
                    return;
                }
                // Copying pid makes the new row a sibling of the current one. If the current row
                // is a child of entries row 123, the new row also gets pid 123.
                long pid = treeentryentity.get(row).getLong("pid");
                DynamicObjectType type = treeentryentity.getDynamicObjectType();
                DynamicObject obj = new DynamicObject(type);
                obj.set("pid", pid);
                this.getModel().createNewEntryRow("treeentryentity", row, obj);
                getView().updateView("treeentryentity");
            } else if ("import_json".equals(operateKey)) {
                // The text passed under ok_tips warns that an import overwrites the existing
                // model, matching initCollection clearing every row.
                Map<String, Object> map = new HashMap<>();
                map.put("ok_tips", ResManager.loadKDString("使用json数据生成会覆盖原有中间表模型,确定要使用吗？", "IscBuildMetaDataFormPlugin_24", "isc-iscb-platform-formplugin",new Object[0]));
                FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("json导入", "IscBuildMetaDataFormPlugin_25", "isc-iscb-platform-formplugin",new Object[0]),
                        map,
                        "import_json");
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The save button is hidden whenever SystemContext.isProcEnv() returns true.
        this.getView().setVisible(!SystemContext.isProcEnv(), "bar_save");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Refills the business-unit combo for a record loaded with an application already set. The
        // afterF7Select event only covers a fresh pick.
        initBizUnitComb();
        DynamicObjectCollection treeentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        for (DynamicObject object : treeentryentity) {
            String field_type = D.s(object.get("field_type"));
            if ("varchar".equals(field_type) || "combo".equals(field_type)) {
                object.set("isedit", ResManager.loadKDString("编辑", "IscBuildMetaDataFormPlugin_23", "isc-iscb-platform-formplugin",new Object[0]));
            }
        }
        this.getView().updateView("treeentryentity");
        // Setting the link text marks the data as changed, so the flag is reset to stop a
        // just-loaded record from looking modified.
        this.getModel().setDataChanged(false);
    }


    /**
     * Returns null when no entity has been generated yet or no runtime metadata is found.
     * Otherwise every metadata item is matched by key against the rows. Rows whose key has no
     * metadata item count as new fields and are not compared.
     */
    private String checkMeteDateFieldType() {
        String formId = D.s(this.getModel().getValue("entityid"));
        if (formId == null) {
            return null;
        }
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
        if (metadata == null) {
            return null;
        }
        DynamicObjectCollection treeentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        List<EntityItem<?>> items = metadata.getItems();
        // For each item, only the first row with the same key is compared before the break. Any
        // duplicate keys have already been rejected by checkRepeatField earlier in the save.
        for (EntityItem<?> item : items) {
            for (DynamicObject object : treeentryentity) {
                String filedKey = D.s(object.get("field_number"));
                String field_type = D.s(object.get("field_type"));
                if (item.getKey().equals(filedKey)) {
                    String compareTypeRes = compareFieldType(filedKey, field_type, item);
                    if (compareTypeRes != null) {
                        return compareTypeRes;
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Compares the exact class, not instanceof, so a subclass of one of these field classes counts
     * as a mismatch. There is no pair for "entries", so any metadata item whose key matches an
     * entries row produces the message. For example, an "int" row against a DecimalField gives the
     * message naming that key.
     */
    private String compareFieldType(String filedKey, String field_type, EntityItem<?> item) {
        Class<?> aClass = item.getClass();
        if ("varchar".equals(field_type) && aClass == TextField.class) {
            return null;
        }
        if ("time".equals(field_type) && aClass == DateTimeField.class) {
            return null;
        }
        if ("decimal".equals(field_type) && aClass == DecimalField.class) {
            return null;
        }
        if ("int".equals(field_type) && aClass == IntegerField.class) {
            return null;
        }
        if ("long".equals(field_type) && aClass == BigIntField.class) {
            return null;
        }
        if ("combo".equals(field_type) && aClass == ComboField.class) {
            return null;
        }
        if ("checkbox".equals(field_type) && aClass == CheckBoxField.class) {
            return null;
        }
        return String.format(ResManager.loadKDString("字段标识【%s】当前配置的字段类型与元数据上已有字段类型不一致。", "FieldCfgHelper_0", "isc-iscb-platform-core",new Object[0]), filedKey);
    }


    /**
     * Only the isedit column reacts. The row's type, its parsed field_info_tag and its index go to
     * the helper form, whose result returns to closedCallBack as "field_setting".
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int index = hyperLinkClickEvent.getRowIndex();
        String field_key = hyperLinkClickEvent.getFieldName();
        if ("isedit".equalsIgnoreCase(field_key)) {
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            if (entryEntity.isEmpty()) {
                return;
            }
            DynamicObject object = entryEntity.get(index);
            if (object != null) {
                String field_type = D.s(object.getString("field_type"));
                Map<String, Object> map = new HashMap<>();
                map.put("field_type", field_type);
                map.put("field_info_tag", Json.toObject(D.s(object.get("field_info_tag"))));
                map.put("row_index", index);
                String entity = "isc_buildmeta_field_help";
                // Combo rows get their own helper form; every other type uses the general field
                // helper.
                if ("combo".equals(field_type)) {
                    entity = "isc_buildmeta_combo_help";
                }
                FormOpener.showModalForm(this, entity, null, map, "field_setting");

            }
        }
    }
}
