// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.isv;

import kd.bos.host.Settings;

/** The developer (ISV) of this environment, from the setting isv.id (name: isv.name). */
public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(Settings.get("isv.id", ""), Settings.get("isv.name", Settings.get("isv.id", "")));
    }
}
