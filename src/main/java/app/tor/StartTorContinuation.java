/*
 * Holds what BundledTor.startTor carries across suspension, including a SuspendLock, the timeout,
 * and attempt and step counters; invokeSuspend stores the result and re-enters startTor.
 */
package app.tor;

import android.content.Context;

/** Continuation state for {@link BundledTor#startTor}. */
public final class StartTorContinuation extends coroutine.BaseContinuation {
    public Context context;
    public sync.SuspendLock lock;
    public long timeout;
    public int attempt;
    public int step;
    public Object result;
    public int label;
    public final BundledTor owner;

    public StartTorContinuation(BundledTor outer, coroutine.BaseContinuation cont) {
        super(cont);
        owner = outer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit of label changes, and its lower bits stay as they were.
        this.label |= Integer.MIN_VALUE;
        return owner.startTor(null, 0L, this);
    }
}
