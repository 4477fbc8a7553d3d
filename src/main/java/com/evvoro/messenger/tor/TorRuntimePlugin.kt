package com.evvoro.messenger.tor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.tor.BundledTor
import app.tor.SocksWaitLogger
import app.tor.TorRunState
import app.tor.TorTransport
import app.tor.TransportMode

/**
 * Starts, stops and reports Tor, either through Orbot (SOCKS on 127.0.0.1:9050) or the
 * bundled runtime, and forwards state changes to the WebView as plugin events.
 */
@CapacitorPlugin(name = "TorRuntime")
class TorRuntimePlugin : Plugin() {

    /**
     * Main dispatch keeps notifyListeners and call resolution on the UI thread; blocking waits are
     * moved off it explicitly with withContext.
     */
    private val scope =
            CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun load() {
        super.load()
        val ctx = context.applicationContext
        // Only the exact string "BUNDLED" selects the bundled runtime; a missing preference or any
        // other value falls back to ORBOT.
        TorTransport.transport = when (
                ctx.getSharedPreferences("pp_tor_transport_native", Context.MODE_PRIVATE)
                    .getString("mode", null)
        ) {
            "BUNDLED" -> TransportMode.BUNDLED
            else -> TransportMode.ORBOT
        }

        // This gives BundledTor a way to push events to the WebView through this plugin instance
        // without holding the plugin type itself.
        BundledTor.plugin = { event: String, data: JSObject -> notifyListeners(event, data) }
    }

    public override fun handleOnDestroy() {
        // The callback is cleared before the scope is cancelled, so BundledTor cannot emit events
        // through a destroyed plugin.
        BundledTor.plugin = null
        scope.cancel()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun isOrbotInstalled(call: PluginCall) {
        val out = JSObject()
        out.put(
            "installed",
            try {
                // A non-null launch intent counts as installed; any exception from the package
                // manager is reported as not installed rather than rejecting the call.
                context.applicationContext.packageManager.getLaunchIntentForPackage(
                    "org.torproject.android",
                ) != null
            } catch (_: Throwable) {
                false
            },
        )
        call.resolve(out)
    }

    /**
     * Launches Orbot when it is installed; otherwise opens an Orbot download page,
     * falling back to the store listing.
     */
    @PluginMethod
    fun openOrbotInstall(call: PluginCall) {
        val appCtx = context.applicationContext
        var launched = false
        // The fallback order is: launch an installed Orbot, then the first web page that
        // startActivity accepts, then the market: store URI, then the web store page.
        if (TorTransport.launchOrbot(appCtx)) launched = true
        // Only an already installed Orbot counts as "launched_existing".
        val launchedExisting = launched
        if (!launched) {
            // FLAG_ACTIVITY_NEW_TASK is required because these activities start from the
            // application context, not an Activity; a failing URL is skipped silently and the next
            // one tried.
            for (u in listOf(
                    "https://github.com/guardianproject/orbot/releases/latest",
                    "https://f-droid.org/en/packages/org.torproject.android/",
            )) {
                try {
                    val i =
                            Intent(Intent.ACTION_VIEW, Uri.parse(u)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                    appCtx.startActivity(i)
                    launched = true
                    break
                } catch (_: Throwable) {}
            }
        }
        // This runs only when Orbot could not be launched and neither web page could be opened.
        if (!launched) {
            try {
                val i =
                        Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=org.torproject.android"),
                                )
                                .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                appCtx.startActivity(i)
                launched = true
            } catch (_: Throwable) {
                try {
                    val i =
                            Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(
                                                "https://play.google.com/store/apps/details?id=org.torproject.android",
                                            ),
                                    )
                                    .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    appCtx.startActivity(i)
                    launched = true
                } catch (_: Throwable) {
                    Log.w("PP-TorTransport", "Cannot open any Orbot install URL")
                }
            }
        }
        // The result always carries ok true, even if every attempt failed and only the warning was
        // logged; launched_existing tells the caller whether Orbot itself was opened.
        call.resolve(
                JSObject().apply {
                    put("ok", true)
                    put("launched_existing", launchedExisting)
                }
        )
    }

