/*
 * Carries any script value as an unchecked exception. The message is worked out once, by
 * toMessage, when the exception is built. toMessage is public and can also turn any value into
 * text on its own.
 */
package kd.isc.iscb.util.script.feature.control.loop;

import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;

/**
 * A value thrown by a script, and the text shown for a script's result.
 */
public class Throw extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: a serialized Throw keeps its message, but its value reads back as null.
     */
    private final transient Object value;

    public Throw(Object value) {
        super(toMessage(value));
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Null stays null; maps, collections and arrays become pretty JSON; an error gives its message
     * (the message of its cause when it has none); anything else its text.
     */
    public static String toMessage(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Throwable) {
            Throwable t = (Throwable) value;
            // Follows the causes to the first message: a wrapper with no message around an
            // IOException("disk full") gives "disk full".
            while (t.getMessage() == null && t.getCause() != null) {
                t = t.getCause();
            }
            // When no throwable in the chain has a message, the class name of the last one reached
            // is used.
            return t.getMessage() == null ? t.getClass().getName() : t.getMessage();
        }
        if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            return Json.toString(value, true);
        }
        return String.valueOf(value);
    }
}
