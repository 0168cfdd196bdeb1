/*
 * Serves the attachment nodes and the SMTP node's attachments through AttachmentServiceHelper,
 * keyed by the data schema's fullname, the record's id and the panel or field key. Files pass
 * through the common temp-file cache. A download reads the bytes behind an attachment's URL, and
 * an upload first stores the bytes there, then saves the resulting URL in the attachment list.
 * Flow variables are read and written through MailNodes.value and MailNodes.put.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The attachment nodes of this system: get the first attachment of a record (the data schema's
 * variable) under an attachment panel or field into a file variable, or upload a file variable as
 * a new attachment there, after those it has (named after the variable; its URL goes into the
 * result variable). A
 * file's content is kept in the variable as Base64 text, as the FTP nodes keep it.
 */
final class AttachmentNodes {
    private AttachmentNodes() {
    }

    @SuppressWarnings("unchecked")
    static void execute(NodeCategory category, Map<String, Object> node, Map<String, Object> vars) {
        // The record comes from the variable the data schema setting points to, and its id is the
        // key used in every attachment call.
        Map<String, Object> schema = (Map<String, Object>) node.get("data_schema");
        String entity = schema == null ? null : D.s(schema.get("fullname"));
        Object record = MailNodes.value(vars, schema);
        Object pk = record instanceof Map ? ((Map<String, Object>) record).get("id") : null;
        // The attach_panel value is passed to D.s first and the attach_field value second to pick
        // the key.
        String key = D.s(node.get("attach_panel"), D.s(node.get("attach_field")));
        // Checked before either branch, so neither download nor upload calls the attachment
        // service without all three values.
        if (entity == null || pk == null || key == null) {
            throw new IscBizException(ResManager.loadKDString("附件节点需要单据（含id）和附件面板或附件字段。",
                    "AttachmentNodes_0", "isc-iscb-platform-core"));
        }
        // Any category other than GetFileFromIerp is handled as an upload.
        if (category == NodeCategory.GetFileFromIerp) {
            List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments(entity, pk, key);
            if (files.isEmpty()) {
                throw new IscBizException(String.format(ResManager.loadKDString("单据%1$s(%2$s)的%3$s没有附件。",
                        "AttachmentNodes_1", "isc-iscb-platform-core"), entity, pk, key));
            }
            // Only the first attachment in the returned list is read, and its bytes are stored as
            // Base64 text.
            MailNodes.put(vars, node.get("result_var"), Base64.getEncoder().encodeToString(read(files.get(0))));
        } else {
            Object file = MailNodes.value(vars, node.get("upload_var"));
            // The upload variable may hold raw bytes or Base64 text. Any other value is turned
            // into a string and decoded, and the decoder throws on text that is not valid Base64.
            byte[] data = file instanceof byte[] ? (byte[]) file : file == null ? null : Base64.getDecoder().decode(D.s(file));
            if (data == null) {
                throw new IscBizException(ResManager.loadKDString("要上传的文件变量为空。", "FtpNodes_1", "isc-iscb-platform-core"));
            }
            // upload_var must be a map with a var entry; that variable's name becomes the
            // attachment's file name.
            String name = D.s(((Map<String, Object>) node.get("upload_var")).get("var"));
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(data), 7200);
            Map<String, Object> attachment = new java.util.HashMap<>();
            attachment.put("name", name);
            attachment.put("url", url);
            // The existing list is copied and the new entry appended, so saving the whole list
            // keeps the attachments already there.
            List<Map<String, Object>> files = new java.util.ArrayList<>(AttachmentServiceHelper.getAttachments(entity, pk, key));
            files.add(attachment);
            AttachmentServiceHelper.saveAttachments(entity, pk, key, files);
            MailNodes.put(vars, node.get("result_var"), url);
        }
    }

    private static byte[] read(Map<String, Object> attachment) {
        // Reads the whole file into memory. An IOException, including one thrown on close, is
        // rethrown as a business exception.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(D.s(attachment.get("url")))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }

    /**
     * The attachments (name, data) an SMTP send node sends: those of the bill whose id its bill_id
     * variable holds, of its data schema's entity, under its attachment panel or field; null when
     * it names none.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> mailAttachments(Map<String, Object> node, Map<String, Object> vars) {
        // Unlike execute, the id comes straight from the variable that bill_id names, and missing
        // settings give null rather than an error.
        Map<String, Object> schema = (Map<String, Object>) node.get("data_schema");
        Object billId = MailNodes.value(vars, node.get("bill_id"));
        String key = D.s(node.get("attach_panel"), D.s(node.get("attach_field")));
        if (schema == null || billId == null || key == null) {
            return null;
        }
        List<Map<String, Object>> list = new java.util.ArrayList<>();
        // Every attachment is read in full, so the list holds all their bytes at once. No
        // attachments give an empty list, not null.
        for (Map<String, Object> a : AttachmentServiceHelper.getAttachments(D.s(schema.get("fullname")), billId, key)) {
            Map<String, Object> file = new java.util.HashMap<>();
            file.put("name", a.get("name"));
            file.put("data", read(a));
            list.add(file);
        }
        return list;
    }
}
