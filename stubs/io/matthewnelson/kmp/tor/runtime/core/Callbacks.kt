// Stand-in for kmp-tor's callback and block types (kmp-tor is not served here): called members only.
package io.matthewnelson.kmp.tor.runtime.core

/** A block run with [This] as its receiver. */
fun interface ThisBlock<in This> {
    fun This.invoke()
}

/** Observer of one runtime event's data. */
fun interface OnEvent<in Data> {
    fun invoke(data: Data)

    /** Where an observer runs; the stand-in runs every observer on the runtime's own thread. */
    interface Executor {
        object Immediate : Executor
    }
}

fun interface OnSuccess<in T> {
    fun invoke(value: T)
}

fun interface OnFailure {
    fun invoke(error: Throwable)
}
