/*
 * Forwards OkHttp callbacks for one WebSocket to the JS side through the plugin, tagging every
 * payload and event key with socketId. Text and binary frames become ws_message events with a type
 * field, while close and failure callbacks first drop the socket from plugin.sockets, so later
 * lookups by that id find nothing. Both onClosing and onClosed emit ws_close, so JS can see two
 * close events for one socket.
 */
package app.tor

import android.util.Base64

import app.logging.consoleLog

import com.getcapacitor.JSObject
import com.evvoro.messenger.tor.TorWebSocketPlugin

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * OkHttp WebSocket listener for one socket. Routes events to the plugin's
 * notifyListeners keys:
 *   ws_open_<handle> | ws_message_<handle> | ws_error_<handle> |
 *   ws_close_<handle>
 */
class WebSocketEventForwarder(
    val socketId: String,
    val plugin: TorWebSocketPlugin,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Signal to JS that the socket is live.
        val payload = JSObject()
        payload.put("id", socketId)
        plugin.notifyListeners("ws_open_$socketId", payload)
    }
    override fun onMessage(webSocket: WebSocket, text: String) {
        // The limit is counted in UTF-8 bytes, 2 × 1024 × 1024 = 2,097,152, not in characters;
        // larger frames close the socket with 1009, the WebSocket code for a message too big, and
        // are never forwarded.
        if (text.toByteArray(Charsets.UTF_8).size > TorWebSocketPlugin.MAX_MESSAGE_BYTES) {
            webSocket.close(1009, "message too large"); return
        }
        val payload = JSObject()
        payload.put("id", socketId)
        payload.put("type", "text")
        payload.put("text", text)
        plugin.notifyListeners("ws_message_$socketId", payload)
        // Frames whose first 64 chars match QUIET_FRAME are not logged.
        if (!TorWebSocketPlugin.QUIET_FRAME.containsMatchIn(text.take(64))) {
            consoleLog("socket message")
        }
    }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (bytes.size > TorWebSocketPlugin.MAX_MESSAGE_BYTES) {
            webSocket.close(1009, "message too large"); return
        }
        val payload = JSObject()
        payload.put("id", socketId)
        payload.put("type", "binary")
        // NO_WRAP keeps the Base64 text free of line breaks so JS gets one continuous string.
        payload.put("base64", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
        plugin.notifyListeners("ws_message_$socketId", payload)
        consoleLog("socket message")
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        plugin.sockets.remove(socketId)
        val payload = JSObject()
        payload.put("id", socketId)
        payload.put("code", code)
        payload.put("reason", reason)
        plugin.notifyListeners("ws_close_$socketId", payload)
        consoleLog("socket closed")
    }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        plugin.sockets.remove(socketId)
        val payload = JSObject()
        payload.put("id", socketId)
        payload.put("code", code)
        payload.put("reason", reason)
        plugin.notifyListeners("ws_close_$socketId", payload)
        consoleLog("socket closed")
    }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        plugin.sockets.remove(socketId)
        val payload = JSObject()
        payload.put("id", socketId)
        // When the throwable has no message, its class name is sent instead, so error_message is
        // never null.
        payload.put("error_message", t.message ?: t.javaClass.simpleName)
        plugin.notifyListeners("ws_error_$socketId", payload)
        consoleLog("socket failed")
    }
}
