/*
 * Picks how to bring Tor up from the mode flag and the active transport, and returns a JSObject
 * result. For Orbot it sets TorTransport.running and hands off to the plugin's Orbot bootstrap.
 * For the bundled transport it starts BundledTor with a 90-second limit and tags the result with
 * transport=bundled.
 */
package app.tor

import com.getcapacitor.JSObject
import com.evvoro.messenger.tor.TorRuntimePlugin

/**
 * Brings Tor up for the current transport: mode 0 restarts, any other mode starts.
 */
class TorBootstrapCoroutine(
    private val plugin: TorRuntimePlugin,
    private val userInitiated: Boolean,
    private val mode: Int,
) {
    suspend fun run(): JSObject {
        val applicationContext = plugin.context.applicationContext
        return if (mode == 0) {
            when (TorTransport.transport) {
                TransportMode.ORBOT -> {
                    // On restart, running is cleared while the bundled Tor shuts down and set
                    // again before Orbot bootstrap, so Orbot mode always ends with running true.
                    TorTransport.running = false
                    BundledTor.shutdownTor()
                    TorTransport.running = true
                    plugin.bootstrapOrbot(applicationContext, userInitiated)
                }
                TransportMode.BUNDLED ->
                    BundledTor.startTor(applicationContext, 90_000L).apply {
                        put("transport", "bundled")
                    }
            }
        } else {
            when (TorTransport.transport) {
                TransportMode.ORBOT -> {
                    TorTransport.running = true
                    plugin.bootstrapOrbot(applicationContext, userInitiated)
                }
                TransportMode.BUNDLED -> {
                    // In bundled start mode, running is left false.
                    TorTransport.running = false
                    BundledTor.startTor(applicationContext, 90_000L).apply {
                        put("transport", "bundled")
                    }
                }
            }
        }
    }
}
