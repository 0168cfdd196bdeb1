// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.url;

import kd.bos.host.Settings;

public class UrlService {
    public static String getDomainContextUrl() {
        return Settings.get("url", "http://localhost:8080/ierp");
    }
}
