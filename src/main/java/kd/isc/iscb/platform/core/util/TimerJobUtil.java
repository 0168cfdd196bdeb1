/*
 * Finds a user's id in bos_user by user number with a single-row query.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Users of timed jobs, by their number. */
public class TimerJobUtil {

    /** The id of the user with the number, or null when there is none. */
    public static Object getUserIdByNumber(String number) {
        // A null number returns null without querying.
        if (number == null) {
            return null;
        }
        // Only the id field is selected, and the number must match exactly.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter("number", "=", number)});
        return user == null ? null : user.get("id");
    }
}
