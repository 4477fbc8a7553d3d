package app.tor

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that waits for [target]; yields true once it completes
 * and false if waiting failed.
 */
@Suppress("unused")
fun TryCallSuspend(target: CompletableDeferred<Unit>): suspend CoroutineScope.() -> Boolean = {
    runCatching { target.await(); true }.getOrDefault(false)
}
