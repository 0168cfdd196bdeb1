/*
 * Loads the rule by id, branches on its rule_type and returns the converted value. Nothing is
 * cached, so every call reads the rule again, and so does every sub rule of a composite. Each
 * public method starts an empty id set. The private convert passes that set down through nested
 * composites so that a cycle is refused. Mapping and table lookups both end in notFound when
 * nothing matches.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Converts a value by a value conversion rule (isc_value_conver_rule), as a data copy does for a
 * mapped field. The rule type decides how:
 * <ul>
 * <li>mapping: the value is a source record's number (or id) in the rule's mapping data
 * (isc_mapping_data, enabled rows); the result is the mapped target number.</li>
 * <li>tlb: the constant table of the rule (tlb_entryentity, src_value to tar_value).</li>
 * <li>composite: the sub rules (sub_rule_entryentity) in their order, each on the result of the one
 * before.</li>
 * </ul>
 * A value the rule does not cover is an error, unless the rule names a default value.
 */
public final class ValueConversionRuleFactory {

    private static final String ENTITY = "isc_value_conver_rule";

    private ValueConversionRuleFactory() {
    }

    /** Converts the value by the rule with the given id, as the rule's test form does. */
    public static Object test(long ruleId, String value) {
        // The value is typed as String here and Object in convert; otherwise both entry points
        // behave the same.
        return convert(ruleId, value, new HashSet<>());
    }

    /** Converts the value by the rule with the given id, as a flow's value conversion node does. */
    public static Object convert(long ruleId, Object value) {
        return convert(ruleId, value, new HashSet<>());
    }

    /**
     * path holds the ids of the rules on the current composite chain, outermost first, and is
     * shared by the whole recursion of one public call.
     */
    private static Object convert(long ruleId, Object value, Set<Long> path) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, ENTITY);
        if (rule == null) {
            throw new IscBizException(String.format("值转换规则(id=%s)不存在。", ruleId));
        }
        // This check comes after the null test, so a missing id is reported as missing; for
        // example, composite A with sub rule B, whose sub rule is A, fails here on the second
        // visit to A.
        if (!path.add(ruleId)) {
            throw new IscBizException(String.format("组合规则%s循环引用了自身。", rule.getString("number")));
        }
        String type = rule.getString("rule_type");
        Object result;
        if ("mapping".equals(type)) {
            result = byMapping(rule, value);
        } else if ("tlb".equals(type)) {
            result = byTable(rule, value);
        } else if ("composite".equals(type)) {
            // A composite with no sub rule rows returns the value unchanged.
            result = value;
            for (DynamicObject row : rule.getDynamicObjectCollection("sub_rule_entryentity")) {
                result = convert(row.getLong("sub_rule"), result, path);
            }
        } else {
            throw new IscBizException(String.format("值转换规则%s的类型(%s)不支持测试。", rule.getString("number"), type));
        }
        // Removing the id on the way out lets the same rule appear twice in a row, as in a
        // composite listing B and then B again; only a rule nested inside itself is refused.
        path.remove(ruleId);
        return result;
    }

    private static Object byMapping(DynamicObject rule, Object value) {
        String v = D.s(value);
        // source_number is tried first; the value is looked up as a source_id only when no enabled
        // row has that number.
        for (String key : new String[] { "source_number", "source_id" }) {
            QFilter filter = new QFilter("mapping_rule", "=", rule.getPkValue());
            filter.and(key, "=", v);
            filter.and("enable", "=", "1");
            DynamicObject data = BusinessDataServiceHelper.loadSingle("isc_mapping_data", "target_number",
                    new QFilter[] { filter });
            if (data != null) {
                return data.get("target_number");
            }
        }
        return notFound(rule, value);
    }

    private static Object byTable(DynamicObject rule, Object value) {
        String v = D.s(value);
        for (DynamicObject row : rule.getDynamicObjectCollection("tlb_entryentity")) {
            // Values compare as their D.s strings, so a null value matches only a row whose
            // src_value also gives null; the first matching row wins.
            if (v == null ? D.s(row.get("src_value")) == null : v.equals(D.s(row.get("src_value")))) {
                return row.get("tar_value");
            }
        }
        return notFound(rule, value);
    }

    private static Object notFound(DynamicObject rule, Object value) {
        // The default is returned as its D.s string, while a found result is returned as stored;
        // inside a composite the default is passed on to the next sub rule.
        String def = D.s(rule.get("default_value"));
        if (def != null) {
            return def;
        }
        throw new IscBizException(String.format("值转换规则%s中没有值(%s)的转换结果。", rule.getString("number"), value));
    }
}
