/*
 * Exposes WebSocket operations to the web layer as a Capacitor plugin, using sockets from the
 * client that WebSocketHttpClientFactory supplies. connect validates the caller's id and URL,
 * rejects duplicates and a ninth socket, then stores the new socket in a map keyed by that id.
 * send, sendBinary and close find the socket by the same id, and handleOnDestroy cancels every
 * socket still stored. The companion holds process-wide helpers, including a filter that spots
 * pong and typing frames.
 */
package com.evvoro.messenger.tor

import android.util.Base64
import android.util.Log
import app.tor.RequestValidator
import app.tor.WebSocketEventForwarder
import app.tor.WebSocketHttpClientFactory
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

@CapacitorPlugin(name = "TorWebSocket")
class TorWebSocketPlugin : Plugin() {
    /**
     * Open sockets by caller id. connect adds entries, close removes them and handleOnDestroy
     * clears them. The map is public.
     */
    val sockets = ConcurrentHashMap<String, WebSocket>()

    @PluginMethod
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    fun connect(call: PluginCall) {
        val id = call.getString("id")
        val url = call.getString("url")
        if (id.isNullOrBlank() || url.isNullOrBlank()) {
            call.reject("missing id or url", "bad_request")
            return
        }
        // Ids must be lower-case hyphenated UUID text whose fourth group starts with 8, 9, a or b.
        // Upper-case hex is rejected.
        if (!UUID_PATTERN.matches(id)) {
            call.reject("invalid id", "bad_request")
            return
        }
        // Only ws and wss are allowed. An IllegalArgumentException becomes bad_request, with its
        // message passed back when it has one.
        val validatedUrl = try {
            RequestValidator.validateUrl(url, allowedSchemes = setOf("wss", "ws"))
        } catch (e: IllegalArgumentException) {
            call.reject(e.message ?: "invalid url", "bad_request")
            return
        }

        synchronized(sockets) {
            if (sockets.containsKey(id)) {
                call.reject("duplicate id", "bad_request")
                return
            }
            // With 8 sockets already stored, size >= 8 holds, so the call is rejected with
            // limit_exceeded.
            if (sockets.size >= 8) {
                call.reject("too many sockets", "limit_exceeded")
                return
            }
        }

        // A null client means Tor is not up. This check runs after validation, so bad input is
        // reported first.
        val client = WebSocketHttpClientFactory.getWebSocketHttpClient()
        if (client == null) {
            Log.w(TAG, "[connect] id=$id REJECTED: tor_not_ready")
            call.reject("Tor is not running", "tor_not_ready")
            return
        }
        try {
            val request = Request.Builder().url(validatedUrl).build()
            // The listener gets this socket's id, so events reach the web layer tagged with it.
            val ws = client.newWebSocket(request, WebSocketEventForwarder(id, this@TorWebSocketPlugin))
            // OkHttp opens the connection asynchronously, so resolving ok here only means the
            // socket was created. Open or failure arrives later through the listener.
            sockets[id] = ws
            val respData = JSObject().apply { put("ok", true) }
            call.resolve(respData)
        } catch (e: Throwable) {
            // reject takes an Exception, so non-Exception throwables such as Errors are wrapped
            // first.
            val wrappedException = e as? Exception ?: RuntimeException(e.message ?: e.javaClass.simpleName, e)
            call.reject(e.message ?: "ws_connect_failed", "ws_connect_failed", wrappedException)
        }
    }

    @PluginMethod
    fun send(call: PluginCall) {
        val id = call.getString("id")
        if (id == null) {
            call.reject("missing id", "bad_request")
            return
        }
        val message = call.getString("message")
        if (message == null) {
            call.reject("missing message", "bad_request")
            return
        }
        // The limit counts UTF-8 bytes, not characters. 1,048,577 two-byte characters make
        // 2,097,154 bytes, which is over the 2,097,152 limit.
        if (!UUID_PATTERN.matches(id) || message.toByteArray(Charsets.UTF_8).size > MAX_MESSAGE_BYTES) {
            call.reject("invalid id or message too large", "bad_request")
            return
        }
        val ws = sockets[id]
        if (ws == null) {
            call.reject("unknown ws id", "bad_request")
            return
        }
        // OkHttp returns false when it won't enqueue the frame, for example once the socket is
        // closing. That is resolved as ok: false, not rejected.
        val ok = ws.send(message)
        val respData = JSObject().apply { put("ok", ok) }
        call.resolve(respData)
    }

