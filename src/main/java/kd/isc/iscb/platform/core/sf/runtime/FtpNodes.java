/*
 * Opens the data source named by the node's data_source setting through MailNodes.open and
 * requires an FTP connection. It then either downloads or uploads depending on the category. The
 * connection is closed when the node finishes, whichever branch ran or failed.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Base64;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The FTP nodes: get a file (its path in a variable) into a file variable, or upload a file
 * variable to a path. A file's content is kept in the variable as Base64 text.
 */
final class FtpNodes {
    private FtpNodes() {
    }

    @SuppressWarnings("unchecked")
    static void execute(ProcessRuntime rt, NodeCategory category, Map<String, Object> node, Map<String, Object> vars) {
        Map<String, Object> ds = (Map<String, Object>) node.get("data_source");
        try (ConnectionWrapper cn = MailNodes.open(rt, ds == null ? null : D.s(ds.get("var")))) {
            FtpConnectionWrapper ftp = MailNodes.as(cn, FtpConnectionWrapper.class);
            // Every category other than GetFileFromFtp is handled as an upload.
            if (category == NodeCategory.GetFileFromFtp) {
                String path = required(MailNodes.value(vars, node.get("file_path_var")));
                // The downloaded bytes are stored as Base64 text, the same form the upload branch
                // decodes.
                MailNodes.put(vars, node.get("result_var"), Base64.getEncoder().encodeToString(ftp.download(path)));
            } else {
                String path = required(MailNodes.value(vars, node.get("path_var")));
                Object file = MailNodes.value(vars, node.get("upload_var"));
                // Upload accepts raw bytes or Base64 text; text that is not valid Base64 makes the
                // decoder throw IllegalArgumentException.
                byte[] data = file instanceof byte[] ? (byte[]) file : file == null ? null : Base64.getDecoder().decode(D.s(file));
                if (data == null) {
                    throw new IscBizException(ResManager.loadKDString("要上传的文件变量为空。", "FtpNodes_1", "isc-iscb-platform-core"));
                }
                // The is_update flag is passed to upload unchanged. The result variable receives
                // the target path, not the data.
                ftp.upload(path, data, D.x(node.get("is_update")));
                MailNodes.put(vars, node.get("result_var"), path);
            }
        }
    }

    /**
     * Rejects a missing path before any transfer starts.
     */
    private static String required(Object path) {
        if (D.s(path) == null) {
            throw new IscBizException(ResManager.loadKDString("FTP文件路径为空。", "FtpNodes_0", "isc-iscb-platform-core"));
        }
        return D.s(path);
    }
}
