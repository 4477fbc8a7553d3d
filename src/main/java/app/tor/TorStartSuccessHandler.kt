/*
 * Completes the deferred normally for every kind, so kind only labels the callback; once the
 * deferred is completed, later calls to complete have no effect.
 */
package app.tor

import io.matthewnelson.kmp.tor.runtime.core.OnSuccess
import kotlinx.coroutines.CompletableDeferred

/** Completes [deferred] from Manager.start() success callbacks
 *  (see [TorStartFailureHandler]). */
class TorStartSuccessHandler(
    private val deferred: CompletableDeferred<Unit>,
    private val kind: Int,
) : OnSuccess<Unit> {
    override fun invoke(value: Unit) {
        when (kind) {
            0 -> deferred.complete(Unit)
            1 -> deferred.complete(Unit)
            2 -> deferred.complete(Unit)
            else -> deferred.complete(Unit)
        }
    }
}
