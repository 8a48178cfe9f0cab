/*
 * An immutable, serializable pair of two possibly-null values. a() and c() both return the first
 * value, and b() and d() both return the second. Equality compares the two values in order.
 */
package d;

import java.io.Serializable;

/**
 * Represents a generic pair of two values.
 */
public final class f<A, B> implements Serializable {

    private final A n;
    private final B o;

    public f(A first, B second) {
        this.n = first;
        this.o = second;
    }

    public final A a() {
        return n;
    }

    public final B b() {
        return o;
    }

    public final A c() {
        return n;
    }

    public final B d() {
        return o;
    }

    @Override
    public String toString() {
        return "(" + n + ", " + o + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return obj instanceof f && d.m.c.i.a(this.n, ((f<?, ?>) obj).n) && d.m.c.i.a(this.o, ((f<?, ?>) obj).o);
    }

    @Override
    public int hashCode() {
        // Null values hash as 0, and the first hash is combined with the second using the usual 31
        // multiplier.
        int result = n != null ? n.hashCode() : 0;
        result = 31 * result + (o != null ? o.hashCode() : 0);
        return result;
    }
}
