/*
 * Script function that derives the encryption key of an EAS connector by passing the admin
 * password and an algorithm name to Util.generateKey.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * calc_eas_pwd(adminPassword[, algorithm]): the key the messages to an EAS connector are encrypted
 * with, as the connection computes it from the connector's admin password (SHA-256 by default).
 */
public class CalcEasPwd implements NativeFunction {

    @Override
    public String name() {
        return "calc_eas_pwd";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length == 0 || args[0] == null) {
            throw new IllegalArgumentException("calc_eas_pwd: the admin password is missing.");
        }
        // A missing or null second argument falls back to SHA-256; any other value is passed on as
        // its text without a check here.
        return Util.generateKey(String.valueOf(args[0]), args.length > 1 && args[1] != null ? String.valueOf(args[1]) : "SHA-256");
    }
}
