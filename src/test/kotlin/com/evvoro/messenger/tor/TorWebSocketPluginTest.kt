/*
 * Drives the WebSocket plugin through PluginHost against a MockWebServer whose serverSide listener
 * greets each new socket with a text frame, then a binary one, and queues every frame it receives.
 * Each test starts that server and tor first. The plugin is addressed by socket id and reports
 * through per-id events. One test covers framing both ways and a clean close; the other covers
 * each refusal, the eight-socket limit and tor_not_ready.
 */
package com.evvoro.messenger.tor

import android.util.Base64
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TorWebSocketPluginTest {
    private val server = MockWebServer()
    private val host = PluginHost(TorWebSocketPlugin())
    /**
     * Text frames land here as String and binary ones as ByteString, in arrival order.
     */
    private val received = LinkedBlockingQueue<Any>()

    /** The server side of each socket: greets with a text and a binary frame, records what it gets. */
    private val serverSide = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send("welcome")
            webSocket.send(ByteString.of(1, 2, 3))
        }
        override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { received.add(bytes) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
    }

    @Before
    fun setUp() {
        server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 80)
        // Each queued upgrade serves one connection; eight covers the most any test opens, one
        // plus seven in connectSendAndCloseRefusals.
        repeat(8) { server.enqueue(MockResponse().withWebSocketUpgrade(serverSide)) }
        startBundledTor()
    }

    @After
    fun tearDown() {
        host.plugin.sockets.values.forEach { it.cancel() }
        stopTor()
        server.shutdown()
    }

    private fun connect(id: String) = host.call("connect", """{"id":"$id","url":"ws://$ONION/"}""")

    @Test
    fun socketCarriesTextAndBinaryFramesBothWays() {
        val id = UUID.randomUUID().toString()
        assertTrue(connect(id).result.getBoolean("ok"))
        waitFor { host.named("ws_open_$id").isNotEmpty() && host.named("ws_message_$id").size == 2 }
        val (text, binary) = host.named("ws_message_$id")
        assertEquals("text", text.getString("type"))
        assertEquals("welcome", text.getString("text"))
        assertEquals("binary", binary.getString("type"))
        // Binary frames are reported as base64 without line breaks, so bytes 1, 2, 3 must arrive
        // as "AQID".
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), binary.getString("base64"))

        assertTrue(host.resolve("send", """{"id":"$id","message":"hi"}""").getBoolean("ok"))
        // poll gives null after ten seconds, so a lost frame fails this assertion instead of
        // hanging the test.
        assertEquals("hi", received.poll(10, TimeUnit.SECONDS))
        val b64 = Base64.encodeToString("raw".toByteArray(), Base64.NO_WRAP)
        assertTrue(host.resolve("sendBinary", """{"id":"$id","base64":"$b64"}""").getBoolean("ok"))
        // The plugin must decode "cmF3" back to the three bytes of "raw", which serverSide queues
        // as a ByteString.
        assertEquals("raw".encodeUtf8(), received.poll(10, TimeUnit.SECONDS))

        // serverSide answers in onClosing with the same code and reason, completing the close
        // handshake that the wait below expects the plugin to report.
        assertTrue(host.resolve("close", """{"id":"$id","code":1000}""").getBoolean("ok"))
        waitFor { host.named("ws_close_$id").isNotEmpty() }
        assertEquals(1000, host.named("ws_close_$id").first().getInt("code"))
    }

    @Test
    fun connectSendAndCloseRefusals() {
        val id = UUID.randomUUID().toString()
        assertEquals("missing id or url", host.call("connect", """{"url":"ws://$ONION/"}""").errorMessage)
        assertEquals("invalid id", connect("not-a-uuid").errorMessage)
        assertEquals(
            "unsupported scheme",
            host.call("connect", """{"id":"$id","url":"http://$ONION/"}""").errorMessage,
        )
        assertEquals("unknown ws id", host.call("send", """{"id":"$id","message":"x"}""").errorMessage)
        // The id is not connected yet, so this error shows close checks its parameters before
        // looking up the id; 2000 lies in the 1015 to 2999 range OkHttp refuses as reserved.
        assertEquals("invalid close parameters", host.call("close", """{"id":"$id","code":2000}""").errorMessage)

        assertTrue(connect(id).result.getBoolean("ok"))
        assertEquals("duplicate id", connect(id).errorMessage)
        // With the first socket this makes eight open ones, since the duplicate added none, so the
        // ninth below hits the limit.
        repeat(7) { assertTrue(connect(UUID.randomUUID().toString()).result.getBoolean("ok")) }
        assertEquals("limit_exceeded", connect(UUID.randomUUID().toString()).errorCode)

        host.plugin.sockets.values.forEach { it.cancel() }
        // Clearing the map drops the eight sockets from the count, so only tor's state can refuse
        // the next connect.
        host.plugin.sockets.clear()
        stopTor()
        assertEquals("tor_not_ready", connect(UUID.randomUUID().toString()).errorCode)
    }
}
