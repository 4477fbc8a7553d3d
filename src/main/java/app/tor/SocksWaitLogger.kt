/*
 * Sends a bootstrap notice at stage 22 through the plugin every 12 seconds while a caller waits on
 * SOCKS, then stops on its own; cancelling the coroutine ends it sooner, because delay is
 * cancellable.
 */
package app.tor

import com.evvoro.messenger.tor.TorRuntimePlugin
import kotlinx.coroutines.delay

/** Reports progress every 12 seconds while waiting for the SOCKS proxy, until 86 seconds have passed. */
class SocksWaitLogger(private val plugin: TorRuntimePlugin) {
    suspend fun run() {
        var i = 0
        while (true) {
            delay(12_000L)
            i++
            val elapsed = i * 12
            plugin.notifyBootstrap(
                22,
                "Still waiting for SOCKS (${elapsed}s) — in Orbot start Tor; enable SOCKS for apps if that option exists.",
            )
            // Elapsed time runs 12, 24, and so on up to 84 and 96; 84 is still below 86, so eight
            // notices go out and the last one reports 96s.
            if (elapsed >= 86) {
                return
            }
        }
    }
}
