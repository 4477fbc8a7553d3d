/*
 * Bridges one OkHttp WebSocket, keyed by socketId, to Capacitor plugin events whose names are a
 * ws_ prefix plus that id. Text frames pass through unchanged and binary frames go out as Base64.
 * A frame over MAX_MESSAGE_BYTES closes the socket and is not forwarded. The closing, closed and
 * failure callbacks each drop the id from plugin.sockets before notifying.
 */
package app.tor

import android.util.Base64
import com.getcapacitor.JSObject
import com.evvoro.messenger.tor.TorWebSocketPlugin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/** Forwards WebSocket events to the plugin's listeners. */
class WebSocketEventListener(
    private val socketId: String,
    private val plugin: TorWebSocketPlugin,
) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        val d = JSObject()
        d.put("id", socketId)
        plugin.notifyListeners("ws_open_$socketId", d)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // The limit counts UTF-8 bytes, not chars: "é" is one char but two bytes.
        val byteLen = text.toByteArray(Charsets.UTF_8).size
        if (byteLen > TorWebSocketPlugin.MAX_MESSAGE_BYTES) {
            // 1009 is the WebSocket close code for a message that is too big.
            webSocket.close(1009, "message too large")
            return
        }
        val d = JSObject()
        d.put("id", socketId)
        d.put("type", "text")
        d.put("text", text)
        plugin.notifyListeners("ws_message_$socketId", d)
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (bytes.size > TorWebSocketPlugin.MAX_MESSAGE_BYTES) {
            webSocket.close(1009, "message too large")
            return
        }
        val d = JSObject()
        d.put("id", socketId)
        d.put("type", "binary")
        // NO_WRAP keeps the Base64 text on one line without line breaks.
        val b64 = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
        d.put("base64", b64)
        plugin.notifyListeners("ws_message_$socketId", d)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        plugin.sockets.remove(socketId)
        val d = JSObject()
        d.put("id", socketId)
        d.put("code", code)
        d.put("reason", reason)
        plugin.notifyListeners("ws_close_$socketId", d)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // This can also fire after onClosing, so listeners may see ws_close twice for one socket.
        plugin.sockets.remove(socketId)
        val d = JSObject()
        d.put("id", socketId)
        d.put("code", code)
        d.put("reason", reason)
        plugin.notifyListeners("ws_close_$socketId", d)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        plugin.sockets.remove(socketId)
        val d = JSObject()
        d.put("id", socketId)
        // Falls back to the exception's simple class name when it carries no message.
        d.put("error_message", t.message ?: t.javaClass.simpleName)
        plugin.notifyListeners("ws_error_$socketId", d)
    }
}
