/*
 * One class holds three coroutine bodies selected by kind, and target is cast to the type that
 * kind expects, so a mismatched pair throws ClassCastException. run returns the bundled start's
 * JSObject for kind 0 and Unit otherwise.
 */
package app.tor.bridge

import android.content.Context
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.evvoro.messenger.tor.TorHttpPlugin
import com.evvoro.messenger.tor.TorWebSocketPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

/** Coroutine bodies over one captured [target]: a bundled Tor start, a stop reported through a call, or a flow collection. */
internal class TorStopCall(
    private val target: Any,
    private val kind: Int, // 0 = bundled start, 1 = stop through a plugin call, 2 = flow collection
) {
    /**
     * Any kind other than 0 or 1 is treated as a flow collection, which suspends until the flow
     * completes.
     */
    suspend fun run(): Any? {
        when (kind) {
            0 -> {
                val ctx = target as Context
                return TorBootstrapper.startBundled(ctx, 90000L)
            }
            1 -> {
                val call = target as PluginCall
                stopAndReport(call)
            }
            else -> {
                (target as Flow<*>).collect()
            }
        }
        return Unit
    }

    private suspend fun stopAndReport(call: PluginCall) {
        // The order matters. stopTorWork runs on IO first, and only after it succeeds are the
        // shared HTTP and WebSocket clients and the port cleared. If stopTorWork throws, they are
        // left as they were and the call is rejected with tor_stop_failed.
        runCatching {
            withContext(Dispatchers.IO) { stopTorWork(2) }
            TorHttpPlugin.resetClient()
            TorWebSocketPlugin.sharedClient.set(null)
            TorWebSocketPlugin.sharedPort = null
            call.resolve(JSObject().apply { put("ok", true) })
        }.onFailure { e ->
            call.reject(e.message ?: "tor_stop_failed", "tor_stop_failed", detailsOf(e))
        }
    }
}
