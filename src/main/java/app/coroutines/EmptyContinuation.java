/*
 * Shared continuation whose context is always e2.i.c and whose resumeWith discards every result.
 */
package app.coroutines;

public final class EmptyContinuation implements e2.c_2 {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();

    @Override
    public final e2.h_2 getContext() {
        return e2.i.c;
    }

    @Override
    public final void resumeWith(Object result) {
    }
}
