/*
 * Script function that encodes a text's UTF-8 bytes as base64, lowercase hex or URL form. It picks
 * the encoding by the same type rules as DecodeFunction, so decode with the same type gives the
 * text back.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/** encode(text[, type]): the UTF-8 text encoded as base64 (the default), hex or url. */
public class EncodeFunction implements NativeFunction {

    @Override
    public String name() {
        return "encode";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length == 0 || args[0] == null) {
            return null;
        }
        byte[] bytes = String.valueOf(args[0]).getBytes(StandardCharsets.UTF_8);
        switch (DecodeFunction.type(args)) {
            case "base64":
                return Base64.getEncoder().encodeToString(bytes);
            case "hex":
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    // Formatter treats a byte as unsigned for %x, so every byte, negative ones
                    // included, becomes exactly two digits; -1 gives ff.
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            case "url":
                // URLEncoder uses form encoding, so a space becomes +.
                return URLEncoder.encode(String.valueOf(args[0]), StandardCharsets.UTF_8);
            default:
                throw new IllegalArgumentException("encode: unknown type " + args[1]);
        }
    }
}