    @PluginMethod
    fun sendBinary(call: PluginCall) {
        val id = call.getString("id")
        if (id == null) {
            call.reject("missing id", "bad_request")
            return
        }
        val base64 = call.getString("base64")
        if (base64 == null) {
            call.reject("missing base64", "bad_request")
            return
        }
        // Longest Base64 text that can decode to at most MAX_MESSAGE_BYTES.
        if (!UUID_PATTERN.matches(id) || base64.length > 4 * ((MAX_MESSAGE_BYTES + 2) / 3)) {
            call.reject("invalid id or message too large", "bad_request")
            return
        }
        val ws = sockets[id]
        if (ws == null) {
            call.reject("unknown ws id", "bad_request")
            return
        }
        try {
            // The length bound is 4 * ((2,097,152 + 2) / 3) = 2,796,204 characters, which can
            // decode to 2,097,153 bytes, so the decoded size is checked again. Malformed Base64
            // throws and lands in ws_send_binary_failed.
            val data = Base64.decode(base64, Base64.NO_WRAP)
            if (data.size > MAX_MESSAGE_BYTES) {
                call.reject("message too large", "bad_request")
                return
            }
            val ok = ws.send(ByteString.of(*data))
            val respData = JSObject().apply { put("ok", ok) }
            call.resolve(respData)
        } catch (e: Throwable) {
            val wrappedException = e as? Exception ?: RuntimeException(e.message ?: e.javaClass.simpleName, e)
            call.reject(e.message ?: "ws_send_binary_failed", "ws_send_binary_failed", wrappedException)
        }
    }

    @PluginMethod
    fun close(call: PluginCall) {
        val id = call.getString("id")
        if (id == null) {
            call.reject("missing id", "bad_request")
            return
        }
        // Codes default to 1000. Only 1000 or the 3000–4999 application range is accepted. The
        // reason is capped at 123 bytes because a close frame's 125-byte payload also holds the
        // 2-byte code.
        val code = call.getInt("code", 1000) ?: 1000
        val reason = call.getString("reason", "") ?: ""
        if (!UUID_PATTERN.matches(id) || !(code == 1000 || code in 3000..4999) ||
            reason.toByteArray(Charsets.UTF_8).size > 123) {
            call.reject("invalid close parameters", "bad_request")
            return
        }
        // The entry is removed before closing, so an unknown or already-closed id still resolves
        // ok: true.
        val ws = sockets.remove(id)
        ws?.close(code, reason)
        val respData = JSObject().apply { put("ok", true) }
        call.resolve(respData)
    }

    /**
     * cancel drops each connection at once, without a close handshake.
     */
    override fun handleOnDestroy() {
        for (ws in sockets.values) {
            ws.cancel()
        }
        sockets.clear()
        super.handleOnDestroy()
    }

    companion object {
        private const val TAG = "PP-TorWS"
        internal const val MAX_MESSAGE_BYTES = 2 * 1024 * 1024
        private val UUID_PATTERN =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")

        /**
         * These are atomic or volatile so that a write on one thread is seen by others, and they
         * are exposed to Java as static fields.
         */
        @JvmField
        val sharedClient = AtomicReference<OkHttpClient?>(null)
        @Volatile
        @JvmField
        var sharedPort: Int? = null
        @Volatile
        @JvmField
        var sharedProxyPort: Int? = null

        /**
         * Returns the factory's current client, or null when it has none.
         */
        @JvmStatic
        @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
        fun ensureClient(): OkHttpClient? {
            return WebSocketHttpClientFactory.getWebSocketHttpClient()
        }

        /**
         * After the reset, the next connect uses whatever client the factory returns then.
         */
        @JvmStatic
        fun invalidateClient() {
            WebSocketHttpClientFactory.resetWebSocketClient()
        }

        // Inbound frames of type "pong" or "typing".
        @JvmField
        val QUIET_FRAME = Regex("""^\s*\{\s*"type"\s*:\s*"(pong|typing)"""")

        // Only the first 64 characters of the frame are inspected.
        @JvmStatic
        fun isQuietFrame(text: String): Boolean = QUIET_FRAME.containsMatchIn(text.take(64))
    }
}
