/*
 * Hands out the shared OkHttpClient for WebSockets through Tor's current SOCKS port, built once per
 * port and kept in TorWebSocketPlugin's shared slots; null while Tor has no SOCKS port.
 */
package app.tor

import com.evvoro.messenger.tor.TorWebSocketPlugin
import okhttp3.OkHttpClient

object WebSocketHttpClientFactory {
    fun getWebSocketHttpClient(): OkHttpClient? {
        val port = TorTransport.getSocksPort() ?: return null
        synchronized(TorWebSocketPlugin.sharedClient) {
            val current = TorWebSocketPlugin.sharedClient.get()
            if (current != null && TorWebSocketPlugin.sharedPort == port) return current
            return HttpClientFactory.buildTorClient(port).also {
                TorWebSocketPlugin.sharedClient.set(it)
                TorWebSocketPlugin.sharedPort = port
            }
        }
    }

    fun resetWebSocketClient() {
        synchronized(TorWebSocketPlugin.sharedClient) {
            TorWebSocketPlugin.sharedClient.set(null)
            TorWebSocketPlugin.sharedPort = null
        }
    }
}
