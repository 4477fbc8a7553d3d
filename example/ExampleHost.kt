/*
 * The start: does Capacitor's bridge part for the five plugins under Robolectric. It creates them
 * with the application's context and calls load(), then sends the calls of a JSON-lines file
 * (-Dcalls, default example/calls.jsonl) to the plugins by their @CapacitorPlugin and @PluginMethod
 * names, printing each outcome and every event. -Dorbot=installed registers Orbot's package;
 * -Dorbot=running also starts the Orbot SOCKS stand-in on 127.0.0.1:9050.
 */
import com.evvoro.messenger.calls.IncomingCallPlugin
import com.evvoro.messenger.tor.TorHttpPlugin
import com.evvoro.messenger.tor.TorRuntimePlugin
import com.evvoro.messenger.tor.TorWebSocketPlugin
import com.evvoro.messenger.tor.TurnBridgePlugin
import com.evvoro.messenger.tor.installOrbot
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import io.matthewnelson.kmp.tor.runtime.SocksListener
import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /** Runs what the main looper has due until [done] or [timeoutMs] has passed. */
    private fun idleUntil(timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        val orbot = System.getProperty("orbot", "")
        if (orbot == "installed" || orbot == "running") installOrbot()
        val orbotSocks = if (orbot == "running") SocksListener(9050) else null

        val plugins = listOf(TorRuntimePlugin(), TorHttpPlugin(), TorWebSocketPlugin(), TurnBridgePlugin(), IncomingCallPlugin())
            .associateBy { it.javaClass.getAnnotation(CapacitorPlugin::class.java)!!.name }
        for ((name, plugin) in plugins) {
            plugin.setContext(RuntimeEnvironment.getApplication())
            plugin.addEventListener { event, data -> println("event $name $event $data") }
            plugin.load()
        }

        File(System.getProperty("calls", "example/calls.jsonl")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val command = JSONObject(line)
            if (command.has("sleep")) {
                val end = System.currentTimeMillis() + command.getLong("sleep")
                idleUntil(command.getLong("sleep")) { System.currentTimeMillis() >= end }
                return@forEachLine
            }
            val name = command.getString("plugin")
            val methodName = command.getString("method")
            val plugin = plugins.getValue(name)
            val method = plugin.javaClass.methods.first { it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java) }
            val call = PluginCall(methodName, JSObject((command.optJSONObject("data") ?: JSONObject()).toString()))
            method.invoke(plugin, call)
            idleUntil(120_000) { call.isSettled }
            println(
                when {
                    call.result != null -> "$name.$methodName resolve ${call.result}"
                    call.isSettled -> "$name.$methodName reject ${call.errorMessage} ${call.errorCode}"
                    else -> "$name.$methodName pending after 120 s"
                },
            )
        }
        orbotSocks?.close()
    }
}
