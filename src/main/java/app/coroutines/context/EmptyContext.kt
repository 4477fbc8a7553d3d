/*
 * Acts as the identity context: lookups find nothing, fold returns its seed untouched, removal
 * changes nothing, and adding any context yields that same context.
 */
package app.coroutines.context

import functions.Function2
import java.io.Serializable

public object EmptyContext : CoroutineContext, Serializable {
    public override fun <E : ContextElement> get(key: ContextKey<E>): E? = null
    public override fun <R> fold(initial: R, operation: Function2<R, ContextElement, R>): R = initial
    public override fun minusKey(key: ContextKey<*>): CoroutineContext = this
    public override fun plus(context: CoroutineContext): CoroutineContext = context
    public override fun hashCode(): Int = 0
    public override fun toString(): String = "EmptyCoroutineContext"
}
