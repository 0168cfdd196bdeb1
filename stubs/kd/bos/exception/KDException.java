// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getCode() + ": " + String.format(String.valueOf(code.getMessage()), args), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }
}
