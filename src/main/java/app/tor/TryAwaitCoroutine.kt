/*
 * Waits on the session deferred and returns whether it completed normally.
 */
package app.tor

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class TryAwaitCoroutine(
    @JvmField val variant: Int,
    @JvmField val session: CompletableDeferred<Unit>,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return try {
            session.await()
            true
        } catch (e: Throwable) {
            false
        }
    }
}
