/*
 * Wraps another context so that fold, get, minusKey and plus behave exactly as on the delegate.
 * None of these methods reads the stored throwable, and plus and minusKey return the delegate's
 * own results, so the throwable is not carried into any derived context.
 */
package app.coroutines;

import n2.p_2;

/**
 * Context that delegates everything to another context and also carries a throwable.
 */
public final class ContextWithFailure implements e2.h_2 {
    public final e2.h_2 delegate;
    public final Throwable cause;

    public ContextWithFailure(e2.h_2 delegate, Throwable cause) {
        this.delegate = delegate;
        this.cause = cause;
    }

    @Override
    public final Object fold(Object initial, p_2 operation) {
        return delegate.fold(initial, operation);
    }

    @Override
    public final e2.f_2 get(e2.g_2 key) {
        return delegate.get(key);
    }

    @Override
    public final e2.h_2 minusKey(e2.g_2 key) {
        return delegate.minusKey(key);
    }

    @Override
    public final e2.h_2 plus(e2.h_2 context) {
        return delegate.plus(context);
    }
}
