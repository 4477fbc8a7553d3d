package app.tor

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Coroutine block that suspends until [target] completes. */
@Suppress("unused")
fun TorSuspendLambda(target: CompletableDeferred<Unit>): suspend CoroutineScope.() -> Unit = { target.await() }
