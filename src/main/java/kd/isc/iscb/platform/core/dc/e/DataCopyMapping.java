/*
 * Builds a target record from a source record in two passes: first every mapping row in use sets
 * its target column, then the optional mapping script may adjust the result. value and identifier
 * read source fields with the same case-insensitive, dotted lookup, so fixed identifiers and plain
 * mappings resolve names alike.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * Turns a source record into a target record by the scheme's mapping rows: a target column gets
 * its fixed value (an identifier fixed value "$md5(a,b)" gives the MD5 of those source fields), or
 * the value of its source column. Then the mapping script (mapping_script) runs; it sees src, tar
 * and $params and may change tar.
 */
public class DataCopyMapping {

    private final DataCopyParam param;

    public DataCopyMapping(DataCopyParam param) {
        this.param = param;
    }

    public void translateAll(Map<String, Object> src, Map<String, Object> tar) {
        // Rows apply in mapping order, so when two rows name the same target column the later row
        // wins; a row with neither fixed value nor source column sets its column to null.
        for (DynamicObject row : param.getMappings()) {
            String column = row.getString("mapping_tar_column");
            String fixed = D.s(row.get("fixed_value"));
            if (fixed != null) {
                tar.put(column, DataCopyParam.isIdentifierField(fixed) ? identifier(fixed, src) : fixed);
            } else {
                String source = D.s(row.get("mapping_src_column"));
                tar.put(column, source == null ? null : value(src, source));
            }
        }
        String script = param.getScript("mapping_script");
        if (script != null) {
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("src", src);
            ctx.put("tar", tar);
            ctx.put("$params", param.getParams());
            Script.compile(script).eval(ctx);
            Script.toJava(tar);
        }
    }

    /** A source field by its name, in any case; "a.b" reads field b of the object in field a. */
    private static Object value(Map<String, Object> src, String name) {
        // Exact match first, then a case-insensitive scan that returns the first match in
        // iteration order. Only when both fail is the name split at its first dot, e.g.
        // 'head.code' reads field code of the map in head; deeper paths recurse.
        if (src.containsKey(name)) {
            return src.get(name);
        }
        for (Map.Entry<String, Object> e : src.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object inner = value(src, name.substring(0, dot));
            if (inner instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) inner;
                return value(m, name.substring(dot + 1));
            }
        }
        return null;
    }

    private static String identifier(String fixed, Map<String, Object> src) {
        StringBuilder sb = new StringBuilder();
        for (String f : DataCopyParam.identifierFields(fixed)) {
            // Fields are joined with '|' and a missing field counts as an empty string, e.g.
            // $md5(a,b) with a=1 and b absent hashes '1|'.
            sb.append(sb.length() == 0 ? "" : "|").append(D.s(value(src, f), ""));
        }
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, giving 32 characters for an MD5
                // digest.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
