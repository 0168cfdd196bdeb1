// Stand-in for the key management service of another application (cloud "isc", app "kem"), which
// isn't here: it gives a link's callback address, made of this platform's server URL (setting url)
// and the link's id (nothing answers there). See README, "Stand-ins".
package standin.kem;

import kd.bos.host.Settings;

public class KemEncryptionService {

    /** The callback address of the link with this id. */
    public String getBaseAuthUrl(Object linkId) {
        return Settings.get("url", "http://localhost:8080/ierp") + "/kapi/isc/kem/callback/" + linkId;
    }
}
