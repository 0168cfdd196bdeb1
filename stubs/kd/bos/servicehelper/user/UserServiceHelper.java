// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;

/** The platform's users (entity bos_user); the current one is the user of the settings. */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user's record; its name is a multi-language text (the settings' name when the user has no record). */
    public static DynamicObject getCurrentUser(String selectProperties) {
        // selectProperties is ignored: only id, name and number are set, where the platform loads
        // the properties it names.
        DynamicObject stored = Store.load(getCurrentUserId(), "bos_user");
        DynamicObject u = Store.newObject("bos_user");
        u.set("id", getCurrentUserId());
        Object name = stored != null && stored.get("name") != null ? stored.get("name") : RequestContext.get().getUserName();
        u.set("name", new LocaleString(String.valueOf(name)));
        u.set("number", stored == null ? null : stored.get("number"));
        return u;
    }
}
