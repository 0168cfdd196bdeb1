/*
 * Holds three values fixed at construction. equals compares all three with Objects.equals, and
 * hashCode hashes them together with Objects.hash. Null values are allowed, and triples with equal
 * contents match as map keys.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

/**
 * Immutable group of three values.
 */
public class Triple<A, B, C> {

    private final A a;
    private final B b;
    private final C c;

    public Triple(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    public C getC() {
        return c;
    }

    @Override
    public boolean equals(Object o) {
        // Type arguments are not checked, only the runtime class and the three values.
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
        return Objects.equals(a, t.a) && Objects.equals(b, t.b) && Objects.equals(c, t.c);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c);
    }

    @Override
    public String toString() {
        // For example, new Triple<>(1, null, "z") prints as "(1, null, z)".
        return "(" + a + ", " + b + ", " + c + ")";
    }
}
