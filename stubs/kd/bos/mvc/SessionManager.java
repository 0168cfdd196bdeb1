// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

/** The one user session: finds the views open in it by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }
}
