// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.mvc.cache;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.host.FormView;
import kd.bos.host.Host;

/** The page cache of an open page, found by its page id (empty when the page is gone). */
public class PageCache implements IPageCache {
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private IPageCache cache() {
        FormView v = Host.view(pageId);
        return v == null ? null : v.getPageCache();
    }

    public String get(String key) {
        IPageCache c = cache();
        return c == null ? null : c.get(key);
    }

    public void put(String key, String value) {
        IPageCache c = cache();
        if (c != null) {
            c.put(key, value);
        }
    }

    public void put(Map<String, String> values) {
        IPageCache c = cache();
        if (c != null) {
            c.put(values);
        }
    }

    public void remove(String key) {
        IPageCache c = cache();
        if (c != null) {
            c.remove(key);
        }
    }

    public Map<String, String> getAll() {
        IPageCache c = cache();
        return c == null ? new java.util.HashMap<>() : c.getAll();
    }
}
