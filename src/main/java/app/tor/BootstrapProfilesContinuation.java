/*
 * Keeps the values BundledTor.bootstrapProfiles carries across suspension, including its position
 * in the item iteration and its counters; resuming stores the result and re-enters that method
 * with this object.
 */
package app.tor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

/** Continuation state for {@link BundledTor#bootstrapProfiles}. */
public final class BootstrapProfilesContinuation extends coroutine.BaseContinuation {
    public Context context;
    public String name;
    public ArrayList items;
    public Iterator iterator;
    public iteration.IterationItem current;
    public long timeout;
    public int stepIndex;
    public int attempt;
    public Object result;
    public int label;
    public final BundledTor owner;

    public BootstrapProfilesContinuation(BundledTor outer, coroutine.BaseContinuation cont) {
        super(cont);
        owner = outer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Null and 0L are passed for the method's other two arguments, and the method's return
        // value is returned unchanged.
        return owner.bootstrapProfiles(null, 0L, this);
    }
}
