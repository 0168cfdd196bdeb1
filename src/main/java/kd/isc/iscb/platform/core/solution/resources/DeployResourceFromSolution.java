/*
 * Loads one solution package by number at construction and answers every later question from that
 * loaded copy. loadDependencies walks breadth-first from a starting row. It parses the row's
 * content and gathers every reference key found anywhere in the nested structure. It then adds
 * each dependent row whose type and res_pk give a matching key and queues that row to be scanned
 * in turn. Keys on both sides come from SolutionUtil.getFullKey, so a reference matches a row only
 * when its $entityname equals the row's type and its id keys the same as res_pk.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * The resources of one solution package to deploy: a main resource row and the dependent rows it
 * needs. A resource's content refers to another resource by a nested object holding that
 * resource's "$entityname" and "id"; the dependencies of a main resource are the package's
 * dependent rows it refers to, and theirs in turn.
 */
public class DeployResourceFromSolution {

    private final DynamicObject solution;

    public DeployResourceFromSolution(String solutionNumber) {
        // Only id and the two entries are loaded, once; later changes to the package are not seen
        // by this object.
        solution = BusinessDataServiceHelper.loadSingle("isc_solution_center", "id,main_resources,ref_resources",
                new QFilter[] {new QFilter("number", "=", solutionNumber)});
        if (solution == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("方案包%s不存在。",
                    "DeployResourceFromSolution_0", "isc-iscb-platform-core"), solutionNumber));
        }
    }

    /** The main resource row of an entry id. */
    public DynamicObject loadMain(long entryId) {
        DynamicObject row = find("main_resources", entryId);
        // Dependent rows are searched too when no main row has the id, so a dependent row can also
        // be a starting point.
        return row != null ? row : find("ref_resources", entryId);
    }

    /** The dependent rows that the resource of an entry id needs, directly or through another, in the order met. */
    public List<DynamicObject> loadDependencies(long entryId) {
        List<DynamicObject> out = new ArrayList<>();
        DynamicObject main = loadMain(entryId);
        if (main == null) {
            return out;
        }
        Set<String> seen = new HashSet<>();
        // The starting resource is marked seen first, so it is never returned as its own
        // dependency, even through a cycle.
        seen.add(SolutionUtil.getFullKey(main.getString("type"), main.getString("res_pk")));
        Deque<DynamicObject> todo = new ArrayDeque<>();
        todo.add(main);
        while (!todo.isEmpty()) {
            Set<String> refs = new HashSet<>();
            // Content that parses to neither a map nor a list yields no references.
            collectRefs(Json.toObject(todo.poll().getString("content_tag")), refs);
            for (DynamicObject ref : solution.getDynamicObjectCollection("ref_resources")) {
                String key = SolutionUtil.getFullKey(ref.getString("type"), ref.getString("res_pk"));
                // seen.add succeeds only once per key, so cycles end and each row appears once, in
                // package row order per scanned resource. If A refers to B and C and B refers to A
                // and C, the result is B then C.
                if (refs.contains(key) && seen.add(key)) {
                    out.add(ref);
                    todo.add(ref);
                }
            }
        }
        return out;
    }

    private DynamicObject find(String entry, long entryId) {
        for (DynamicObject row : solution.getDynamicObjectCollection(entry)) {
            // Matches the entry row's own pk, not res_pk.
            if (D.l(row.getPkValue()) == entryId) {
                return row;
            }
        }
        return null;
    }

    private static void collectRefs(Object content, Set<String> refs) {
        if (content instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) content;
            // A map holding both keys is a reference, and its values are still searched, so
            // references nested inside a reference are found too.
            if (m.get("$entityname") != null && m.get("id") != null) {
                refs.add(SolutionUtil.getFullKey(D.s(m.get("$entityname")), m.get("id")));
            }
            for (Object v : m.values()) {
                collectRefs(v, refs);
            }
        } else if (content instanceof Collection) {
            for (Object v : (Collection<?>) content) {
                collectRefs(v, refs);
            }
        }
    }
}
