/*
 * Suspends until the shared session deferred completes, and rethrows its failure if it completes
 * exceptionally.
 */
package app.tor

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class SuspendingScopeCoroutine(
    @JvmField val variant: Int,
    @JvmField val session: CompletableDeferred<Unit>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { session.await() }
}
