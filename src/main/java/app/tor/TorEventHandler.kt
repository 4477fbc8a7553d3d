/*
 * Turns tor-kmp runtime callbacks into updates of the shared BundledTor fields and into
 * notifications to the JS side through BundledTor.plugin. Each instance handles one event kind and
 * casts data to the type that kind carries, so registering it for a different event would throw
 * ClassCastException. Daemon state events move the run state to BOOTSTRAPPING and report progress,
 * the bootstrap-finished event completes BundledTor.bootstrapJob, and runtime errors fail it.
 * Because Starting and On set daemonSeenStarting, events must arrive in daemon order for a later
 * Off to be judged correctly.
 */
package app.tor

import android.util.Log

import com.getcapacitor.JSObject
import events.emitProgress
import events.emitSocksPort

import io.matthewnelson.kmp.tor.runtime.TorListeners
import io.matthewnelson.kmp.tor.runtime.TorState
import io.matthewnelson.kmp.tor.runtime.core.OnEvent
import io.matthewnelson.kmp.tor.runtime.core.net.IPSocketAddress

/**
 * tor-kmp event observer that feeds [BundledTor] state. [kind] selects the
 * event handled:
 *  - 0: [TorState] — bootstrap progress and daemon shutdowns.
 *  - 1: [TorListeners] — SOCKS port from the first SOCKS listener.
 *  - 2: bootstrap finished — reports 100%, fires tor_circuit_built once and
 *    completes the bootstrap job.
 *  - 3, 4: tor log lines, ignored.
 *  - 5: tor warnings, logged.
 *  - 6: lifecycle events, ignored.
 *  - otherwise: runtime errors — records the cause chain and fails the
 *    bootstrap job.
 */
class TorEventHandler(val kind: Int) : OnEvent<Any> {

    override fun invoke(data: Any) {
        when (kind) {
        0 -> { // TorState
            val s = data as TorState
            val daemon = s.daemon
            when (daemon) {
                is TorState.Daemon.On -> {
                    BundledTor.daemonSeenStarting = true
                    // Progress is capped at 100, and the UI is only notified when the value
                    // changes, so repeated On states at the same percentage stay silent; for
                    // example raw 87 maps to "Loading network status / consensus".
                    val raw = daemon.bootstrap.coerceAtMost(100)
                    val changed = raw != BundledTor.bootstrapProgress
                    if (changed) {
                        BundledTor.bootstrapProgress = raw
                        // Map raw% → tor's staged messages for the UI
                        // progress label.
                        BundledTor.statusMessage = when {
                            raw >= 100 -> "Done"
                            raw >= 95 -> "Establishing first circuit"
                            raw >= 80 -> "Loading network status / consensus"
                            raw >= 50 -> "Loading authority key certificates"
                            raw >= 25 -> "Connecting to a directory server"
                            raw >= 10 -> "Connecting to a relay"
                            raw >= 1 -> "Starting"
                            else -> "Initializing"
                        }.ifBlank { BundledTor.statusMessage }
                        BundledTor.plugin?.emitProgress(
                            raw,
                            BundledTor.statusMessage,
                        )
                    }
                }
                is TorState.Daemon.Starting -> {
                    BundledTor.daemonSeenStarting = true
                    // The guard avoids calling setState again when a second Starting arrives
                    // during the same bootstrap.
                    if (BundledTor.state != TorRunState.BOOTSTRAPPING) {
                        BundledTor.setState(TorRunState.BOOTSTRAPPING)
                    }
                }
                is TorState.Daemon.Stopping -> { /* tearing down; keep latch */ }
                is TorState.Daemon.Off -> {
                    // An Off state while still bootstrapping, before the
                    // daemon was ever seen starting, is not an error.
                    val expectedStop = !BundledTor.daemonSeenStarting &&
                        BundledTor.state == TorRunState.BOOTSTRAPPING
                    // An Off becomes an error only outside a transition and when the state is not
                    // already OFF or ERROR, so a deliberate shutdown or a repeated Off does not
                    // raise a second error.
                    val nextError = !BundledTor.transitioning &&
                        !expectedStop &&
                        BundledTor.state != TorRunState.OFF &&
                        BundledTor.state != TorRunState.ERROR
                    if (nextError) {
                        Log.w("PP-Tor", "tor daemon went OFF unexpectedly; treating as error")
                        // An earlier, more specific bootstrapError is kept; the generic text only
                        // fills an empty slot.
                        BundledTor.bootstrapError =
                            BundledTor.bootstrapError ?: "Tor daemon stopped unexpectedly"
                        BundledTor.setState(TorRunState.ERROR)
                    }
                }
            }
        }
        1 -> { // TorListeners
            val listeners = data as TorListeners
            // Only the first SOCKS listener is used, and a non-IP address (for example a Unix
            // socket) leaves socksPort unchanged.
            val socks = listeners.socks.firstOrNull() as? IPSocketAddress ?: return
            val address = socks.toString()
            val colon = address.lastIndexOf(':')
            val port = (if (colon >= 0) address.substring(colon + 1).toIntOrNull() else null)
                ?: return
            // JS is told about the port only when it differs from the stored one.
            if (BundledTor.socksPort != port) {
                BundledTor.socksPort = port
                // Mirror the port into the JS side.
                BundledTor.plugin?.emitSocksPort(port)
            }
        }
        2 -> { // bootstrap finished
            BundledTor.bootstrapProgress = 100
            // If no stage label was ever set, "Done" is reported with the 100%.
            BundledTor.plugin?.emitProgress(
                100,
                BundledTor.statusMessage.ifEmpty { "Done" },
            )
            // Announce the first built circuit only once.
            if (!BundledTor.running) {
                // The running flag makes this block run once per run, so tor_circuit_built fires
                // only on the first bootstrap-finished event.
                BundledTor.running = true
                BundledTor.plugin?.invoke("tor_circuit_built", JSObject())
            }
            val job = BundledTor.bootstrapJob
            // Completing only an unfinished job means a repeated finish event, or one after an
            // error already failed the job, changes nothing.
            if (job != null && !job.isCompleted) {
                job.complete(Unit)
            }
        }
        3 -> { // tor log line; ignored
        }
        4 -> { // tor log line; ignored
        }
        5 -> { // tor warning
            val msg = data as String
            if (msg.isNotBlank()) Log.w("PP-Tor", "tor[WARN] $msg")
        }
        6 -> { // lifecycle event; ignored
        }
        else -> { // RuntimeEvent.ERROR
            val err = data as Throwable
            Log.e("PP-Tor", "RuntimeEvent.ERROR: ${err.message ?: err.toString()}", err)
            // Build a richer message that walks the cause chain.
            val trace = generateSequence<Throwable>(err) { it.cause }
                .toList()
                .joinToString(separator = " \u2190 ") {
                    "${it.javaClass.simpleName}: ${it.message ?: ""}".trim()
                }
            BundledTor.bootstrapError = trace
            // A job that already completed is left as it is, so an error after a successful
            // bootstrap only records bootstrapError.
            BundledTor.bootstrapJob?.takeUnless { it.isCompleted }?.completeExceptionally(RuntimeException(trace))
        }
        }
    }
}
