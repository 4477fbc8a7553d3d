/*
 * Holds the suspended state of BundledTor.cleanStaleDirsIfNeeded, along with the context it works
 * on; resuming stores the result and re-enters that method.
 */
package app.tor;

import android.content.Context;

/** Continuation state for {@link BundledTor#cleanStaleDirsIfNeeded}. */
public final class CleanStaleDirsContinuation extends coroutine.BaseContinuation {
    public Object result;
    public int label;
    public Context context;
    public final BundledTor owner;

    public CleanStaleDirsContinuation(BundledTor outer, coroutine.BaseContinuation cont) {
        super(cont);
        owner = outer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit is set on label, and its lower bits are kept.
        this.label |= Integer.MIN_VALUE;
        return owner.cleanStaleDirsIfNeeded(null, this);
    }
}
