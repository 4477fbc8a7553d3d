package kotlin.jvm.internal;

import java.io.Serializable;

/** Mutable holder for a boolean value. */
public final class n_2 implements Serializable {
    public boolean c;

    public n_2() {}

    @Override
    public final String toString() {
        return String.valueOf(c);
    }

    public n_2(int i) {}
}
