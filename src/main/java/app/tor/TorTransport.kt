package app.tor

import android.content.Context
import android.content.Intent
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.delay

object TorTransport {
  /**
   * Volatile so a write on one thread is seen by readers on other threads.
   */
  @Volatile var transport: TransportMode = TransportMode.ORBOT
  @Volatile var running: Boolean = false

  fun setTransport(context: Context, mode: String?) {
    // Only the listed aliases, compared lowercase, select BUNDLED; null or anything else gives
    // ORBOT.
    transport =
      when (mode?.lowercase()) {
        "builtin", "bundled", "embedded", "inprocess" -> TransportMode.BUNDLED
        else -> TransportMode.ORBOT
      }
    // Stores the enum name under "mode"; apply writes it asynchronously.
    context.applicationContext.getSharedPreferences("pp_tor_transport_native", Context.MODE_PRIVATE)
      .edit()
      .putString("mode", transport.name)
      .apply()
  }

  fun launchOrbot(context: Context): Boolean {
    val appContext = context.applicationContext
    val intent = appContext.packageManager.getLaunchIntentForPackage("org.torproject.android") ?: return false
    return try {
      // Needed because the activity is started from the application context rather than from an
      // Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      appContext.startActivity(intent)
      true
    } catch (_: Throwable) {
      false
    }
  }

  fun isSocksOpen(): Boolean = runCatching {
    // One TCP connect with an 800 ms timeout, where any failure counts as closed.
    Socket().use { socket -> socket.connect(InetSocketAddress("127.0.0.1", 9050), 800) }
    true
  }.getOrDefault(false)

  suspend fun awaitSocks(timeoutMs: Long): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    // Polls every 400 ms, and because a probe can take 800 ms a call may run past the deadline. A
    // timeout of zero or less returns false without probing.
    while (System.currentTimeMillis() < deadline) {
      if (isSocksOpen()) return true
      delay(400L)
    }
    return false
  }

  fun getSocksPort(): Int? =
    when (transport) {
      // Orbot needs both the running flag and a live probe, while the bundled path relies on
      // BundledTor.state alone.
      TransportMode.ORBOT -> if (running && isSocksOpen()) 9050 else null
      TransportMode.BUNDLED -> if (BundledTor.state == TorRunState.RUNNING) BundledTor.socksPort else null
    }
}
