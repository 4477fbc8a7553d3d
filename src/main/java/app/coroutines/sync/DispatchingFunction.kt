/*
 * Packs several unrelated one-argument callbacks into one class. The integer kind selects the
 * behavior, and target is cast to the type that kind expects. A target of the wrong type fails
 * with a cast exception when invoked.
 */
package app.coroutines.sync

import actions.Action
import collections.BaseCollection
import functions.Function1
import okhttp3.internal.cache.DiskLruCache
import okio.ForwardingFileSystem
import okio.Path
import ranges.IntMapper
import java.io.IOException

/**
 * Dispatches [invoke] to one of several operations, selected by [kind], on [target].
 */
class DispatchingFunction(@JvmField val kind: Int, @JvmField val target: Any?) : Function1<Any?, Any?> {

    /**
     * This constructor always selects kind 0, so invoking the result unlocks lock with a null
     * owner; the owner argument is not stored.
     */
    constructor(lock: MutexLock, owner: LockOwner) : this(0, lock)

    override fun invoke(p1: Any?): Any? {
        // Kinds outside 0 to 4 turn p1 into text and use a placeholder when p1 is the target
        // collection itself, so a collection that contains itself does not recurse.
        when (kind) {
            0 -> {
                val lock = target as MutexLock
                lock.unlock(null)
                return Unit
            }
            1 -> return DiskLruCache.a(target as DiskLruCache, p1 as IOException)
            2 -> return ForwardingFileSystem.a(target as ForwardingFileSystem, p1 as Path)
            3 -> {
                val action = target as Action
                return action.invoke()
            }
            4 -> return (target as IntMapper).map(p1 as Int?)
            else -> return if (p1 === target as BaseCollection?) "(this Collection)" else p1.toString()
        }
    }
}
