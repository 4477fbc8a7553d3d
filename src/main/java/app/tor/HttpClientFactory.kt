/*
 * Hands out the shared OkHttpClient that routes through Tor's current SOCKS port, built once per
 * port and kept in TorHttpPlugin's shared slots; null while Tor has no SOCKS port.
 */
package app.tor

import com.evvoro.messenger.tor.TorHttpPlugin
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient

object HttpClientFactory {
    fun getHttpClient(): OkHttpClient? =
        clientForTorPort(TorHttpPlugin.sharedClient, { TorHttpPlugin.sharedPort }) { TorHttpPlugin.sharedPort = it }

    fun resetHttpClient() {
        synchronized(TorHttpPlugin.sharedClient) {
            TorHttpPlugin.sharedClient.set(null)
            TorHttpPlugin.sharedPort = null
        }
    }

    /**
     * The client kept in [slot] while it was built for Tor's current SOCKS port ([keptPort]);
     * otherwise a new one, kept with [keep]. Null while Tor has no SOCKS port.
     */
    internal fun clientForTorPort(
        slot: AtomicReference<OkHttpClient?>,
        keptPort: () -> Int?,
        keep: (Int) -> Unit,
    ): OkHttpClient? {
        val port = TorTransport.getSocksPort() ?: return null
        synchronized(slot) {
            val current = slot.get()
            if (current != null && keptPort() == port) return current
            val client = OkHttpClient.Builder()
                .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
                .build()
            slot.set(client)
            keep(port)
            return client
        }
    }
}
