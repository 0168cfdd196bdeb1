/*
 * Holds two values fixed at construction. getKey and getValue read the same fields as getA and
 * getB. equals and hashCode compare both values with Objects.equals, so null values are allowed
 * and two pairs with equal contents are interchangeable as map or set keys.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

/**
 * Immutable pair of two values. getKey/getValue are aliases of getA/getB.
 */
public class Pair<A, B> {

    private final A a;
    private final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    public A getKey() {
        return a;
    }

    public B getValue() {
        return b;
    }

    @Override
    public boolean equals(Object o) {
        // The check ignores type arguments, so a Pair<String, Integer>("a", 1) equals a
        // Pair<Object, Object>("a", 1); subclass instances match too.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(a, p.a) && Objects.equals(b, p.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }

    @Override
    public String toString() {
        // For example, new Pair<>("x", null) prints as "(x, null)".
        return "(" + a + ", " + b + ")";
    }
}
