/*
 * Shared instance whose a ignores both arguments, never suspends and always returns z1.l_2.a.
 */
package app.coroutines;

public final class UnitResultFunction implements z2.c_2 {
    public static final UnitResultFunction INSTANCE = new UnitResultFunction();

    @Override
    public final Object a(Object value, e2.c_2 completion) {
        return z1.l_2.a;
    }
}
