/*
 * Runs TorBootstrapCoroutine on the w2.d0_2.a context and settles the plugin call with its result.
 * On failure it logs and rejects with tor_restart_failed when mode is 0, or with tor_start_failed
 * otherwise.
 */
package app.tor

import android.util.Log
import com.getcapacitor.PluginCall
import com.evvoro.messenger.tor.TorRuntimePlugin
import kotlinx.coroutines.withContext
import util.CloseUtil

class TorRestartCoroutine(
    private val call: PluginCall,
    private val plugin: TorRuntimePlugin,
    private val userInitiated: Boolean,
    private val mode: Int,
) {
    suspend fun run() {
        try {
            val body = withContext(w2.d0_2.a) {
                TorBootstrapCoroutine(plugin, userInitiated, mode).run()
            }
            call.resolve(body)
        } catch (t: Throwable) {
            if (mode == 0) {
                val msg = CloseUtil.errorMessage(t)
                Log.w("PP-Tor", "TorRuntime.restart() rejected: $msg", t)
                // A blank error message falls back to the error code as the rejection text.
                call.reject(
                    msg.ifBlank { "tor_restart_failed" },
                    "tor_restart_failed",
                    CloseUtil.toException(t),
                )
            } else {
                val msg = CloseUtil.errorMessage(t)
                Log.w("PP-Tor", "TorRuntime.start() rejected: $msg", t)
                call.reject(
                    msg.ifBlank { "tor_start_failed" },
                    "tor_start_failed",
                    CloseUtil.toException(t),
                )
            }
        }
    }
}
