/*
 * Hands out the shared OkHttpClient for WebSockets through Tor's current SOCKS port, built once per
 * port and kept in TorWebSocketPlugin's shared slots; null while Tor has no SOCKS port.
 */
package app.tor

import com.evvoro.messenger.tor.TorWebSocketPlugin
import okhttp3.OkHttpClient

object WebSocketHttpClientFactory {
    fun getWebSocketHttpClient(): OkHttpClient? =
        HttpClientFactory.clientForTorPort(TorWebSocketPlugin.sharedClient, TorWebSocketPlugin.Companion::sharedPort)

    fun resetWebSocketClient() {
        synchronized(TorWebSocketPlugin.sharedClient) {
            TorWebSocketPlugin.sharedClient.set(null)
            TorWebSocketPlugin.sharedPort = null
        }
    }
}
