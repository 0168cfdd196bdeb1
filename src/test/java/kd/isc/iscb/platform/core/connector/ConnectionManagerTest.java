/*
 * Opens real connections through ConnectionManager. A connection type record names a factory
 * class, a link record names its type, and the manager loads that factory to connect. The per-test
 * fill sets up a JDBC type, a web API type, and a type whose factory class does not exist, plus
 * links for each case. getConnection also needs a resource licence pushed on the manager, while
 * test() is called without one.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.host.Store;
import kd.isc.iscb.util.except.IscBizException;

/** Connections open through their type's factory, for real: JDBC to H2, HTTP to a local server. */
class ConnectionManagerTest {

    @BeforeEach
    void fill() {
        Store.connect();
        Store.reset();
        DatabaseType.resetEnvironment();
        // For the udf type, attr7 holds the JDBC URL and attr8 the driver class. Link 12 uses an
        // H2 URL that cannot open, and link 13 uses the type whose factory class cannot be loaded.
        Store.fill("{\"isc_connection_type\": ["
                + "{\"id\": 1, \"number\": \"udf\", \"factory_class\": \"kd.isc.iscb.platform.core.connector.JdbcConnectionFactory\"},"
                + "{\"id\": 2, \"number\": \"web\", \"factory_class\": \"kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory\"},"
                + "{\"id\": 3, \"number\": \"gone\", \"factory_class\": \"no.such.Factory\"}],"
                + "\"isc_database_link\": ["
                + "{\"id\": 11, \"number\": \"h2\", \"database_type\": \"udf\", \"attr7\": \"jdbc:h2:mem:peer1\", \"attr8\": \"org.h2.Driver\", \"user\": \"sa\"},"
                + "{\"id\": 12, \"number\": \"h2bad\", \"database_type\": \"udf\", \"attr7\": \"jdbc:h2:nosuch:x\"},"
                + "{\"id\": 13, \"number\": \"gone\", \"database_type\": \"gone\"}]}");
    }

    @Test
    void jdbcLinkConnectsAndTestsOnlyWhenReachable() throws Exception {
        // test() passes with no licence pushed; only getConnection below needs one.
        ConnectionManager.test(11);
        // Every push is paired with a pop, which sits in finally so that a failure cannot leave
        // the licence granted for later tests.
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(11)) {
            // The wrapper exposes the JDBC Connection, and the product name shows that H2 was
            // really reached.
            assertEquals("H2", ((JdbcConnectionWrapper) cn).getConnection().getMetaData().getDatabaseProductName());
        } finally {
            ConnectionManager.popResLicense();
        }
        assertThrows(IscBizException.class, () -> ConnectionManager.test(12));
        IscBizException e = assertThrows(IscBizException.class, () -> ConnectionManager.test(13));
        // The message carries "gone", the number shared by the link and its type.
        assertTrue(e.getMessage().contains("gone"), e.getMessage());
    }

    @Test
    void withoutLicenceNoConnectionOpens() {
        // With nothing pushed, opening fails with a message about the licence.
        IscBizException e = assertThrows(IscBizException.class, () -> ConnectionManager.getConnection(11));
        assertTrue(e.getMessage().contains("许可"), e.getMessage());
        // Pushing false is refused just like pushing nothing.
        ConnectionManager.pushResLicense(false);
        try {
            assertThrows(IscBizException.class, () -> ConnectionManager.getConnection(11));
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    @Test
    void webApiLinkTestsAgainstTheServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the link record.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The root answers 404 and any other path 500. The link test is still expected to pass
            // while this server runs.
            ex.sendResponseHeaders("/".equals(ex.getRequestURI().getPath()) ? 404 : 500, -1);
            ex.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            Store.fill("{\"isc_database_link\": [{\"id\": 21, \"number\": \"w\", \"database_type\": \"web\","
                    + " \"server_ip\": \"127.0.0.1\", \"server_port\": \"" + port + "\"}]}");
            ConnectionManager.test(21);
        } finally {
            server.stop(0);
        }
        // Once the server stops, nothing answers on that port and the same link test fails.
        assertThrows(IscBizException.class, () -> ConnectionManager.test(21));
    }
}
