/*
 * Holds the suspended state of BundledTor.shutdownTor, which takes only this object when resumed.
 */
package app.tor;

/** Continuation state for {@link BundledTor#shutdownTor}. */
public final class ShutdownTorContinuation extends coroutine.BaseContinuation {
    public sync.SuspendLock lock;
    public int label;
    public Object result;
    public int flags;
    public final BundledTor owner;

    public ShutdownTorContinuation(BundledTor outer, coroutine.BaseContinuation cont) {
        super(cont);
        owner = outer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Unlike the other continuations, this one sets the sign bit on flags rather than on
        // label, and label is left untouched here.
        this.flags |= Integer.MIN_VALUE;
        return owner.shutdownTor(this);
    }
}
