/*
 * Script function that turns encoded text back into UTF-8 text, choosing base64, hex or URL
 * decoding by its second argument. type is shared with EncodeFunction, so both accept the same
 * names.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/** decode(text[, type]): the UTF-8 text of base64 (the default), hex or url encoded text. */
public class DecodeFunction implements NativeFunction {

    @Override
    public String name() {
        return "decode";
    }

    static String type(Object[] args) {
        // The name is lowercased, so HEX and Hex pick the same branch; a null or missing type
        // means base64.
        return args.length > 1 && args[1] != null ? String.valueOf(args[1]).toLowerCase() : "base64";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length == 0 || args[0] == null) {
            return null;
        }
        String text = String.valueOf(args[0]);
        switch (type(args)) {
            case "base64":
                return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
            case "hex":
                // Two hex digits make one byte, so a six-character text gives three bytes and an
                // odd last character is ignored. A pair that is not hex raises
                // NumberFormatException.
                byte[] bytes = new byte[text.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
                }
                return new String(bytes, StandardCharsets.UTF_8);
            case "url":
                return URLDecoder.decode(text, StandardCharsets.UTF_8);
            default:
                throw new IllegalArgumentException("decode: unknown type " + args[1]);
        }
    }
}
