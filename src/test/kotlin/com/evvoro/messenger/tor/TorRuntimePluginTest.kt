/*
 * Tests TorRuntimePlugin's transport choice, the install check and launch for the orbot transport,
 * and start, restart, status and stop for both transports. Results and fired events are read
 * through PluginHost. The orbot transport runs against a SocksListener on port 9050. The bundled
 * transport is made to fail by putting plain files where its work directories go. tearDown stops
 * Tor and closes that listener after each test, so neither Tor nor the port carries over to the
 * next test.
 */
package com.evvoro.messenger.tor

import android.content.Context
import app.tor.TorTransport
import app.tor.TransportMode
import io.matthewnelson.kmp.tor.runtime.SocksListener
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorRuntimePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private var orbotSocks: SocksListener? = null

    @After
    fun tearDown() {
        stopTor()
        orbotSocks?.close()
    }

    private fun states(host: PluginHost<*>) = host.named("tor_state_change").map { it.getString("state") }

    @Test
    fun setTransportPicksBundledForItsAliasesAndLoadReadsItBack() {
        val host = PluginHost(TorRuntimePlugin())
        // Every alias, whatever its case, is stored and reported as bundled.
        for (alias in listOf("bundled", "BuiltIn", "embedded", "INPROCESS")) {
            val out = host.resolve("setTransport", """{"transport":"$alias"}""")
            assertTrue(out.getBoolean("ok"))
            assertEquals("bundled", out.getString("transport"))
        }
        TorTransport.transport = TransportMode.ORBOT
        PluginHost(TorRuntimePlugin())
        // A new plugin's load reads the saved choice back, so it overwrites the ORBOT set directly
        // just above with the last saved value, bundled.
        assertEquals(TransportMode.BUNDLED, TorTransport.transport)
        // The alias tor selects orbot.
        assertEquals("orbot", host.resolve("setTransport", """{"transport":"tor"}""").getString("transport"))
        // A call with no transport reports orbot, the choice just made.
        assertEquals("orbot", host.resolve("setTransport").getString("transport"))
    }

    @Test
    fun isOrbotInstalledFollowsThePackageManager() {
        val host = PluginHost(TorRuntimePlugin())
        assertFalse(host.resolve("isOrbotInstalled").getBoolean("installed"))
        installOrbot()
        assertTrue(host.resolve("isOrbotInstalled").getBoolean("installed"))
    }

    @Test
    fun openOrbotInstallLaunchesOrbotOrOpensTheDownloadPage() {
        val host = PluginHost(TorRuntimePlugin())
        // With the package absent, the call opens the download page in a browser instead of
        // launching anything.
        assertFalse(host.resolve("openOrbotInstall").getBoolean("launched_existing"))
        assertEquals(
            "https://github.com/guardianproject/orbot/releases/latest",
            shadowOf(app).nextStartedActivity.dataString,
        )
        installOrbot()
        // Once installed, the package itself is launched.
        assertTrue(host.resolve("openOrbotInstall").getBoolean("launched_existing"))
        assertEquals("org.torproject.android", shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test
    fun startAndRestartOverOrbotReportTheSocksPort() {
        installOrbot()
        // Port 9050 is where the orbot transport expects to find a SOCKS port. Opening it counts
        // as the transport running.
        orbotSocks = SocksListener(9050)
        val host = PluginHost(TorRuntimePlugin())
        for (method in listOf("start", "restart")) {
            val out = host.resolve(method, """{"transport":"orbot"}""")
            assertEquals(9050, out.getInt("socks_port"))
            assertEquals(JSONObject.NULL, out.get("control_port"))
            assertEquals("orbot", out.getString("transport"))
        }
        // start and restart each go through bootstrapping and then running, giving four states in
        // total.
        assertEquals(listOf("bootstrapping", "running", "bootstrapping", "running"), states(host))
        assertEquals(100, host.named("tor_bootstrap_progress").last().getInt("progress"))
        // One circuit-built event fires per successful start or restart.
        assertEquals(2, host.named("tor_circuit_built").size)
        val status = host.resolve("status")
        assertEquals("running", status.getString("state"))
        assertEquals(100, status.getInt("bootstrap_progress"))
        assertEquals(9050, status.getInt("socks_port"))
    }

    @Test
    fun orbotStartFailsWhenMissingOrNotRunning() {
        val host = PluginHost(TorRuntimePlugin())
        val missing = host.call("start", """{"transport":"orbot"}""")
        // A missing install fails at once and leaves the state as error.
        assertTrue(missing.errorMessage.startsWith("Orbot isn't installed"))
        assertEquals("error", states(host).last())

        installOrbot()
        val began = System.currentTimeMillis()
        val notRunning = host.call("start", """{"transport":"orbot"}""")
        assertTrue(notRunning.errorMessage.startsWith("Orbot isn't running"))
        // With the package installed but nothing on 9050, start keeps trying for at least 11
        // seconds before rejecting. The state is then off rather than error.
        assertTrue(System.currentTimeMillis() - began >= 11_000)
        assertEquals("off", host.resolve("status").getString("state"))
    }

    @Test
    fun bundledStartRunsTheBuiltInTorOnce() {
        val host = PluginHost(TorRuntimePlugin())
        val out = host.resolve("start", """{"transport":"bundled"}""")
        assertEquals("running", out.getString("state"))
        val port = out.getInt("socks_port")
        // The bundled runtime picks its own port, which must differ from the orbot transport's
        // 9050.
        assertTrue(port > 0 && port != 9050)
        assertEquals(listOf("bootstrapping", "running"), states(host))
        val progress = host.named("tor_bootstrap_progress")
        // Progress summaries name the startup profile being tried, out of four, and end with Done
        // at 100.
        assertEquals("Built-in Tor profile 1/4", progress.first().getString("summary"))
        assertEquals(100, progress.last().getInt("progress"))
        assertEquals("Done", progress.last().getString("summary"))
        assertEquals(1, host.named("tor_circuit_built").size)
        assertEquals(port, host.named("tor_socks_port").last().getInt("socks_port"))

        val eventsBefore = host.events.size
        assertEquals(port, host.resolve("start", """{"transport":"bundled"}""").getInt("socks_port"))
        // A second start while running returns the same port and fires no new events.
        assertEquals(eventsBefore, host.events.size)
    }

    @Test
    fun bundledStartMovesToTheNextProfileWhenOneFails() {
        // A plain file at kmptor-work makes the first profile's work directory unusable.
        File(app.filesDir, "kmptor-work").writeText("not a directory")
        val host = PluginHost(TorRuntimePlugin())
        val out = host.resolve("start", """{"transport":"bundled"}""")
        assertEquals("running", out.getString("state"))
        // Profile 2/4 uses kmptor-work-1, and the stored index 1 is zero-based.
        assertTrue(File(app.filesDir, "kmptor-work-1").isDirectory)
        assertTrue(host.named("tor_bootstrap_progress").any { it.getString("summary") == "Built-in Tor profile 2/4" })
        val prefs = app.getSharedPreferences("pp_kmptor_recovery", Context.MODE_PRIVATE)
        assertEquals(1, prefs.getInt("bundled_startup_profile_v1", -1))
    }

    @Test
    fun bundledStartRejectsWhenAllProfilesFail() {
        // Blocking all four work directories makes every profile fail.
        for (name in listOf("kmptor-work", "kmptor-work-1", "kmptor-work-2", "kmptor-work-3")) {
            File(app.filesDir, name).writeText("not a directory")
        }
        val host = PluginHost(TorRuntimePlugin())
        val call = host.call("start", """{"transport":"bundled"}""")
        // The message carries the profile count, and each failure's detail follows the dash.
        assertTrue(call.errorMessage, call.errorMessage.startsWith("Built-in Tor: all 4 startup profiles failed — "))
        assertEquals("error", states(host).last())
        assertEquals("error", host.resolve("status").getString("state"))
    }

    @Test
    fun stopTurnsEitherTransportOff() {
        installOrbot()
        orbotSocks = SocksListener(9050)
        val host = PluginHost(TorRuntimePlugin())
        // Each transport in turn is started and then stopped. status keeps the transport that was
        // chosen, while the state becomes off and socks_port becomes null.
        for (transport in listOf("bundled", "orbot")) {
            host.resolve("start", """{"transport":"$transport"}""")
            assertTrue(host.resolve("stop").getBoolean("ok"))
            val status = host.resolve("status")
            assertEquals(transport, status.getString("transport"))
            assertEquals("off", status.getString("state"))
            assertTrue(status.isNull("socks_port"))
        }
        // After both stops, no SOCKS port is recorded for either transport.
        assertNull(TorTransport.getSocksPort())
    }
}
