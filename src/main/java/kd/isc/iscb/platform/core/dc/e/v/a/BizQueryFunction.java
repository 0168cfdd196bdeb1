/*
 * Script function that queries platform entity records. call checks that the entity and the field
 * list are given, and filters turns the optional third argument into query filters. The query runs
 * through QueryServiceHelper, and DynamicObjectUtil turns the result collection into a list of
 * maps.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * bizQuery(entity, fields[, [[field, op, value], ...]]): the platform's records of the entity with
 * the fields (comma separated), filtered by the conditions (all must hold), as maps.
 */
public class BizQueryFunction implements NativeFunction {

    @Override
    public String name() {
        return "bizQuery";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length < 2) {
            throw new IllegalArgumentException("bizQuery: the entity and the fields are needed.");
        }
        // String.valueOf turns a null entity or field list into the text null rather than failing
        // here.
        return DynamicObjectUtil.objectCollection2List(QueryServiceHelper.query(String.valueOf(args[0]), String.valueOf(args[1]),
                filters(args.length > 2 ? args[2] : null)));
    }

    /** Conditions [[field, op, value], ...] as filters. */
    public static QFilter[] filters(Object conditions) {
        List<QFilter> filters = new ArrayList<>();
        // Anything but a list, null included, gives no filters, so every record is returned. Each
        // element must be a list holding at least a field and an operator, and a missing value
        // becomes null. For example, [["number", "=", "A1"]] gives one filter: number = A1.
        if (conditions instanceof List) {
            for (Object c : (List<?>) conditions) {
                List<?> f = (List<?>) c;
                filters.add(new QFilter(String.valueOf(f.get(0)), String.valueOf(f.get(1)), f.size() > 2 ? f.get(2) : null));
            }
        }
        return filters.toArray(new QFilter[0]);
    }
}
