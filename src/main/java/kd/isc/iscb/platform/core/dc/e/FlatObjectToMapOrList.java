/*
 * Script function that turns platform records and JSON text into plain maps and lists a script can
 * walk. The check order matters: a record collection is tested before a single record, and any
 * string is handed to Json.toObject, whether or not it holds JSON.
 */
package kd.isc.iscb.platform.core.dc.e;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * flatObjectToMapOrList(value): a platform record as a map (its entries as lists of maps, its
 * references as their ids), records as a list of maps, JSON text as maps and lists; other values
 * as they are.
 */
public class FlatObjectToMapOrList implements NativeFunction {

    @Override
    public String name() {
        return "flatObjectToMapOrList";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // A call with no arguments returns null.
        Object value = args.length == 0 ? null : args[0];
        if (value instanceof DynamicObjectCollection) {
            return DynamicObjectUtil.objectCollection2List((DynamicObjectCollection) value);
        }
        if (value instanceof DynamicObject) {
            return DynamicObjectUtil.object2Map((DynamicObject) value);
        }
        if (value instanceof String) {
            return Json.toObject((String) value);
        }
        return value;
    }
}
