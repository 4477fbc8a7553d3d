/*
 * The public element starts false and is read or set directly; toString prints it as true or
 * false.
 */
package kotlin.jvm.internal;

import java.io.Serializable;

/** Mutable holder for a boolean value. */
public final class BooleanRef implements Serializable {
    public boolean element;

    public BooleanRef() {}

    @Override
    public final String toString() {
        return String.valueOf(element);
    }

    public BooleanRef(int i) {}
}
