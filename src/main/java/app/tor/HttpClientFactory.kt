/*
 * Hands out the shared OkHttpClient that routes through Tor's current SOCKS port, built once per
 * port and kept in TorHttpPlugin's shared slots; null while Tor has no SOCKS port.
 */
package app.tor

import com.evvoro.messenger.tor.TorHttpPlugin
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KMutableProperty0
import okhttp3.OkHttpClient

object HttpClientFactory {
    fun getHttpClient(): OkHttpClient? =
        clientForTorPort(TorHttpPlugin.sharedClient, TorHttpPlugin.Companion::sharedPort)

    fun resetHttpClient() {
        synchronized(TorHttpPlugin.sharedClient) {
            TorHttpPlugin.sharedClient.set(null)
            TorHttpPlugin.sharedPort = null
        }
    }

    /**
     * The client kept in [slot] while it was built for Tor's current SOCKS port ([keptPort]);
     * otherwise a new one, kept in [slot] with its port in [keptPort]. Null while Tor has no SOCKS
     * port.
     */
    internal fun clientForTorPort(slot: AtomicReference<OkHttpClient?>, keptPort: KMutableProperty0<Int?>): OkHttpClient? {
        val port = TorTransport.getSocksPort() ?: return null
        synchronized(slot) {
            val current = slot.get()
            if (current != null && keptPort.get() == port) return current
            val client = OkHttpClient.Builder()
                .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
                .build()
            slot.set(client)
            keptPort.set(port)
            return client
        }
    }
}
