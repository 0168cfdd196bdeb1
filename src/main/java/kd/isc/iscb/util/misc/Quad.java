/*
 * Holds four values fixed at construction. equals and hashCode go through Objects.equals and
 * Objects.hash over all four in order, so null values are allowed, equal contents give equal
 * quads, and swapping two values usually gives a different hash.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

/**
 * Immutable group of four values.
 */
public class Quad<A, B, C, D> {

    private final A a;
    private final B b;
    private final C c;
    private final D d;

    public Quad(A a, B b, C c, D d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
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

    public D getD() {
        return d;
    }

    @Override
    public boolean equals(Object o) {
        // Type arguments are not checked, only the runtime class and the four values.
        if (!(o instanceof Quad)) {
            return false;
        }
        Quad<?, ?, ?, ?> q = (Quad<?, ?, ?, ?>) o;
        return Objects.equals(a, q.a) && Objects.equals(b, q.b) && Objects.equals(c, q.c) && Objects.equals(d, q.d);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c, d);
    }

    @Override
    public String toString() {
        // For example, new Quad<>(1, "x", null, 2L) prints as "(1, x, null, 2)".
        return "(" + a + ", " + b + ", " + c + ", " + d + ")";
    }
}
