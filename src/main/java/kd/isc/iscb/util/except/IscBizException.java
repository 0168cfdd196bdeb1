/*
 * Unchecked failure used across the utilities; D.e wraps checked causes with the cause-only
 * constructor.
 */
package kd.isc.iscb.util.except;

/**
 * Unchecked exception for business failures raised by the integration code.
 */
public class IscBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IscBizException(String message) {
        super(message);
    }

    public IscBizException(Throwable cause) {
        // Uses the cause's message, or its toString when it has none; only a null cause gives a
        // null message.
        super(cause == null ? null : cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    public IscBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
