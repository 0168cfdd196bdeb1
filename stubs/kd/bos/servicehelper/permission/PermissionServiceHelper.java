// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper.permission;

import java.util.Arrays;

import kd.bos.host.Settings;

/** The platform's permissions: the administrators are the user ids of the setting admin.users. */
public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        return Arrays.asList(Settings.get("admin.users", "1").split("\\s*,\\s*")).contains(String.valueOf(userId));
    }

    /** The users holding a role: the user ids of the setting role.NUMBER, comma-separated. */
    public static java.util.List<Long> getUsersByRoleNum(String roleNumber) {
        java.util.List<Long> users = new java.util.ArrayList<>();
        for (String id : Settings.get("role." + roleNumber, "").split("\\s*,\\s*")) {
            if (!id.isEmpty()) {
                users.add(Long.valueOf(id));
            }
        }
        return users;
    }
}
