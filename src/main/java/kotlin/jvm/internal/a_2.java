package kotlin.jvm.internal;

import java.io.Serializable;

public class a_2 implements h_2, Serializable {
    public final Object c;
    public final boolean d;
    public final int e;

    public a_2(Object c) {
        this.c = c;
        d = false;
        e = 4;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof a_2) {
            a_2 other = (a_2) o;
            if (d == other.d && e == other.e && k_2.a(c, other.c) && StringBuilder.class.equals(StringBuilder.class)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int getArity() {
        return 1;
    }

    // Combines the receiver's hash with fixed per-reference constants and the flags.
    @Override
    public final int hashCode() {
        Object receiver = this.c;
        int hash = (receiver != null ? receiver.hashCode() : 0) * 31;
        return (((((StringBuilder.class.hashCode() + hash) * 31 - 1411068134) * 31 - 1400577059) * 31 + (d ? 1231 : 1237))
                * 31 + 1) * 31 + e;
    }

    @Override
    public final String toString() {
        s_2.a.getClass();
        return t_2.a(this);
    }
}
