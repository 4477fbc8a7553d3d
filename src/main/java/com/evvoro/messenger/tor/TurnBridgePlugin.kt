/*
 * Exposes the TURN bridge port and a stop action to the web layer as a Capacitor plugin, handing
 * all the work to TurnBridgeController. The companion offers the same operations as static entry
 * points for native callers, plus a bridge slot and a lock object.
 */
package com.evvoro.messenger.tor

import app.tor.SocksBridge
import app.tor.TurnBridgeController
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "TurnBridge")
class TurnBridgePlugin : Plugin() {
    companion object {
        private const val TAG = "PP-TurnBridge"
        @JvmField
        var bridge: SocksBridge? = null
        @JvmField
        val lock = Any()

        /**
         * Passes on the new Tor port, which may be null, so the controller can decide whether to
         * restart.
         */
        @JvmStatic
        fun onTorPortChanged(port: Int?) {
            TurnBridgeController.restartIfPortChanged(port)
        }

        @JvmStatic
        fun portForCall(): Int = TurnBridgeController.ensureBridgePort()

        @JvmStatic
        fun stopBridge() {
            TurnBridgeController.stopBridgeLocked()
        }
    }

    @PluginMethod
    fun port(call: PluginCall) {
        // Resolves with exactly the value ensureBridgePort returns.
        val resolved = TurnBridgeController.ensureBridgePort()
        val resp = JSObject().apply { put("port", resolved) }
        call.resolve(resp)
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // stopBridgeLocked returns nothing, so stop always resolves ok: true.
        TurnBridgeController.stopBridgeLocked()
        val resp = JSObject().apply { put("ok", true) }
        call.resolve(resp)
    }
}
