/*
 * Helpers shared by the plugin tests. PluginHost takes the bridge's place for one plugin: it gives
 * the plugin the application context, records every event it fires and calls load. It then invokes
 * plugin methods by name with JSON input and waits for each call to settle. waitFor keeps the
 * Robolectric main looper running while it waits, so work a plugin posts there can finish the
 * call. The free functions register a launchable org.torproject.android package, and start or stop
 * the bundled Tor through a fresh TorRuntimePlugin.
 */
package com.evvoro.messenger.tor

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val ONION = "abcdefghijklmnopqrstuvwxyz234567abcdefghijklmnopqrstuvwx.onion"

/** Does the bridge's part for one plugin: context, load(), calls by method name, and its events. */
class PluginHost<T : Plugin>(val plugin: T) {
    /**
     * A copy-on-write list, so events fired from other threads can be added while a test reads the
     * list.
     */
    val events = CopyOnWriteArrayList<Pair<String, JSObject>>()

    init {
        plugin.setContext(RuntimeEnvironment.getApplication())
        plugin.addEventListener { name, data -> events.add(name to data) }
        // load runs last, so a plugin that fires events or uses its context while loading already
        // has both.
        plugin.load()
    }

    fun call(method: String, data: String = "{}", timeoutMs: Long = 60_000): PluginCall {
        val call = PluginCall(method, JSObject(data))
        // The method must be public and take a single PluginCall, or getMethod throws.
        plugin.javaClass.getMethod(method, PluginCall::class.java).invoke(plugin, call)
        waitFor(timeoutMs) { call.isSettled }
        return call
    }

    fun resolve(method: String, data: String = "{}"): JSObject {
        val call = call(method, data)
        // If the call was rejected, the assert fails with the plugin's error message.
        assertTrue("$method rejected: ${call.errorMessage}", call.result != null)
        return call.result
    }

    fun named(name: String) = events.filter { it.first == name }.map { it.second }
}

/** Waits for [done], running what the main looper has due meanwhile. */
fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // done is checked before each idle. With the default of 20000 ms, a call that never settles
    // fails with "timed out" after about 20 seconds of 5 ms sleeps.
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

fun installOrbot() {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply { packageName = "org.torproject.android" })
    val main = ComponentName("org.torproject.android", "org.torproject.android.OrbotMainActivity")
    pm.addActivityIfNotPresent(main)
    // The launcher intent filter makes the package's main activity findable as a launch target,
    // not merely installed.
    pm.addIntentFilterForActivity(
        main,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
}

/** Starts the built-in Tor (the kmp-tor stand-in) through a TorRuntime plugin; returns its SOCKS port. */
fun startBundledTor(): Int =
    PluginHost(TorRuntimePlugin()).resolve("start", """{"transport":"bundled"}""").getInt("socks_port")

/**
 * This stops through a new plugin instance, which works because the tests rely on Tor's state
 * being shared across instances.
 */
fun stopTor() {
    PluginHost(TorRuntimePlugin()).resolve("stop")
}
