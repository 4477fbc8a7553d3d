/*
 * Holds what BundledTor.retryStart carries across suspension, including a SuspendLock, the timeout
 * and a pass counter; invokeSuspend stores the result and re-enters that method.
 */
package app.tor;

import android.content.Context;

/** Continuation state for {@link BundledTor#retryStart}. */
public final class RetryStartContinuation extends coroutine.BaseContinuation {
    public Context context;
    public sync.SuspendLock lock;
    public long timeout;
    public int pass;
    public Object result;
    public int label;
    public final BundledTor owner;

    public RetryStartContinuation(BundledTor outer, coroutine.BaseContinuation cont) {
        super(cont);
        owner = outer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Null and 0L fill the other arguments, and this object is passed last.
        return owner.retryStart(null, 0L, this);
    }
}
