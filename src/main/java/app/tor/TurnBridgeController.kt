/*
 * Keeps the one TURN bridge in TurnBridgePlugin.bridge in step with Tor's SOCKS port, under
 * TurnBridgePlugin.lock.
 */
package app.tor

import com.evvoro.messenger.tor.TurnBridgePlugin

object TurnBridgeController {
    /**
     * The local port of a bridge to Tor's current SOCKS port, started when none runs for it; 0 while
     * Tor has no SOCKS port.
     */
    fun ensureBridgePort(): Int = synchronized(TurnBridgePlugin.lock) {
        val socksPort = TorTransport.getSocksPort() ?: return 0
        var bridge = TurnBridgePlugin.bridge
        if (bridge == null || bridge.closed.get() || bridge.port != socksPort) {
            bridge?.close()
            bridge = SocksBridge.start(socksPort)
            TurnBridgePlugin.bridge = bridge
        }
        bridge.serverSocket.localPort
    }

    /** A running bridge made for another port is closed and, for a new port, started again. */
    fun restartIfPortChanged(port: Int?) {
        synchronized(TurnBridgePlugin.lock) {
            val bridge = TurnBridgePlugin.bridge ?: return
            if (bridge.closed.get() || bridge.port == port) return
            bridge.close()
            TurnBridgePlugin.bridge = port?.let { SocksBridge.start(it) }
        }
    }

    fun stopBridgeLocked() {
        synchronized(TurnBridgePlugin.lock) {
            TurnBridgePlugin.bridge?.close()
            TurnBridgePlugin.bridge = null
        }
    }
}
