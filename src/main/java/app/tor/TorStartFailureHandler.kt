/*
 * Bridges a Tor runtime failure callback into a CompletableDeferred. Kind 0 stores the joined
 * cause chain, such as "start failed ← port busy", in BundledTor.bootstrapError and fails the
 * deferred, while any other kind completes it normally.
 */
package app.tor

import android.util.Log
import io.matthewnelson.kmp.tor.runtime.core.OnFailure
import kotlinx.coroutines.CompletableDeferred

/** Completes [deferred] from Manager.start() failure callbacks. The StartDaemon
 *  failure path joins the whole cause chain into the bootstrap error. */
class TorStartFailureHandler(
    private val deferred: CompletableDeferred<Unit>,
    private val kind: Int,
) : OnFailure {
    override fun invoke(error: Throwable) {
        when (kind) {
            0 -> {
                val chain = generateSequence(error) { it.cause }.toList()
                val msg = chain.joinToString(" ← ") { it.message ?: it.javaClass.simpleName }
                Log.w("PP-Tor", "Manager.start() StartDaemon failure: $msg", error)
                BundledTor.bootstrapError = msg.ifBlank { "tor_start_daemon_failed" }
                deferred.completeExceptionally(RuntimeException(BundledTor.bootstrapError))
            }
            // Failures on these paths are treated as success by whoever awaits the deferred.
            1 -> deferred.complete(Unit)
            2 -> deferred.complete(Unit)
            3 -> deferred.complete(Unit)
            else -> deferred.complete(Unit)
        }
    }
}
