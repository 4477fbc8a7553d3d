/*
 * Runs a restart (kind 0) or a start (any other kind) on the IO dispatcher, choosing the path by
 * TorState.variant. It resolves the call with the JSObject that path returns. On failure it logs
 * the error and rejects with tor_restart_failed or tor_start_failed. The message comes from
 * describe, or is the code itself when describe returns blank.
 */
package app.tor.bridge

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.evvoro.messenger.tor.TorRuntimePlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Orbot/bundled lifecycle transitions, moving the work to IO and reporting through [call]. */
internal class TorLifecycleCall(
    private val call: PluginCall,
    private val plugin: TorRuntimePlugin,
    private val userInitiated: Boolean,
    private val kind: Int, // 0 = restart, 1 = start
) {
    suspend fun run() {
        try {
            // The result is only delivered after withContext returns to the caller's context.
            val result = withContext(Dispatchers.IO) { if (kind == 0) restartTor() else startTor() }
            call.resolve(result)
        } catch (e: Throwable) {
            val detail = describe(e)
            if (kind == 0) {
                Log.w("PP-Tor", "TorRuntime.restart() rejected: $detail", e)
                call.reject(detail.ifBlank { "tor_restart_failed" }, "tor_restart_failed", detailsOf(e))
            } else {
                Log.w("PP-Tor", "TorRuntime.start() rejected: $detail", e)
                call.reject(detail.ifBlank { "tor_start_failed" }, "tor_start_failed", detailsOf(e))
            }
        }
    }

    private suspend fun restartTor(): JSObject {
        val ctx = plugin.context.applicationContext
        when (TorState.variant) {
            TorVariant.ORBOT -> {
                // useBundled is false while prepareBundledTor runs and true by the time
                // bootstrapOrbot is called.
                TorState.useBundled = false
                TorBootstrapper.prepareBundledTor()
                TorState.useBundled = true
                return plugin.bootstrapOrbot(ctx, userInitiated)
            }

            TorVariant.BUNDLED -> {
                // Both lifecycle paths give bundled Tor 90000 ms. Bundled results are tagged with
                // transport "bundled" here.
                val out = TorBootstrapper.restartBundled(ctx, 90000L)
                out.put("transport", "bundled")
                return out
            }
        }
    }

    private suspend fun startTor(): JSObject {
        val ctx = plugin.context.applicationContext
        when (TorState.variant) {
            TorVariant.ORBOT -> {
                // In start, the ORBOT path sets useBundled to true before bootstrapping, and the
                // BUNDLED path sets it to false.
                TorState.useBundled = true
                return plugin.bootstrapOrbot(ctx, userInitiated)
            }

            TorVariant.BUNDLED -> {
                TorState.useBundled = false
                val out = TorBootstrapper.startBundled(ctx, 90000L)
                out.put("transport", "bundled")
                return out
            }
        }
    }
}
