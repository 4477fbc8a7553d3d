/*
 * Stores a context as a left-leaning chain in which each node pairs a left context with one
 * element, so the newest element sits at the outermost node. Lookup walks from the outermost node
 * inward, and fold visits elements oldest first. Equality compares the two chains as sets of
 * elements, so order does not matter.
 */
package app.coroutines.context

import functions.Function2
import java.io.Serializable
import lambdas.ContextFoldOperation

public class CombinedContext(
    @JvmField val left: CoroutineContext,
    @JvmField val element: ContextElement
) : CoroutineContext, Serializable {

    public override fun <E : ContextElement> get(key: ContextKey<E>): E? {
        var cur = this
        while (true) {
            // The outer element is checked first, so a match nearer the outside wins; the loop
            // avoids recursion on long chains.
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    public override fun <R> fold(initial: R, operation: Function2<R, ContextElement, R>): R =
        operation.invoke(left.fold(initial, operation), element)

    public override fun minusKey(key: ContextKey<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Returning this when nothing changed keeps identity, and a left that became empty
            // collapses the node to its bare element; for example, removing A from (A, B) yields
            // just B.
            newLeft === left -> this
            newLeft === EmptyContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    public override operator fun plus(context: CoroutineContext): CoroutineContext {
        if (context === EmptyContext) {
            return this
        }
        return context.fold<Any?>(this, ContextFoldOperation(4)) as CoroutineContext
    }

    private fun size(): Int {
        var cur = left
        // Counting starts at 2 because this node holds one element and the innermost left is a
        // single element; for example, ((A,B),C) gives 3.
        var size = 2
        while (true) {
            cur = if (cur is CombinedContext) cur.left else return size
            size++
        }
    }

    private fun contains(element: ContextElement): Boolean = get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return contains(next as ContextElement)
            }
        }
    }

    public override fun equals(other: Any?): Boolean {
        // Equal sizes plus every element of this being found in other make the element sets match,
        // so (A,B) equals (B,A).
        return this === other || other is CombinedContext && other.size() == size() && other.containsAll(this)
    }

    public override fun hashCode(): Int = left.hashCode() + element.hashCode()

    public override fun toString(): String =
        "[" + (fold<Any?>("", ContextFoldOperation(3)) as String) + "]"
}
