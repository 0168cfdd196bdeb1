/*
 * Builds the automatic matching job of a mapping rule. The job loads the base data of the rule's
 * source and target schemas, indexes the target rows by number and by name, and drops source rows
 * that already have mapping data. It saves one mapping row for each remaining source row that
 * finds a target. The run is logged against the rule through LoggedJob.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * Automatic matching of a mapping rule (isc_value_conver_rule of type "mapping"): each source base
 * data record that has no mapping yet is matched to the target base data record with the same
 * number, or else the same name, and the pair is kept as mapping data (isc_mapping_data).
 */
public final class SyncBaseDataTask {

    private SyncBaseDataTask() {
    }

    /** The matching job of the rule; its owner is the rule. */
    public static Job createMapJob(long ruleId) {
        return new MapJob(ResManager.loadKDString("自动匹配", "SyncBaseDataTask_0", "isc-iscb-platform-core"), ruleId);
    }

    static final class MapJob extends LoggedJob {
        MapJob(String title, long ruleId) {
            super(title, ruleId);
        }

        @Override
        protected void execute() {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(getOwnerId(), "isc_value_conver_rule");
            if (rule == null) {
                throw new IscBizException(String.format("值转换规则(id=%s)不存在。", getOwnerId()));
            }
            // Checked before run, so a missing rule fails without a log row.
            run("mapping_rule", () -> match(rule));
        }

        private int match(DynamicObject rule) {
            DynamicObject[] src = basicData(rule.getLong("source_data_schema_id"));
            DynamicObject[] tar = basicData(rule.getLong("target_data_schema_id"));
            Map<String, DynamicObject> byNumber = new HashMap<>();
            Map<String, DynamicObject> byName = new HashMap<>();
            for (DynamicObject t : tar) {
                String number = D.s(t.get("number"));
                if (number != null && !number.isEmpty()) {
                    // putIfAbsent keeps the first target row when numbers repeat; empty numbers
                    // and names are not indexed, so they never match.
                    byNumber.putIfAbsent(number, t);
                }
                String name = D.s(t.get("name"));
                if (name != null && !name.isEmpty()) {
                    byName.putIfAbsent(name, t);
                }
            }
            Set<String> mapped = new HashSet<>();
            // Source oids that already have mapping data under this rule are skipped, so a second
            // run only adds new pairs.
            for (DynamicObject m : BusinessDataServiceHelper.load("isc_mapping_data", "source_id",
                    new QFilter[] { new QFilter("mapping_rule", "=", rule.getPkValue()) })) {
                mapped.add(D.s(m.get("source_id")));
            }
            // The total is every source row, while worked() counts only the new mappings, so
            // skipped and unmatched rows leave success below total.
            total(src.length);
            int n = 0;
            for (DynamicObject s : src) {
                check();
                if (mapped.contains(D.s(s.get("oid")))) {
                    continue;
                }
                // Number wins over name. A source row numbered "A01" and named "Steel" maps to the
                // target numbered "A01" even if another target is named "Steel".
                DynamicObject t = byNumber.get(D.s(s.get("number")));
                if (t == null) {
                    t = byName.get(D.s(s.get("name")));
                }
                if (t == null) {
                    continue;
                }
                DynamicObject m = BusinessDataServiceHelper.newDynamicObject("isc_mapping_data");
                // The number is a hash of the rule id and source oid, so the same pair always gets
                // the same number.
                m.set("number", Hash.mur64(rule.getPkValue(), s.get("oid")));
                m.set("mapping_rule", rule.getPkValue());
                m.set("source_id", s.get("oid"));
                m.set("source_number", s.get("number"));
                m.set("source_name", s.get("name"));
                m.set("target_data", t.getPkValue());
                m.set("target_id", t.get("oid"));
                m.set("target_number", t.get("number"));
                m.set("target_name", t.get("name"));
                m.set("enable", "1");
                m.set("createtime", new Timestamp(System.currentTimeMillis()));
                SaveServiceHelper.save(new DynamicObject[] { m });
                worked();
                n++;
            }
            return n;
        }

        private static DynamicObject[] basicData(long dataSchemaId) {
            return BusinessDataServiceHelper.load("isc_basic_data", "oid,number,name",
                    new QFilter[] { new QFilter("dataschema", "=", dataSchemaId) });
        }
    }
}
