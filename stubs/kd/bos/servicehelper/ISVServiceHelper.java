// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper;

import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;

/** The developer (ISV) of this environment, as the ISV service gives it. */
public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        return ISVService.getISVInfo();
    }
}
