/*
 * Stops the bundled Tor daemon, discards the HTTP and WebSocket clients and stops the bridge, then
 * resolves the Capacitor call with ok set to true. Any throwable along the way rejects the call
 * instead.
 */
package app.tor

import androidx.biometric.c0_2
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

suspend fun stopTorCoroutine(call: PluginCall) {
  try {
    // Only the daemon stop runs on Dispatchers.Default; the resets that follow run in the caller's
    // context.
    withContext(Dispatchers.Default) { BundledTor.stop() }
    HttpClientFactory.resetHttpClient()
    WebSocketHttpClientFactory.resetWebSocketClient()
    TurnBridgeController.stopBridgeLocked()
    call.resolve(JSObject().put("ok", true))
  } catch (t: Throwable) {
    // Non-Exception throwables are wrapped because reject takes an Exception.
    call.reject(t.message ?: "tor_stop_failed", "tor_stop_failed", t as? Exception ?: Exception(t))
  }
}

// Collects the source until it completes, discarding every emitted value.
suspend fun collectToCompletion(source: c0_2) {
  source.collect()
}
