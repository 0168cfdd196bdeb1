/*
 * Opens an FTP session from a system connection record and hands it to FtpConnectionWrapper,
 * borrowing MailConnectionFactory's rules for user and password. A refused greeting, a failed
 * login or any IOException ends as IscBizException naming host and port. test only asks the
 * wrapper for the working directory, a single round trip.
 */
package kd.isc.iscb.platform.core.connector;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The factory of the FTP connection type: logs on to the server (server_ip, server_port) with the
 * account (user, newpwd else password), passive mode, binary transfers.
 */
public class FtpConnectionFactory implements ConnectionFactory {

    @Override
    public ConnectionWrapper connect(DynamicObject config) {
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(10000);
        String host = D.s(config.get("server_ip"));
        // Without server_port the port is 21; for example server_port 2121 connects to 2121.
        int port = D.i(D.s(config.get("server_port"), "21"));
        try {
            ftp.connect(host, port);
            // The greeting reply is checked first and the || short-circuits, so login is never
            // tried after a refused connection.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
                    || !ftp.login(MailConnectionFactory.user(config), MailConnectionFactory.password(config))) {
                // The reply is read before disconnect so the message still holds the server's last
                // answer.
                String reply = ftp.getReplyString();
                ftp.disconnect();
                throw new IscBizException(String.format(ResManager.loadKDString("登录FTP服务器（%1$s:%2$s）失败：%3$s",
                        "FtpConnectionFactory_0", "isc-iscb-platform-core"), host, port, reply));
            }
            // Passive mode and binary type are set only after a successful login and hold for
            // every transfer the wrapper makes later.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            return new FtpConnectionWrapper(this, config, ftp);
        } catch (IOException e) {
            throw new IscBizException(String.format(ResManager.loadKDString("连接FTP服务器（%1$s:%2$s）失败：%3$s",
                    "FtpConnectionFactory_1", "isc-iscb-platform-core"), host, port, e.getMessage()), e);
        }
    }

    @Override
    public void test(ConnectionWrapper cn) {
        ((FtpConnectionWrapper) cn).pwd();
    }
}
