/*
 * A function reference of arity 1 bound to a receiver, with its fields d and e fixed at false and
 * 4 by the constructor. Two references are equal when they have the same d and e and their
 * receivers agree through k_2.a. hashCode is built from the receiver's hash, fixed constants and
 * the same two fields.
 */
package kotlin.jvm.internal;

import java.io.Serializable;

public class AdaptedFunctionReference implements FunctionBase, Serializable {
    public final Object receiver;
    public final boolean d;
    public final int e;

    public AdaptedFunctionReference(Object receiver) {
        this.receiver = receiver;
        d = false;
        e = 4;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof AdaptedFunctionReference) {
            AdaptedFunctionReference other = (AdaptedFunctionReference) o;
            if (d == other.d && e == other.e && k_2.a(receiver, other.receiver) && StringBuilder.class.equals(StringBuilder.class)) {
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
        // A null receiver adds 0, so a reference without a receiver still hashes without failing.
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
