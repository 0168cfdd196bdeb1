// Stand-in for the platform's GAI privacy service (cloud "ai", app "gai"): whether the current user
// has agreed to the AI privacy agreement. See README, "Stand-ins".
package standin.llm;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.host.Settings;

/**
 * The users who agreed on the platform's agreement page (gai_privacy_agreement) are the ids of the
 * setting gai.privacy.agreed (comma separated; none by default).
 */
public class GaiPrivacyService {
    public Boolean isUserAgree() {
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        return Arrays.asList(Settings.get("gai.privacy.agreed", "").split(",")).contains(user);
    }
}
