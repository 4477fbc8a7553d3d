/*
 * Posts periodic SOCKS wait messages through plugin.notifyBootstrap, always passing 22, until the
 * loop ends or the coroutine is cancelled.
 */
package app.tor

import com.evvoro.messenger.tor.TorRuntimePlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SocksWaitCoroutine(@JvmField val plugin: TorRuntimePlugin) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Report the elapsed wait every 12 seconds until 86 seconds have passed.
        var elapsed = 0
        // The check runs before each delay, so messages go out at 12, 24 … 96 seconds, eight in
        // all.
        while (elapsed < 86) {
            delay(12000L)
            elapsed += 12
            val wmsg = "Still waiting for SOCKS (${elapsed}s) — in Orbot start Tor; enable SOCKS for apps if that option exists."
            plugin.notifyBootstrap(22, wmsg)
        }
    }
}
