package kotlin.jvm.internal;

import java.io.Serializable;

/** Mutable holder for a float value. */
public final class o_2 implements Serializable {
    public float c;

    @Override
    public final String toString() {
        return String.valueOf(c);
    }
}
