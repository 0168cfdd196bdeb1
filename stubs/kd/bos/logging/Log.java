// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.logging;

/** Logs go to standard error. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void log(String level, Object msg, Throwable t) {
        System.err.println(level + " " + name + ": " + msg + (t == null ? "" : " " + t));
    }

    public void info(String msg) {
        log("INFO", msg, null);
    }

    public void info(String msg, Object... args) {
        log("INFO", msg, null);
    }

    public void warn(String msg) {
        log("WARN", msg, null);
    }

    public void warn(String msg, Throwable t) {
        log("WARN", msg, t);
    }

    public void warn(String msg, Object... args) {
        StringBuilder sb = new StringBuilder(msg);
        for (Object a : args) {
            sb.append(' ').append(a);
        }
        log("WARN", sb.toString(), null);
    }

    public void warn(Throwable t) {
        log("WARN", "", t);
    }

    public void error(String msg) {
        log("ERROR", msg, null);
    }

    public void error(String msg, Throwable t) {
        log("ERROR", msg, t);
    }

    public void error(Throwable t) {
        log("ERROR", "", t);
    }

    public boolean isInfoEnabled() {
        return true;
    }

    /**
     * Always false here, so guarded debug code never runs; the platform's log answers from its
     * configured level.
     */
    public boolean isDebugEnabled() {
        return false;
    }

    public void debug(String msg) {
    }
}
