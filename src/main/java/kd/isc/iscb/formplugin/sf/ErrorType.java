/*
 * Each constant holds one script expression over $error that returns true when the failure belongs
 * to that kind; getScript returns it unchanged.
 */
package kd.isc.iscb.formplugin.sf;

/**
 * Preset conditions of an error link, over the failure the engine gives the link as $error
 * (message, type): any failure, a time-out, a connection failure, a refused licence.
 */
public enum ErrorType {
    /**
     * A constant true condition, so it catches every failure.
     */
    ANY("true"),
    /**
     * Only the English phrase is compared case-insensitively; the Chinese one is matched as
     * written.
     */
    TIMEOUT("$error.message.toLowerCase().indexOf('timed out') >= 0 || $error.message.indexOf('超时') >= 0"),
    CONNECTION("$error.message.indexOf('连接') >= 0 || $error.message.toLowerCase().indexOf('connect') >= 0"),
    /**
     * The only preset without an English test: it matches only messages containing 许可.
     */
    LICENSE("$error.message.indexOf('许可') >= 0");

    private final String script;

    ErrorType(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }
}
