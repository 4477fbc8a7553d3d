package com.evvoro.messenger.tor

import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TurnBridgePluginTest {
    private val host = PluginHost(TurnBridgePlugin())
    private val echo = ServerSocket()
    private val clients = ArrayList<Socket>()

    @Before
    fun setUp() {
        // reuseAddress has to be set before bind, so a rerun can take 3478 again while old
        // connections still linger.
        echo.reuseAddress = true
        echo.bind(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 3478))
        thread(isDaemon = true) {
            while (true) {
                // echo.close in tearDown makes accept throw, which ends this loop.
                val socket = try { echo.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { runCatching { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } } }
            }
        }
    }

    @After
    fun tearDown() {
        clients.forEach { it.close() }
        TurnBridgePlugin.stopBridge()
        stopTor()
        echo.close()
    }

    private fun client(port: Int) = Socket("127.0.0.1", port).also { clients.add(it); it.soTimeout = 10_000 }

    private fun echoes(port: Int): Boolean {
        val socket = client(port)
        socket.getOutputStream().write("turn".toByteArray())
        // readNBytes returns fewer than four bytes at end of stream, so a closed relay fails the
        // comparison; soTimeout bounds the wait otherwise.
        return String(socket.getInputStream().readNBytes(4)) == "turn"
    }

    @Test
    fun portRelaysToTheTurnHostUntilStopped() {
        startBundledTor()
        val port = host.resolve("port").getInt("port")
        assertTrue(port > 0)
        assertTrue(echoes(port))
        // Getting the same port again shows the running bridge is reused rather than reopened.
        assertEquals(port, host.resolve("port").getInt("port"))
        assertTrue(host.resolve("stop").getBoolean("ok"))
        // A closed listener still blocked in accept() stops listening once that thread wakes.
        waitFor(5_000) { runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException }
    }

    @Test
    fun portIsZeroWithoutTor() {
        assertEquals(0, host.resolve("port").getInt("port"))
        assertNull(TurnBridgePlugin.bridge)
    }

    @Test
    fun bridgeFollowsTorPortChanges() {
        val torPort = startBundledTor()
        host.resolve("port")
        // The system hands out a free port number, and closing the socket leaves nothing listening
        // on it.
        val other = ServerSocket(0).use { it.localPort }
        TurnBridgePlugin.onTorPortChanged(other)
        assertEquals(other, TurnBridgePlugin.bridge!!.port)
        assertNotEquals(torPort, other)
        val moved = TurnBridgePlugin.bridge!!
        TurnBridgePlugin.onTorPortChanged(null)
        assertTrue(moved.closed.get())
        assertNull(TurnBridgePlugin.bridge)
    }

    @Test
    fun seventeenthClientIsClosedAtOnce() {
        startBundledTor()
        val port = host.resolve("port").getInt("port")
        repeat(16) { assertTrue(echoes(port)) }
        // The sixteen echoing clients are still open, so this seventeenth read gets end of stream
        // (-1) at once: the bridge accepted it and closed it.
        assertEquals(-1, client(port).getInputStream().read())
    }
}
