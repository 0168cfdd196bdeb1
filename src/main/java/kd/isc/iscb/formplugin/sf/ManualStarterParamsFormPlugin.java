/*
 * Collects values for a service flow's start parameters before a manual start and hands them back
 * to the parent view. beforeBindData turns the params list into one entry row per parameter, with
 * the value pre-filled from init_value. propertyChanged keeps each row's plain value and
 * expression mutually exclusive. beforeDoOperation blocks confirmation while any row has neither.
 * After a successful confirm, afterDoOperation evaluates the rows, returns them, sets the
 * confirm_button page-cache flag and closes the view. beforeClosed reads that flag and sends
 * "exit_debug" to the parent whenever the view closes without it.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 手工启动参数设置
 */
public class ManualStarterParamsFormPlugin extends AbstractFormPlugin implements Const {

    static {
        // Runs once when the class is loaded, before evalValue can evaluate any expression.
        Functions.init();
    }

    private static final String FIELD_VALUE = "value";
    private static final String EXPRESS_VALUE = "express_value";
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 取出参数值显示控件
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        // When flow_id yields null, only a tip is shown and no parameter rows are built.
        String flowId = D.s(params.get("flow_id"));
        if (flowId == null) {
            getView().showTipNotification(ResManager.loadKDString("流程ID为空。",
                "ManualStarterParamsFormPlugin_0", "isc-iscb-platform-formplugin", new Object[] {}));
        } else {
            // Each map in the params list becomes one row. The cast is unchecked, so any other
            // element type would fail in showParams.
            List<Map<String, Object>> variables = (List)params.get("params");
            showParams(variables);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // An event with no change set leaves the rows and the view as they are.
        if (ObjectUtils.isEmpty(changeSet)) {
            return;
        }
        // Only the row of the first change is examined.
        DynamicObject dataEntity = changeSet[0].getDataEntity();
        if (FIELD_VALUE.equals(name)) {
            Object express_value = dataEntity.get(EXPRESS_VALUE);
            // The type column holds what EditorUtil.getDynamicType returned for the row. If it
            // contains "List", a typed value is rejected and cleared, so such rows can only be set
            // by expression.
            if (D.s(dataEntity.get("type")).contains("List")) {
                // 多值类型参数只能使用表达式赋值
                getView().showTipNotification(String.format(ResManager.loadKDString("参数 %s 为多值类型，请使用表达式赋值。",
                    "ManualStarterParamsFormPlugin_5", "isc-iscb-platform-formplugin", new Object[] {}), dataEntity.get("name")));
                dataEntity.set(FIELD_VALUE, null);
            } else if (!StringUtil.isEmpty(D.s(express_value))) {
                dataEntity.set(EXPRESS_VALUE, null);
            }
        } else if (EXPRESS_VALUE.equals(name)) {
            Object value = dataEntity.get(FIELD_VALUE);
            // This is the mirror rule: entering an expression clears the plain value.
            if (!StringUtil.isEmpty(D.s(value))) {
                dataEntity.set(FIELD_VALUE, null);
            }
        }
        // The row fields were set directly on the data entity, so the view is refreshed to show
        // them.
        getView().updateView();
    }

    private void showParams(List<Map<String, Object>> variables) {
        DynamicObjectCollection entries = getModel().getEntryEntity(ENTRY_ENTITY);
        // The entry is cleared first so that binding again does not duplicate rows.
        entries.clear();

        for (Map<String, Object> var : variables) {
            DynamicObject item = entries.addNew();
            item.set("name", var.get("name"));
            item.set("class_type", var.get("class_type"));
            item.set("var_desc", var.get("var_desc"));
            String category = D.s(var.get("category"));
            String type = D.s(var.get("type"));
            item.set("type", EditorUtil.getDynamicType(category, type));
            item.set("is_array", D.x(var.get("is_array")));
            item.set("init_value", var.get("init_value"));
            // Pre-filling the value with init_value lets rows that have an initial value pass the
            // empty check without user input.
            item.set(FIELD_VALUE, var.get("init_value"));

        }
        getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only Donothing operations with the returndata key are validated. Every other operation
        // passes through.
        if (source instanceof Donothing) {
            if (!"returndata".equals(((Donothing)source).getOperateKey())) {
                return; // 不是点击 确认按钮
            }
            // 校验每行参数值不能为空
            DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_ENTITY);
            // The row number is 1-based and the loop stops at the first empty row. For example, if
            // row 1 has a value and row 2 has neither, the tip names row 2 and the operation is
            // cancelled.
            int i = 1;
            for (DynamicObject o : collection) {
                String value = o.getString(FIELD_VALUE);
                String express_value = o.getString(EXPRESS_VALUE);
                if (StringUtil.isEmpty(value) && StringUtil.isEmpty(express_value)) {
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("第%s行参数值不能为空。", "ManualStarterParamsFormPlugin_6",
                            "isc-iscb-platform-formplugin", new Object[] {}), i));
                    args.setCancel(true);
                    break;
                }
                i++;
            }
        }
    }

    // 页面关闭 事件
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing without confirming, for instance by cancelling, leaves the flag unset, so the
        // parent receives the plain string "exit_debug" instead of a data map.
        if (null == getView().getPageCache().get("confirm_button")) {
            getView().returnDataToParent("exit_debug");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // A null or failed operation result returns nothing and leaves the page open.
        if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess()) {
            if (evt.getOperateKey().equals("returndata")) {
                try {
                    // If evaluation throws, the flag is never set and the page stays open with the
                    // error shown. Closing it afterwards therefore sends "exit_debug".
                    returnData();
                    // The flag is set once the values are returned and before close, so
                    // beforeClosed does not also send "exit_debug".
                    getView().getPageCache().put("confirm_button", "true"); // 点击了确定按钮
                    getView().close();
                } catch (Exception e) {
                    FormOpener.showErrorMessage(getView(), e);
                }
            }
        }
    }

    // 传递参数
    private void returnData() {
        // The values are collected in row order, which is the order of the params list they were
        // built from.
        List<Object> values = getValues();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // A new map copied from the custom parameters carries every original key to the parent,
        // plus the evaluated list under "values".
        Map<String, Object> data = new HashMap(params);
        data.put("values", values);

        getView().returnDataToParent(data);
    }

    private List<Object> getValues() {
        DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_ENTITY);
        List<Object> values = new ArrayList<>(collection.size());
        for (DynamicObject o : collection) {
            String value = o.getString(FIELD_VALUE);
            String express_value = o.getString(EXPRESS_VALUE);
            // A non-empty plain value takes precedence over the expression. The expression is
            // evaluated only when the value is empty.
            if (StringUtil.isEmpty(value)) {
                values.add(evalValue(express_value));
            } else {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * 表达式转为值
     */
    private Object evalValue(String express_value) {
        // A null expression gives a null value instead of being compiled.
        if (express_value == null) {
            return null;
        }
        // Three forms are handled. "#{...}" is passed whole, delimiters included, to
        // ExprEvaluator. "<%...%>" has the two-character delimiters stripped, so "<%1+2%>"
        // compiles the text "1+2". Any other text is compiled as a simple script as it stands.
        if (express_value.startsWith("#{") && express_value.endsWith("}")) {
            return ExprEvaluator.calc(express_value, null, null, null);
        } else if (express_value.startsWith("<%") && express_value.endsWith("%>")) {
            String s = express_value.substring(2, express_value.length() - 2);
            Script script = Script.compileSimpleScript(s);
            return script.eval();
        } else {
            Script script = Script.compileSimpleScript(express_value);
            return script.eval();
        }
    }

}