    /**
     * Waits for Orbot's SOCKS listener on 127.0.0.1:9050; opens Orbot first when the user
     * asked for it. Requires Orbot to be installed.
     */
    suspend fun bootstrapOrbot(
            ctx: Context,
            userInitiated: Boolean,
    ): JSObject {
        // Listeners see bootstrapping before the install check, so a missing Orbot shows as
        // bootstrapping followed by error.
        notifyTorState("orbot", "bootstrapping")
        val installed =
                try {
                    ctx.packageManager.getLaunchIntentForPackage("org.torproject.android") != null
                } catch (_: Throwable) {
                    false
                }
        // running is cleared before throwing so orbotStatusJson reports off instead of a stuck
        // bootstrapping state.
        if (!installed) {
            TorTransport.running = false
            val msg = "Orbot isn't installed. Use Built-in Tor, or install Orbot from Settings ▸ Tor."
            notifyTorState("orbot", "error", msg)
            throw RuntimeException(msg)
        }
        // A user-initiated start opens Orbot and reports progress 8; a background start only
        // reports 12 and expects Orbot to be running already.
        if (userInitiated) {
            notifyBootstrap(8, "Open Orbot and start Tor — SOCKS must listen on 127.0.0.1:9050")
            TorTransport.launchOrbot(ctx)
        } else {
            notifyBootstrap(12, "Connecting to Orbot SOCKS (127.0.0.1:9050)…")
        }
        // A user-initiated start waits up to 90 000 ms to give the user time to start Tor in
        // Orbot, while a background reconnect gives up after 12 000 ms.
        val maxMs = if (userInitiated) 90_000L else 12_000L
        notifyBootstrap(22, "Waiting for Orbot SOCKS…")
        // The watcher runs only for user-initiated starts, alongside the wait, and is passed this
        // plugin so it can report progress.
        val watcher =
                if (userInitiated) {
                    scope.launch { SocksWaitLogger(this@TorRuntimePlugin).run() }
                } else {
                    null
                }
        val open =
                try {
                    // The SOCKS wait runs on Dispatchers.Default so the Main-bound scope stays
                    // responsive while it polls for up to maxMs.
                    withContext(Dispatchers.Default) { TorTransport.awaitSocks(maxMs) }
                } finally {
                    // Failures while stopping the watcher are ignored.
                    if (watcher != null) {
                        // The watcher is cancelled and joined in finally, so it stops whether the
                        // wait returns or throws, and it stops before any success or error events
                        // go out.
                        runCatching {
                            watcher.cancel()
                            watcher.join()
                        }
                    }
                }
        // For example, a background start with Orbot stopped returns false after 12 s, clears
        // running, emits an error state and throws; restart and start turn that into call.reject
        // with this message.
        if (!open) {
            TorTransport.running = false
            val err =
                    if (userInitiated)
                            "No SOCKS on port 9050 after 90s. In Orbot, start Tor (enable SOCKS/VPN for apps), then retry."
                    else
                            "Orbot isn't running. Open Orbot and start Tor, or switch to Built-in Tor in Settings."
            notifyTorState("orbot", "error", err)
            throw RuntimeException(err)
        }
        // Both shared clients are reset only after SOCKS is confirmed open, so the next HTTP or
        // WebSocket use builds a fresh client for the new route.
        TorHttpPlugin.invalidateClient()
        TorWebSocketPlugin.invalidateClient()
        notifyBootstrap(100, "Connected via Orbot")
        notifyTorState("orbot", "running")
        notifyListeners("tor_circuit_built", JSObject())
        return JSObject().apply {
            put("socks_port", 9050)
            put("control_port", JSONObject.NULL)
            put("transport", "orbot")
        }
    }

    /**
     * Reports bundled state from BundledTor fields, lower-casing the enum name for JS.
     */
    private fun bundledStatusWrapped(): JSObject =
            JSObject().apply {
                put("state", BundledTor.state.name.lowercase())
                put("bootstrap_progress", BundledTor.bootstrapProgress)
                put(
                        "socks_port",
                        BundledTor.socksPort.let { port ->
                            if (BundledTor.state == TorRunState.RUNNING && port != null)
                                    port
                            else JSONObject.NULL
                        },
                )
                put("error_message", BundledTor.bootstrapError ?: JSONObject.NULL)
                put("transport", "bundled")
            }

