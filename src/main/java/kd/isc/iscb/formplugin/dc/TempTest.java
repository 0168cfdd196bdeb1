/*
 * A check point the SQL tool calls before each operation; doTest does nothing.
 */
package kd.isc.iscb.formplugin.dc;

/**
 * The check point the SQL tool calls before it handles any operation. A normal run has nothing to
 * check there.
 */
public final class TempTest {

    private TempTest() {
    }

    public static void doTest() {
        // nothing to check in a normal run
    }
}
