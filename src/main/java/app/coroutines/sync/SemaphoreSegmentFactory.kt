/*
 * Wraps segment creation as a two-argument function object. Given an id and the preceding segment,
 * which may be null, it builds a new segment with 0 as the third argument.
 */
package app.coroutines.sync

import functions.Function2

internal object SemaphoreSegmentFactory : kotlin.jvm.internal.k_2(2, Semaphores::class.java, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1), Function2<Long, SemaphoreSegment?, SemaphoreSegment> {
    // Creates a new segment with the given id following prev
    override fun invoke(p1: Long, p2: SemaphoreSegment?): SemaphoreSegment = SemaphoreSegment(p1, p2, 0)
}