    private fun orbotStatusJson(): JSObject {
        val running = TorTransport.running
        val sockOpen = TorTransport.isSocksOpen()
        // State comes from two signals. If running is false, the result is off regardless of the
        // socket. If running is true and the port is open, it is running; otherwise it is
        // bootstrapping.
        val phase =
                when {
                    !running -> "off"
                    sockOpen -> "running"
                    else -> "bootstrapping"
                }
        return JSObject().apply {
            put("transport", "orbot")
            put("state", phase)
            put(
                    "bootstrap_progress",
                    when {
                        !running -> 0
                        sockOpen -> 100
                        else -> 22
                    },
            )
            put(
                    "socks_port",
                    if (phase == "running") 9050 else JSONObject.NULL,
            )
            put("error_message", JSONObject.NULL)
        }
    }

    /** Reports the state of the selected transport. */
    @PluginMethod
    fun status(call: PluginCall) {
        // The mode is read at call time, so a setTransport made earlier is reflected even if Tor
        // was never started under it.
        call.resolve(
                when (TorTransport.transport) {
                    TransportMode.ORBOT -> orbotStatusJson()
                    TransportMode.BUNDLED -> bundledStatusWrapped()
                },
        )
    }

    @PluginMethod
    fun restart(call: PluginCall) {
        // restart defaults userInitiated to true, while start defaults it to false; the elvis
        // operator covers a null return from getBoolean.
        val userInitiated = call.getBoolean("userInitiated", true) ?: true
        TorTransport.setTransport(context.applicationContext, call.getString("transport"))
        scope.launch {
            try {
                // The bundled runtime is stopped and running cleared before either transport
                // starts, so switching modes never leaves both active.
                BundledTor.shutdownTor()
                TorTransport.running = false
                val result =
                        when (TorTransport.transport) {
                            TransportMode.ORBOT -> {
                                TorTransport.running = true
                                // running is set before bootstrapping so a status call during the
                                // wait reports bootstrapping; bootstrapOrbot clears it again on
                                // failure.
                                bootstrapOrbot(context.applicationContext, userInitiated)
                            }
                            TransportMode.BUNDLED -> {
                                BundledTor.startTor(context.applicationContext, 90_000L)
                                bundledStatusWrapped()
                            }
                        }
                call.resolve(result)
            } catch (e: Throwable) {
                // Any exception, including the messages thrown by bootstrapOrbot, is passed to JS
                // as the rejection text.
                call.reject(e.message)
            }
        }
    }

    @PluginMethod
    fun setTransport(call: PluginCall) {
        TorTransport.setTransport(context.applicationContext, call.getString("transport"))
        val ret = JSObject()
        ret.put("ok", true)
        ret.put("transport", TorTransport.transport.name.lowercase())
        call.resolve(ret)
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Both transports are stopped the same way: the bundled runtime is shut down and Orbot is
        // only marked not running, since Orbot itself is a separate app.
        scope.launch {
            BundledTor.shutdownTor()
            TorTransport.running = false
            call.resolve(JSObject().apply { put("ok", true) })
        }
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // Unlike restart, start does not stop the bundled runtime or clear running first; it
        // applies the transport and starts it directly.
        val userInitiated = call.getBoolean("userInitiated", false) ?: false
        TorTransport.setTransport(context.applicationContext, call.getString("transport"))
        scope.launch {
            try {
                val result =
                        when (TorTransport.transport) {
                            TransportMode.ORBOT -> {
                                TorTransport.running = true
                                bootstrapOrbot(context.applicationContext, userInitiated)
                            }
                            TransportMode.BUNDLED -> {
                                BundledTor.startTor(context.applicationContext, 90_000L)
                                bundledStatusWrapped()
                            }
                        }
                call.resolve(result)
            } catch (e: Throwable) {
                call.reject(e.message)
            }
        }
    }

    /**
     * This is public so that code outside this class, such as the watcher given this plugin, can
     * emit progress events.
     */
    fun notifyBootstrap(progress: Int, summary: String) {
        notifyListeners(
            "tor_bootstrap_progress",
            JSObject().apply {
                put("progress", progress)
                put("summary", summary)
            },
        )
    }

    /**
     * error_message is added only when a message is given, so running and bootstrapping events
     * carry just transport and state.
     */
    private fun notifyTorState(transport: String, state: String, msg: String? = null) {
        notifyListeners(
            "tor_state_change",
            JSObject().apply {
                put("transport", transport)
                put("state", state)
                if (msg != null) put("error_message", msg)
            },
        )
    }

}
