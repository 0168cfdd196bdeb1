/*
 * Wraps one logged-on FTPClient from FtpConnectionFactory and moves whole files through memory:
 * download collects a file into a byte array, upload writes one out. A false answer from the
 * client becomes IscBizException with the path and the server's last reply. An IOException is
 * rethrown as IscBizException with its own message. close logs out and disconnects.
 */
package kd.isc.iscb.platform.core.connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/** A logged-on FTP session: reads and writes files by path. */
public class FtpConnectionWrapper extends ConnectionWrapper {
    private final FTPClient ftp;

    FtpConnectionWrapper(ConnectionFactory factory, DynamicObject config, FTPClient ftp) {
        super(factory, config);
        this.ftp = ftp;
    }

    /** The bytes of the file at the path. */
    public byte[] download(String path) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // retrieveFile answers false when the server refuses the transfer; any bytes already
            // collected in out are dropped.
            if (!ftp.retrieveFile(path, out)) {
                throw fail(ResManager.loadKDString("下载FTP文件%1$s失败：%2$s", "FtpConnectionWrapper_0", "isc-iscb-platform-core"), path);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }

    /** Writes the file; an existing file is replaced only when overwrite is set. */
    public void upload(String path, byte[] data, boolean overwrite) {
        try {
            // An existing file is detected by listFiles returning at least one entry for the path;
            // with overwrite set no listing is made.
            if (!overwrite && ftp.listFiles(path).length > 0) {
                throw fail(ResManager.loadKDString("FTP文件%1$s已存在：%2$s", "FtpConnectionWrapper_1", "isc-iscb-platform-core"), path);
            }
            if (!ftp.storeFile(path, new ByteArrayInputStream(data))) {
                throw fail(ResManager.loadKDString("上传FTP文件%1$s失败：%2$s", "FtpConnectionWrapper_2", "isc-iscb-platform-core"), path);
            }
        } catch (IOException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }

    /**
     * FtpConnectionFactory.test calls this as a cheap round trip to prove the session still
     * answers.
     */
    String pwd() {
        try {
            return ftp.printWorkingDirectory();
        } catch (IOException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }

    /**
     * The format takes two arguments: the path, then the server's reply trimmed, or an empty
     * string when there is no reply.
     */
    private IscBizException fail(String format, String path) {
        return new IscBizException(String.format(format, path,
                ftp.getReplyString() == null ? "" : ftp.getReplyString().trim()));
    }

    @Override
    public void close() {
        try {
            // Only a connected client is logged out, so a second close does nothing.
            if (ftp.isConnected()) {
                ftp.logout();
                ftp.disconnect();
            }
        } catch (IOException e) {
            // already gone
        }
    }
}
