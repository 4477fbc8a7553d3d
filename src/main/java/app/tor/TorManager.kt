/*
 * Holds the process-wide transport choice and the Orbot readiness checks. setTransportMode picks
 * BUNDLED or ORBOT and persists it. getSocksPort reads that choice to report either the bundled
 * runtime's port or Orbot's fixed 9050, the latter only after daemonStarted is set and a live TCP
 * probe succeeds.
 */
package app.tor

import android.content.Context
import android.content.Intent

/**
 * Transport mode selection + Orbot SOCKS probe.
 */
object TorManager {
    @Volatile
    var transportMode: TransportMode = TransportMode.ORBOT

    @Volatile
    var daemonStarted: Boolean = false

    /**
     * Only the listed aliases, matched case-insensitively, select BUNDLED; null or any other
     * string selects ORBOT.
     */
    fun setTransportMode(context: Context, mode: String?) {
        transportMode = when (mode?.lowercase()) {
            "builtin", "bundled", "embedded", "inprocess" -> TransportMode.BUNDLED
            else -> TransportMode.ORBOT
        }
        context.applicationContext.getSharedPreferences("pp_tor_transport_native", Context.MODE_PRIVATE)
            .edit().putString("mode", transportMode.name).apply()
    }

    fun launchOrbot(context: Context): Boolean {
        val appContext = context.applicationContext
        val launch = appContext.packageManager.getLaunchIntentForPackage("org.torproject.android")
            ?: return false
        // Needed because the start comes from the application context, not an Activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching {
            appContext.startActivity(launch)
            true
        }.getOrDefault(false)
    }

    fun isSocksPortOpen(): Boolean {
        return try {
            java.net.Socket().use { socket ->
                socket.connect(
                    java.net.InetSocketAddress(
                        "127.0.0.1",
                        9050,
                    ),
                    800,
                )
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Probes 9050 whatever the transport mode. Each poll may block up to 800 ms while connecting,
     * then sleeps 400 ms; a timeout of 0 returns false without probing.
     */
    suspend fun awaitTorReady(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (isSocksPortOpen()) return true
            kotlinx.coroutines.delay(400)
        }
        return false
    }

    fun getSocksPort(): Int? = when (transportMode) {
        TransportMode.BUNDLED ->
            if (BundledTor.state == TorRunState.RUNNING) BundledTor.socksPort else null
        TransportMode.ORBOT ->
            if (daemonStarted && isSocksPortOpen()) 9050 else null
    }
}
