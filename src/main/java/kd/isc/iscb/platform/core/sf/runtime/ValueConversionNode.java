/*
 * Runs a value conversion node's rows in order. Each row evaluates its source against the live
 * variables, converts the value with the rule the flow's resources resolve, and writes the result
 * to a variable or to a field of an object variable. Because all rows share the same variables, a
 * later row sees an earlier row's target.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * A value conversion node: each row converts the value of its source (a variable or a dotted path
 * into one) by the rule its resource alias names and puts the result into its target.
 */
final class ValueConversionNode {
    private ValueConversionNode() {
    }

    @SuppressWarnings("unchecked")
    static void execute(ProcessRuntime rt, Map<String, Object> node, Map<String, Object> vars) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) node.get("entryentity");
        // A node without rows changes nothing.
        for (Map<String, Object> row : rows == null ? java.util.Collections.<Map<String, Object>>emptyList() : rows) {
            String src = D.s(row.get("src_var"));
            String tar = D.s(row.get("tar_var"));
            String alias = D.s(row.get("value_conver_rule"));
            // An incomplete row throws, and the rows before it have already written their targets.
            if (src == null || tar == null || alias == null) {
                throw new IscBizException(ResManager.loadKDString("值转换的源变量、目标变量和转换规则都不能为空。",
                        "ValueConversionNode_0", "isc-iscb-platform-core"));
            }
            // The source is evaluated as an expression, so a source such as "order.amount" reads a
            // nested value.
            Object value = ValueConversionRuleFactory.convert(ruleId(rt, alias), Script.compileSimpleScript(src).eval(vars));
            // The target is split at its last dot: "order.head.amount" evaluates "order.head" and
            // puts "amount" into that map, while "amount" alone sets the variable itself.
            int dot = tar.lastIndexOf('.');
            if (dot < 0) {
                vars.put(tar, value);
            } else {
                Object owner = Script.compileSimpleScript(tar.substring(0, dot)).eval(vars);
                if (!(owner instanceof Map)) {
                    throw new IscBizException(String.format(ResManager.loadKDString("目标变量%s的上级不是对象。",
                            "ValueConversionNode_1", "isc-iscb-platform-core"), tar));
                }
                ((Map<String, Object>) owner).put(tar.substring(dot + 1), value);
            }
        }
    }

    private static long ruleId(ProcessRuntime rt, String alias) {
        // The alias is looked up in the flow's resources attribute, and only a Resource of the
        // value-conversion category gives a rule id.
        Object r = ((Map<?, ?>) rt.flow.getAttribute("resources")).get(alias);
        if (r instanceof Resource && ((Resource) r).getCategory() == ResourceCategory.ISC_VALUE_CONVER_RULE) {
            return ((Resource) r).getId();
        }
        throw new IscBizException(String.format(ResManager.loadKDString("值转换规则%s不是流程的资源。",
                "ValueConversionNode_2", "isc-iscb-platform-core"), alias));
    }
}
