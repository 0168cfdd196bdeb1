// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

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

    /**
     * The attachments kept with a record by its form's attachment panel (saved with the record):
     * name and url of each, in upload order. Here they are rows of t_bos_attachment.
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        try (Connection cn = Store.connect(); PreparedStatement ps = cn.prepareStatement(
                "SELECT fname, furl FROM t_bos_attachment WHERE fformid = ? AND fpkid = ? AND fkey = ? ORDER BY fseq")) {
            ps.setString(1, formId);
            ps.setString(2, String.valueOf(pkId));
            ps.setString(3, attachKey);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> a = new HashMap<>();
                    a.put("name", rs.getString(1));
                    a.put("url", rs.getString(2));
                    list.add(a);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** Keeps the files of an attachment panel with a saved record, in place of those it kept before. */
    public static void saveAttachments(String formId, Object pkId, String attachKey, List<Map<String, Object>> files) {
        try (Connection cn = Store.connect()) {
            try (PreparedStatement ps = cn.prepareStatement("DELETE FROM t_bos_attachment WHERE fformid = ? AND fpkid = ? AND fkey = ?")) {
                ps.setString(1, formId);
                ps.setString(2, String.valueOf(pkId));
                ps.setString(3, attachKey);
                ps.executeUpdate();
            }
            int seq = 0;
            for (Map<String, Object> f : files) {
                try (PreparedStatement ps = cn.prepareStatement(
                        "INSERT INTO t_bos_attachment (fformid, fpkid, fkey, fseq, fname, furl) VALUES (?, ?, ?, ?, ?, ?)")) {
                    ps.setString(1, formId);
                    ps.setString(2, String.valueOf(pkId));
                    ps.setString(3, attachKey);
                    ps.setInt(4, ++seq);
                    ps.setString(5, String.valueOf(f.get("name")));
                    ps.setString(6, String.valueOf(f.get("url")));
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
