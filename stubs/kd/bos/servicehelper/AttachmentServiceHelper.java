// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper;

import java.util.Map;

/** Attachments of records. */
public class AttachmentServiceHelper {

    /**
     * Whether the attachment is only uploaded (a temporary file), not yet kept with a record: here
     * every upload is a file on this machine (file: URL) or in the temporary file cache.
     */
    public static boolean isTempAttachment(Map<String, ?> attachment) {
        Object url = attachment == null ? null : attachment.get("url");
        return url != null && (url.toString().startsWith("file:") || url.toString().contains("tempfile/download.do"));
    }
}
