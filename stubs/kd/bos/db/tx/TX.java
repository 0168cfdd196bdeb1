// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.host.Store;

/**
 * Connections to the platform's database; every route is the one embedded database. As the
 * platform's SQL layer does, "SELECT TOP n ..." of the product's SQL is run as "... LIMIT n".
 */
public class TX {
    private static final java.util.regex.Pattern TOP = java.util.regex.Pattern.compile(
            "(?is)^\\s*select\\s+top\\s+(\\d+)\\s+(.*)$");

    public static Connection getConnection(String route, boolean readOnly, String... names) {
        Connection cn = Store.connect();
        return (Connection) java.lang.reflect.Proxy.newProxyInstance(TX.class.getClassLoader(),
                new Class<?>[]{Connection.class}, (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] instanceof String
                            && (method.getName().equals("prepareStatement") || method.getName().equals("prepareCall"))) {
                        java.util.regex.Matcher m = TOP.matcher((String) args[0]);
                        if (m.matches()) {
                            args[0] = "select " + m.group(2) + " limit " + m.group(1);
                        }
                    }
                    try {
                        return method.invoke(cn, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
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
