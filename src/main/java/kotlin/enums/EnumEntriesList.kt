/*
 * Read-only list over an array of enum constants. Membership and position queries use ordinal
 * lookup plus identity comparison instead of scanning. This relies on each constant sitting at the
 * index equal to its ordinal. A constant missing from the array, or whose ordinal is out of range,
 * is reported absent.
 */
package kotlin.enums

import java.io.Serializable

class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>(), EnumEntries<E>, Serializable {

    override val size: Int
        get() = entries.size

    override operator fun get(index: Int): E {
        // an invalid index fails with an IndexOutOfBoundsException that names the list size
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    // Overriding these methods to take advantage of the fact that enum entries are singletons

    override fun contains(element: E): Boolean =
        entries.getOrNull(element.ordinal) === element  // identity comparison to prevent `equals` call

    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * Each constant can appear at most once, so its first and last index are the same.
     */
    override fun lastIndexOf(element: E): Int = indexOf(element)

}
