// Stand-in for Tor's SOCKS port (used by the kmp-tor stand-in daemon, and on 9050 for Orbot's):
// a SOCKS5 server on 127.0.0.1 with no authentication. A CONNECT to an IPv4, IPv6 or host-name
// destination gets a success reply and is then relayed both ways; an unreachable destination gets
// a failure reply. Host names go through the JVM resolver (-Djdk.net.hosts.file points test names here).
package io.matthewnelson.kmp.tor.runtime

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class SocksListener(port: Int) : Closeable {
    private val server = ServerSocket()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    init {
        server.reuseAddress = true
        try {
            server.bind(InetSocketAddress(LOOPBACK, port))
        } catch (e: IOException) {
            server.close()
            throw e
        }
        thread(isDaemon = true, name = "socks-stand-in") {
            while (true) {
                val client = try { server.accept() } catch (_: IOException) { break }
                sockets.add(client)
                thread(isDaemon = true, name = "socks-stand-in-client") { serve(client) }
            }
        }
    }

    val port: Int get() = server.localPort

    private fun serve(client: Socket) {
        var upstream: Socket? = null
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            // Only SOCKS5 is accepted, and no-authentication is chosen whatever methods the client
            // lists; Tor's SOCKS port also takes SOCKS4 and 4a, and username/password
            // authentication.
            if (input.readUnsignedByte() != 5) throw IOException("not SOCKS5")
            input.readFully(ByteArray(input.readUnsignedByte()))
            output.write(byteArrayOf(5, 0))
            output.flush()
            input.readUnsignedByte()
            val command = input.readUnsignedByte()
            input.readUnsignedByte()
            val host = when (input.readUnsignedByte()) {
                1 -> ByteArray(4).also { input.readFully(it) }.let { InetAddress.getByAddress(it) }
                4 -> ByteArray(16).also { input.readFully(it) }.let { InetAddress.getByAddress(it) }
                3 -> ByteArray(input.readUnsignedByte()).also { input.readFully(it) }.toString(Charsets.US_ASCII)
                else -> throw IOException("bad address type")
            }
            val port = input.readUnsignedShort()
            val target = try {
                // Only CONNECT is served; Tor also answers its RESOLVE extension.
                if (command != 1) throw IOException("only CONNECT is supported")
                val address = if (host is InetAddress) host else InetAddress.getByName(host as String)
                Socket().apply { connect(InetSocketAddress(address, port), 10_000) }
            } catch (e: IOException) {
                // Every failure gets reply code 4 (host unreachable), where Tor reports other
                // codes for other causes.
                output.write(byteArrayOf(5, 4, 0, 1, 0, 0, 0, 0, 0, 0))
                output.flush()
                throw e
            }
            upstream = target
            sockets.add(target)
            output.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
            output.flush()
            val open = AtomicInteger(2)
            thread(isDaemon = true, name = "socks-stand-in-relay") { relay(target, client, open) }
            relay(client, target, open)
        } catch (_: IOException) {
            client.close()
            upstream?.close()
        }
    }

    /** Copies [from] into [to]; the pair is closed once both directions have ended. */
    private fun relay(from: Socket, to: Socket, open: AtomicInteger) {
        try {
            from.getInputStream().copyTo(to.getOutputStream(), 16 * 1024)
            to.shutdownOutput()
        } catch (_: IOException) {
            open.set(1)
        }
        if (open.decrementAndGet() <= 0) {
            from.close()
            to.close()
            sockets.remove(from)
            sockets.remove(to)
        }
    }

    override fun close() {
        server.close()
        for (socket in sockets) runCatching { socket.close() }
        sockets.clear()
    }

    companion object {
        val LOOPBACK: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    }
}
