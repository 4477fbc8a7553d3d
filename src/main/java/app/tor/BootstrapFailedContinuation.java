/*
 * Holds the suspended state of BundledTor.handleBootstrapFailed; resuming stores the result and
 * calls that method again with this object.
 */
package app.tor;

/** Continuation state for {@link BundledTor#handleBootstrapFailed}. */
public final class BootstrapFailedContinuation extends coroutine.BaseContinuation {
    public Object result;
    public int label;
    public final BundledTor owner;

    public BootstrapFailedContinuation(BundledTor outer, coroutine.BaseContinuation cont) {
        super(cont);
        owner = outer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label and keeps its lower bits.
        this.label |= Integer.MIN_VALUE;
        return owner.handleBootstrapFailed(null, null, this);
    }
}
