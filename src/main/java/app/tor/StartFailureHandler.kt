/*
 * A start-failure callback whose work is chosen by kind. Kind 0 records a readable cause chain and
 * passes it on as an exception, and any other kind calls continuation.F(Unit) and ignores t.
 */
package app.tor

import android.util.Log
import io.matthewnelson.kmp.tor.runtime.core.OnFailure

class StartFailureHandler(val continuation: w2.l_2, val kind: Int) : OnFailure {
  override fun invoke(t: Throwable) {
    when (kind) {
      0 -> {
        // Walks t and its causes outermost first, e.g. "RuntimeException: (no message) ←
        // IOException: bind failed".
        val chain =
          generateSequence(t) { it.cause }
            .toList()
            .joinToString(" \u2190 ") { e -> "${e.javaClass.simpleName}: ${e.message ?: "(no message)"}" }
        Log.w("PP-Tor", "Manager.start() StartDaemon failure: $chain", t)
        // The chain is kept in BundledTor.bootstrapError, and the same text becomes the
        // RuntimeException given to continuation.T.
        BundledTor.bootstrapError = if (chain.isBlank()) "tor_start_daemon_failed" else chain
        continuation.T(RuntimeException(BundledTor.bootstrapError))
      }
      else -> continuation.F(Unit)
    }
  }
}
