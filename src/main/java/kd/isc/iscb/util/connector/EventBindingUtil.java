/*
 * Only holds the nested TriggerType enum, and the outer class cannot be instantiated; TriggerType
 * maps each constant to the short code a binding row stores, and back.
 */
package kd.isc.iscb.util.connector;

/**
 * Event bindings: what a connector on a business system keeps so that the system pushes its
 * events to this platform (T_ISCB_CON_EVT_BND there: isc hub, entity, trigger type and id,
 * events, required fields).
 */
public final class EventBindingUtil {

    private EventBindingUtil() {
    }

    /** The kinds of plans an event binding starts, with the code a binding row keeps. */
    public enum TriggerType {
        DataCopyTrigger("D"), EntityEventTrigger("E"), ServiceFlowTrigger("S"), APITrigger("A"),
        ServiceFlowEventWaiting("W"), DataFlowTrigger("F"), Event_Mesh("M");

        private final String code;

        TriggerType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The type of a code (or of a constant name). */
        public static TriggerType get(String type) {
            for (TriggerType t : values()) {
                // Either form is accepted, so get("D") and get("DataCopyTrigger") both give
                // DataCopyTrigger; the first constant in declaration order that matches wins.
                if (t.code.equals(type) || t.name().equals(type)) {
                    return t;
                }
            }
            // A null or unmatched type ends here, since neither equality test can succeed for it.
            throw new IllegalArgumentException("unknown trigger type " + type);
        }
    }
}
