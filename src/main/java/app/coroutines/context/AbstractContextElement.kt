/*
 * A single context element acts as a one-item context: fold visits only itself, and get matches
 * only its own key by equality. minusKey defers to a shared helper. Adding a non-empty context
 * folds that context onto this element with ContextFoldOperation(4).
 */
package app.coroutines.context

import functions.Function2
import lambdas.ContextFoldOperation
import support.ContextDefaults

public abstract class AbstractContextElement(public override val key: ContextKey<*>) : ContextElement {

    public override fun <R> fold(initial: R, operation: Function2<R, ContextElement, R>): R {
        return operation.invoke(initial, this)
    }

    public override fun <E : ContextElement> get(key: ContextKey<E>): E? {
        return if (this.key == key) this as E else null
    }

    public override fun minusKey(key: ContextKey<*>): CoroutineContext {
        return ContextDefaults.elementMinusKey(this, key)
    }

    public override operator fun plus(context: CoroutineContext): CoroutineContext {
        if (context === EmptyContext) {
            return this
        }
        return context.fold<Any?>(this, ContextFoldOperation(4)) as CoroutineContext
    }
}
