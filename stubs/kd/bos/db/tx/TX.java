// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.host.Store;

/**
 * Connections to the platform's database; every route is the one embedded database. As the
 * platform's SQL layer does, "SELECT TOP n ..." of the product's SQL is run as "... LIMIT n" (also inside a statement).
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
                        args[0] = limit((String) args[0]);
                    }
                    try {
                        return method.invoke(cn, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** "SELECT TOP n ..." as "... LIMIT n", for the statement and for a "(SELECT TOP n ...)" inside it. */
    static String limit(String sql) {
        java.util.regex.Matcher m = TOP.matcher(sql);
        if (m.matches()) {
            sql = "select " + m.group(2) + " limit " + m.group(1);
        }
        java.util.regex.Matcher sub = SUB_TOP.matcher(sql);
        while (sub.find()) {
            int depth = 1;
            int end = sub.end();
            while (end < sql.length() && depth > 0) {
                char c = sql.charAt(end++);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            }
            sql = sql.substring(0, sub.start()) + "(select " + sql.substring(sub.end(), end - 1) + " limit "
                    + sub.group(1) + ")" + sql.substring(end);
            sub = SUB_TOP.matcher(sql);
        }
        return sql;
    }

    private static final java.util.regex.Pattern SUB_TOP = java.util.regex.Pattern.compile("(?i)\\(\\s*select\\s+top\\s+(\\d+)\\s+");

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
