package kotlin.jvm.internal;

import java.io.Serializable;

/** Mutable holder for a float value. */
public final class FloatRef implements Serializable {
    public float element;

    @Override
    public final String toString() {
        return String.valueOf(element);
    }
}
