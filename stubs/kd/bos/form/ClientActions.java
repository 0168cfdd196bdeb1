// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** Actions sent to the client: here the style of grid rows (their background colour). */
public final class ClientActions {
    private ClientActions() {
    }

    public static RowStyleBuilder createRowStyleBuilder() {
        return new RowStyleBuilder();
    }

    public static final class RowStyleBuilder {
        private int[] rows = new int[0];
        private String backColor;

        public RowStyleBuilder setRows(int[] rows) {
            this.rows = rows;
            return this;
        }

        public RowStyleBuilder setBackColor(String backColor) {
            this.backColor = backColor;
            return this;
        }

        public RowStyleBuilder buildStyle() {
            return this;
        }

        public ClientAction build() {
            Map<Integer, String> styles = new LinkedHashMap<>();
            for (int row : rows) {
                styles.put(row, backColor);
            }
            return new ClientAction("setRowStyle", styles);
        }
    }

    /** A control method with its argument. */
    public static final class ClientAction {
        private final String method;
        private final Object arg;

        ClientAction(String method, Object arg) {
            this.method = method;
            this.arg = arg;
        }

        public void invokeControlMethod(IClientViewProxy proxy, String key) {
            proxy.invokeControlMethod(key, method, arg);
        }
    }
}
