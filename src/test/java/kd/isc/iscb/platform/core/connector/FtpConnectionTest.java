/*
 * Runs the FTP connection wrapper against an in-process fake FTP server. The server is started
 * fresh for each test with one user, the /data home and a small CSV file. config() builds an
 * unsaved link record pointing at the server's port, and FtpConnectionFactory.connect opens the
 * wrapper from it.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.isc.iscb.util.except.IscBizException;

/** The FTP connection against an FTP server on this machine (a free port). */
class FtpConnectionTest {
    /**
     * Rebuilt in start() and stopped in stop(), so files uploaded by one test are gone in the
     * next.
     */
    private FakeFtpServer server;

    @BeforeEach
    void start() {
        server = new FakeFtpServer();
        // Port 0 has the server pick a free port, and getServerControlPort gives the real one
        // after start. config() must therefore be called only after start.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("ftp", "pw", "/data"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new DirectoryEntry("/data"));
        fs.add(new FileEntry("/data/in.csv", "id,qty\n1,5\n"));
        server.setFileSystem(fs);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private DynamicObject config(String pwd) {
        DynamicObject cfg = new DynamicObject(new DynamicObjectType("isc_database_link"));
        cfg.set("server_ip", "127.0.0.1");
        cfg.set("server_port", String.valueOf(server.getServerControlPort()));
        cfg.set("user", "ftp");
        cfg.set("password", pwd);
        return cfg;
    }

    @Test
    void filesAreReadAndWrittenAndNotOverwrittenUnlessAsked() {
        // try-with-resources closes the FTP session even when an assertion fails.
        try (FtpConnectionWrapper ftp = (FtpConnectionWrapper) new FtpConnectionFactory().connect(config("pw"))) {
            assertArrayEquals("id,qty\n1,5\n".getBytes(StandardCharsets.UTF_8), ftp.download("/data/in.csv"));
            // The first upload with overwrite off creates the file.
            ftp.upload("/data/out.csv", "a".getBytes(StandardCharsets.UTF_8), false);
            // The same call again finds the file already there and refuses; the message names the
            // path.
            IscBizException e = assertThrows(IscBizException.class,
                    () -> ftp.upload("/data/out.csv", "b".getBytes(StandardCharsets.UTF_8), false));
            assertTrue(e.getMessage().contains("/data/out.csv"));
            // With overwrite on, the existing content "a" is replaced by "b", as the download
            // confirms.
            ftp.upload("/data/out.csv", "b".getBytes(StandardCharsets.UTF_8), true);
            assertArrayEquals("b".getBytes(StandardCharsets.UTF_8), ftp.download("/data/out.csv"));
            // A missing remote file raises IscBizException instead of returning empty bytes.
            assertThrows(IscBizException.class, () -> ftp.download("/data/missing.csv"));
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        // The wrong login is refused already in connect, before any transfer.
        assertThrows(IscBizException.class, () -> new FtpConnectionFactory().connect(config("bad")));
    }
}
