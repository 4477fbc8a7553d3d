/*
 * Tests TorHttpPlugin's request method against a MockWebServer while the bundled Tor is running.
 * Each test starts the server and Tor, and stops both afterwards. Requests go to an onion URL and
 * must arrive at the mock server, with bodies passed as base64 in both directions. The tests also
 * cover inputs the plugin refuses before sending, the tor_not_ready error after Tor stops, and the
 * shared client being rebuilt after setSocksPort.
 */
package com.evvoro.messenger.tor

import android.util.Base64
import java.net.InetAddress
import java.net.InetSocketAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TorHttpPluginTest {
    private val server = MockWebServer()
    private val host = PluginHost(TorHttpPlugin())

    private var socksPort = 0

    @Before
    fun setUp() {
        // Port 80 matches an onion URL written without a port, because the refusals below reject a
        // non-standard port such as 8080.
        server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 80)
        socksPort = startBundledTor()
    }

    @After
    fun tearDown() {
        // Tor stops before the server it routes to shuts down.
        stopTor()
        server.shutdown()
    }

    /**
     * NO_WRAP keeps the encoding on one line, matching the body field the plugin sends and
     * returns.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun requestsGoThroughTorToTheOnionService() {
        server.enqueue(MockResponse().setBody("hello").addHeader("X-Reply", "yes"))
        val get = host.resolve("request", """{"url":"http://$ONION/page"}""")
        assertEquals(200, get.getInt("status"))
        assertEquals("yes", get.getJSONObject("headers").getString("X-Reply"))
        assertEquals(b64("hello"), get.getString("body"))
        // The shared client's proxy must be the SOCKS port that startBundledTor returned, which
        // shows the request went through Tor.
        assertEquals(InetSocketAddress("127.0.0.1", socksPort), TorHttpPlugin.sharedClient.get()!!.proxy!!.address())
        val seenGet = server.takeRequest()
        assertEquals("GET", seenGet.method)
        assertEquals("/page", seenGet.path)

        server.enqueue(MockResponse().setResponseCode(201).setBody("made"))
        // A lowercase method is accepted and sent as POST, and the body is decoded from base64
        // before sending.
        val post = host.resolve(
            "request",
            """{"url":"http://$ONION/items","method":"post","headers":{"Content-Type":"application/json"},"body":"${b64("{\"a\":1}")}"}""",
        )
        assertEquals(201, post.getInt("status"))
        assertEquals(b64("made"), post.getString("body"))
        val seenPost = server.takeRequest()
        assertEquals("POST", seenPost.method)
        // startsWith allows a charset suffix to be appended to the content type.
        assertTrue(seenPost.getHeader("Content-Type")!!.startsWith("application/json"))
        assertEquals("{\"a\":1}", seenPost.body.readUtf8())
    }

    @Test
    fun requestRefusals() {
        // Each input maps to the exact error message expected. The input itself is the assert
        // message, so a failure names which case broke.
        val refusals = mapOf(
            """{"url":"http://example.com/"}""" to "clearnet requires TLS; plaintext is restricted to v3 onion services",
            """{"url":"https://93.184.216.34/"}""" to "ip literals are forbidden",
            """{"url":"http://$ONION:8080/"}""" to "non-standard ports are forbidden",
            """{"url":"https://localhost/"}""" to "local destinations are forbidden",
            """{"url":"http://$ONION/","headers":{"Host":"evil"}}""" to "forbidden header",
            """{"url":"http://$ONION/","method":"TRACE"}""" to "unsupported method",
            """{"url":"http://$ONION/","method":"POST","body":"not base64!"}""" to "request body must be base64",
        )
        for ((data, message) in refusals) {
            val call = host.call("request", data)
            assertEquals(data, message, call.errorMessage)
            assertEquals("bad_request", call.errorCode)
        }
        // Validation runs while Tor is up. Once it stops, a valid request fails with tor_not_ready
        // instead.
        stopTor()
        assertEquals("tor_not_ready", host.call("request", """{"url":"http://$ONION/"}""").errorCode)
    }

    @Test
    fun setSocksPortMakesTheNextRequestBuildANewClient() {
        server.enqueue(MockResponse().setBody("one"))
        server.enqueue(MockResponse().setBody("two"))
        host.resolve("request", """{"url":"http://$ONION/"}""")
        val first = TorHttpPlugin.sharedClient.get()
        // Two responses were queued, so the request after setSocksPort still has a reply to
        // receive.
        assertTrue(host.resolve("setSocksPort").getBoolean("ok"))
        assertEquals(b64("two"), host.resolve("request", """{"url":"http://$ONION/"}""").getString("body"))
        // A new client object shows the old one was dropped and rebuilt on next use.
        assertNotSame(first, TorHttpPlugin.sharedClient.get())
    }
}
