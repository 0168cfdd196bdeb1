/*
 * Keeps an in-memory map for this process from each download URL to the app and entity it was
 * offered for, and rejects file paths that could leave their root.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.except.IscBizException;

/** Files offered for download, and checks of file paths given by callers. */
public final class FileUtil {

    private static final Map<String, String> DOWNLOADS = new ConcurrentHashMap<>();

    private FileUtil() {
    }

    /** Lets the users of the entity (in the app) download the temporary file at the URL. */
    public static void addDownloadPermission(String entity, String url, String appId) {
        // Offering the same URL a second time replaces the entry from the first offer.
        DOWNLOADS.put(url, appId + "/" + entity);
    }

    /** The "app/entity" a download URL was offered for, or null. */
    public static String getDownloadPermission(String url) {
        return DOWNLOADS.get(url);
    }

    /** A relative path inside its root: no "..", no leading slash or drive. */
    public static void checkFilePath(String path) {
        // Rejects null, ".." anywhere (even "a..b"), a leading "/" or "\", and any colon, which
        // also excludes drive letters. "data/a.txt" passes.
        if (path == null || path.contains("..") || path.startsWith("/") || path.startsWith("\\") || path.contains(":")) {
            throw new IscBizException(String.format("文件路径（%s）不合法。", path));
        }
    }
}
