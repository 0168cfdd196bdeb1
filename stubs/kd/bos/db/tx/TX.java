// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.host.Store;

/** Connections to the platform's database; every route is the one embedded database. */
public class TX {
    public static Connection getConnection(String route, boolean readOnly, String... names) {
        return Store.connect();
    }

    public static Connection __getConnection(String route, boolean readOnly) {
        return Store.connect();
    }

    public static Connection __getAloneConnection(String route, boolean readOnly) {
        return Store.connect();
    }

    public static Connection __getAloneConnection(String route, boolean readOnly, String... tables) {
        return Store.connect();
    }
}
