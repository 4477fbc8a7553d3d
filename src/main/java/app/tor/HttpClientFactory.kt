/*
 * Hands out the shared OkHttpClient that routes through Tor's current SOCKS port, built once per
 * port and kept in TorHttpPlugin's shared slots; null while Tor has no SOCKS port.
 */
package app.tor

import com.evvoro.messenger.tor.TorHttpPlugin
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.OkHttpClient

object HttpClientFactory {
    fun getHttpClient(): OkHttpClient? {
        val port = TorTransport.getSocksPort() ?: return null
        synchronized(TorHttpPlugin.sharedClient) {
            val current = TorHttpPlugin.sharedClient.get()
            if (current != null && TorHttpPlugin.sharedPort == port) return current
            return buildTorClient(port).also {
                TorHttpPlugin.sharedClient.set(it)
                TorHttpPlugin.sharedPort = port
            }
        }
    }

    fun resetHttpClient() {
        synchronized(TorHttpPlugin.sharedClient) {
            TorHttpPlugin.sharedClient.set(null)
            TorHttpPlugin.sharedPort = null
        }
    }

    /** A client whose every connection goes through the SOCKS proxy on 127.0.0.1:[socksPort]. */
    fun buildTorClient(socksPort: Int): OkHttpClient =
        OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort)))
            .build()
}
