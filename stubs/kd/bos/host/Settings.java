// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.host;

import java.io.InputStream;
import java.util.Properties;

/** The runner's settings: /host/settings.properties, overridden by -D system properties. */
public final class Settings {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/host/settings.properties")) {
            if (in != null) {
                PROPS.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Settings() {
    }

    public static String get(String key, String def) {
        return System.getProperty("host." + key, PROPS.getProperty(key, def));
    }

    public static void set(String key, String value) {
        PROPS.setProperty(key, value);
    }
}
