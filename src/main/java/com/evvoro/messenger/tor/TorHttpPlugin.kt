/*
 * Bridges WebView HTTP calls to native code by handing each request call to
 * TorHttpRequestCoroutine on a background coroutine scope. The companion object holds process-wide
 * state that other classes reach statically. That state is two volatile port slots, an atomic
 * client slot, and ensureClient and invalidateClient, which delegate to HttpClientFactory.
 * setSocksPort and TorRuntimePlugin both call invalidateClient after the proxy setup changes.
 */
package com.evvoro.messenger.tor

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import app.tor.HttpClientFactory
import app.tor.TorHttpRequestCoroutine

/**
 * Native HTTP for the app WebView, served through a shared OkHttpClient.
 */
@CapacitorPlugin(name = "TorHttp")
class TorHttpPlugin : Plugin() {

    companion object {
        private const val TAG = "PP-TorHttp"

        @JvmField
        @Volatile
        var sharedPort: Int? = null

        @JvmField
        @Volatile
        var sharedProxyPort: Int? = null

        @JvmField
        val sharedClient: AtomicReference<OkHttpClient?> = AtomicReference(null)

        @JvmStatic
        @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
        fun ensureClient(): OkHttpClient? = HttpClientFactory.getHttpClient()

        @JvmStatic
        fun invalidateClient() = HttpClientFactory.resetHttpClient()
    }

    /**
     * SupervisorJob keeps one failing request from cancelling the other in-flight requests, and
     * the IO dispatcher keeps network work off the main thread.
     */
    private val scope =
            CoroutineScope(SupervisorJob() + Dispatchers.IO)

    public override fun handleOnDestroy() {
        // The scope is cancelled before the base cleanup, so coroutines still running perform are
        // stopped when the plugin is torn down.
        scope.cancel()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun request(call: PluginCall) {
        // This returns at once without resolving the call; the call object is passed whole to
        // TorHttpRequestCoroutine.
        scope.launch { TorHttpRequestCoroutine(scope, call).run() }
    }

    /**
     * Invalidates the shared HTTP client.
     */
    @PluginMethod
    fun setSocksPort(call: PluginCall) {
        // The reset runs synchronously before resolve, so the JS side only sees ok after
        // invalidateClient has returned.
        invalidateClient()
        val ret = JSObject()
        ret.put("ok", true)
        call.resolve(ret)
    }
}
