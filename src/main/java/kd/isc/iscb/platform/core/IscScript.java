/*
 * Gives the platform one entry point for compiling script text, and refuses null or
 * whitespace-only scripts before they reach Script.compile.
 */
package kd.isc.iscb.platform.core;

import java.util.Map;

import kd.isc.iscb.util.script.Script;

/**
 * Compiles the scripts of the integration platform (tools, schemes, flows). The context names the
 * variables and functions the script is going to be evaluated with; a blank script is refused.
 */
public final class IscScript {

    private IscScript() {
    }

    public static Script compile(String script, Map<String, Object> ctx) {
        // trim makes a script of only spaces or line breaks count as blank, so it fails at once
        // with IllegalArgumentException.
        if (script == null || script.trim().isEmpty()) {
            throw new IllegalArgumentException("Script is empty.");
        }
        return Script.compile(script);
    }
}
