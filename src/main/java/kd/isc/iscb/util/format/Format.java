/*
 * Replaces each #{name} in one left-to-right pass, copying the text between placeholders
 * unchanged.
 */
package kd.isc.iscb.util.format;

import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

/**
 * A text template with #{name} placeholders: parse checks it and fills the placeholders from a
 * map (a missing name gives an empty text); "#{" without its closing "}" is an error.
 */
public class Format {

    public static String parse(String template, Map<String, ?> vars) {
        if (template == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(template.length());
        int i = 0;
        while (true) {
            int start = template.indexOf("#{", i);
            if (start < 0) {
                out.append(template, i, template.length());
                return out.toString();
            }
            // The first } after #{ closes the name, so names cannot contain }.
            int end = template.indexOf('}', start + 2);
            if (end < 0) {
                throw new IscBizException("模板中的“#{”没有对应的“}”：" + template);
            }
            String name = template.substring(start + 2, end).trim();
            // An empty name, or a nested opener as in #{a#{b}, fails rather than being copied.
            if (name.isEmpty() || name.contains("#{")) {
                throw new IscBizException("模板中的变量名无效：" + template.substring(start, end + 1));
            }
            out.append(template, i, start);
            // A null map or a missing or null value gives empty text: "Hi #{ who }!" with who=Bob
            // gives Hi Bob!, without it Hi !.
            Object v = vars == null ? null : vars.get(name);
            out.append(v == null ? "" : String.valueOf(v));
            // Values are not scanned again, so a value containing #{ stays literal.
            i = end + 1;
        }
    }
}
