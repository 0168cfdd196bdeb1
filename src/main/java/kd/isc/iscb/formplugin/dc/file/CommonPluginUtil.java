/*
 * Collects parameter names from whichever parameter entry the form has, then walks the filter rows
 * in order and stops at the first bad one; the result is true when a problem was found, not when
 * the rows are valid.
 */
package kd.isc.iscb.formplugin.dc.file;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;

/** Checks shared by the scheme and start scheme forms. */
public final class CommonPluginUtil {

    private CommonPluginUtil() {
    }

    /**
     * Checks the filter rows (filter_entries): a row with a column needs a value to compare with
     * (fixed, or a parameter), unless it compares with null, and a parameter it names must be one
     * of the parameter rows (param_entries, or a start scheme's params_entryentity). Shows the first problem as a tip and gives true then.
     */
    public static boolean checkFilterEntries(IFormView view, IDataModel model) {
        Set<String> params = new HashSet<>();
        // the scheme's parameter rows, or a start scheme's
        for (String entry : new String[] {"param_entries", "params_entryentity"}) {
            // Only one of the two entries exists on a given form, so the property check decides
            // which one is read.
            if (model.getDataEntity(true).containsProperty(entry)) {
                for (DynamicObject p : model.getEntryEntity(entry)) {
                    String name = D.s(p.get("params_name"));
                    if (name != null) {
                        params.add(name);
                    }
                }
            }
        }
        for (DynamicObject row : model.getEntryEntity("filter_entries")) {
            String column = D.s(row.get("filter_column"));
            if (column == null) {
                continue;
            }
            String compare = D.s(row.get("filter_compare"));
            if ("is null".equals(compare) || "is not null".equals(compare)) {
                continue;
            }
            String var = D.s(row.get("filter_value_var"));
            // A missing value is reported before an unknown parameter; a row with both a fixed
            // value and a parameter is still checked against the list.
            if (var == null && D.s(row.get("filter_value_fixed")) == null) {
                view.showTipNotification(String.format("条件字段：%s 未填写比较值或参数。", column));
                return true;
            }
            // For example, column amount with compare = and parameter p1, when no parameter row is
            // named p1, gives the second tip and true.
            if (var != null && !params.contains(var)) {
                view.showTipNotification(String.format("条件字段：%s 引用的参数（%s）不在参数列表中。", column, var));
                return true;
            }
        }
        return false;
    }
}
