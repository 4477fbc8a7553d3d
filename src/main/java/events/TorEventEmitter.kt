/*
 * The way BundledTor and its event handler push events to the WebView: TorRuntimePlugin.load hands
 * in a function that sends each event through the plugin's notifyListeners.
 */
package events

import com.evvoro.messenger.tor.TorHttpPlugin
import com.evvoro.messenger.tor.TorWebSocketPlugin
import com.evvoro.messenger.tor.TurnBridgePlugin
import com.getcapacitor.JSObject
import org.json.JSONObject

typealias TorEventEmitter = (event: String, data: JSObject) -> Unit

fun TorEventEmitter.emitProgress(progress: Int, summary: String) {
    this(
        "tor_bootstrap_progress",
        JSObject().apply {
            put("progress", progress)
            put("summary", summary)
        },
    )
}

/**
 * Mirrors the SOCKS port to the WebView, drops both shared clients so the next use builds one for
 * the new port, and moves the TURN bridge to it.
 */
fun TorEventEmitter.emitSocksPort(port: Int?) {
    this("tor_socks_port", JSObject().apply { put("socks_port", port ?: JSONObject.NULL) })
    TorHttpPlugin.invalidateClient()
    TorWebSocketPlugin.invalidateClient()
    TurnBridgePlugin.onTorPortChanged(port)
}
