/*
 * Starts and stops a Tor daemon bundled with the app through kmp-tor, reports state changes to a
 * Capacitor plugin and returns the SOCKS port to the caller. A start tries up to four startup
 * profiles in rotation, beginning at the last one that worked. Each attempt waits on a
 * CompletableDeferred that the runtime's StartDaemon callbacks complete. Retries stop and drop the
 * runtime, and every attempt after the first moves to a new data-dir generation. Recovery state
 * lives in the pp_kmptor_recovery preferences: the generation that names the work and cache
 * directories, a flag that forces a new generation after a failure, and the profile cursor. Start
 * and reset share one mutex, while stopTor and retryBundledTor do not take it themselves.
 */
package app.tor

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.bridge.DelegateAdapter
import com.getcapacitor.JSObject
import com.evvoro.messenger.tor.TorRuntimePlugin
import io.matthewnelson.kmp.tor.resource.exec.tor.ResourceLoaderTorExec
import io.matthewnelson.kmp.tor.runtime.Action
import io.matthewnelson.kmp.tor.runtime.TorRuntime
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Manages the embedded Tor runtime (kmp-tor / io.matthewnelson.kmp.tor.runtime)
 * inside the app process.
 *
 * Concurrency model:
 * ─ [runtimeRef] holds the runtime built by [TorRuntime.Builder] until a retry or
 *   recovery drops it, so a new one is built on the next attempt.
 * ─ [startMutex] serialises [startTor] / [startTorAsync] / [resetTor] so concurrent calls
 *   cannot interleave environment construction.
 */
object BundledTorManager {

    private const val TAG = "PP-Tor"

    /**
     * Preferences key holding the index of the last profile that bootstrapped; it is read back as
     * the rotation cursor and capped at 3.
     */
    private const val PREF_BUNDLED_STARTUP_PROFILE = "bundled_startup_profile_v1"

    // ---- Live state --------------------------------------------------------

    @Volatile
    var socksPort: Int? = null

    // ---- Private live state -----------------------------------------------

    @Volatile var state = BootstrapState.OFF

    // ---- Public / @JvmField state ------------------------------------------

    @JvmField @Volatile var daemonSeenStarting = false

    /**
     * Set while stopTorGuarded or retryBundledTor waits for the daemon to stop, and cleared in a
     * finally block so an exception cannot leave it set.
     */
    @JvmField @Volatile var busy = false

    /**
     * Deferred that the current start attempt awaits, replaced for each profile. stopTor and
     * retryBundledTor fail and clear it, so a caller blocked in bootstrapWithProfiles wakes
     * instead of waiting out its timeout; handleBootstrapFailed only clears it.
     */
    @Volatile private var daemonSession: CompletableDeferred<Unit>? = null

    /**
     * When null, state changes are still stored, but no listener event is sent and
     * DelegateAdapter.resetTorState is not called.
     */
    @Volatile internal var plugin: DelegateAdapter? = null

    /** Holds the runtime so [stopTor] can stop it. */
    private val runtimeRef: AtomicReference<TorRuntime?> = AtomicReference(null)

    /**
     * Serialises [startTor] / [startTorAsync] / [resetTor] so concurrent callers cannot
     * interleave environment construction or state writes.
     */
    private val startMutex = Mutex()

    // ---- Startup-profile cycling ------------------------------------------
    // If a profile fails to bootstrap we move to the NEXT of 4 profiles, each on a
    // fresh data-dir generation (see [getWorkDir] / [bumpDataDirGeneration]) so a
    // corrupt cache cannot wedge us. After all 4 profiles fail an error is surfaced.
    // The next start resumes at the last profile that worked.

    // ========================================================================
    // Start / stop
    // ========================================================================

    suspend fun startTor(context: Context, timeoutMs: Long): JSObject {
        val appContext = context.applicationContext
        // Holding the lock across both stop and bootstrap makes a concurrent startTorAsync or
        // resetTor wait until this start has returned or thrown.
        return startMutex.withLock {
            // Stop any previous instance before bootstrapping again.
            stopTorGuarded()
            // stopTor leaves the old runtime in runtimeRef, so the first attempt below drops it
            // through retryBundledTor without bumping the generation.
            bootstrapWithProfiles(appContext, timeoutMs)
        }
    }

    /**
     * Runs [bootstrapWithProfiles] under the same mutex as [startTor], without
     * stopping a running instance first.
     */
    suspend fun startTorAsync(context: Context, timeoutMs: Long): JSObject {
        val appContext = context.applicationContext
        return startMutex.withLock {
            bootstrapWithProfiles(appContext, timeoutMs)
        }
    }

    /**
     * Returns the ports on success and throws RuntimeException once every profile has failed; both
     * callers hold startMutex while it runs.
     */
    private suspend fun bootstrapWithProfiles(context: Context, timeoutMs: Long): JSObject {
        // Applies a clean-dirs flag left by an earlier failure before anything reads the work
        // directory.
        recoverStaleDirs(context)
        val workDir = getWorkDir(context)
        val profileCount = 4
        // An already running daemon is reused: the stale clean-dirs flag is cleared and the
        // current ports are returned without touching the runtime.
        if (state == BootstrapState.RUNNING) {
            getRecoveryPrefs(context).edit().putBoolean("needs_clean_tor_dirs", false).apply()
            return buildPortsResult(socksPort)
        }
        val daemon = daemonSession
        // An attempt is still in flight, so this waits on its deferred for up to timeoutMs instead
        // of starting a second daemon; success counts only if the state has also reached RUNNING.
        if (daemon != null && !daemon.isCompleted && state == BootstrapState.BOOTSTRAPPING) {
            // A timeout yields null and a failed await gives a failed Result, so both cases end as
            // false.
            val ok = withTimeoutOrNull(timeoutMs) { runCatching { daemon.await() }.isSuccess } ?: false
            if (ok && state == BootstrapState.RUNNING) {
                getRecoveryPrefs(context).edit().putBoolean("needs_clean_tor_dirs", false).apply()
                if (plugin != null) {
                    DelegateAdapter.resetTorState()
                }
                return buildPortsResult(socksPort)
            }
            val err = bootstrapError ?: "Tor bootstrap failed"
            // Any failure here, a timeout included, flags the dirs for cleaning and moves to ERROR
            // before the exception reaches the caller.
            handleBootstrapFailed(context, err)
            throw RuntimeException(err)
        }
        // The saved cursor is capped at 3, so a larger stored value still names a valid profile.
        val rawCursor = getRecoveryPrefs(context).getInt(PREF_BUNDLED_STARTUP_PROFILE, 0)
            .coerceAtMost(profileCount - 1)
        val cursor = rawCursor.coerceAtMost(profileCount - 1)
        // Rotation starts at the cursor and wraps around, so every profile is tried exactly once;
        // for example, cursor 2 gives profiles 2, 3, 0, 1.
        val indices = (cursor until profileCount).toList() + (0 until cursor).toList()
        val failures = ArrayList<String>(profileCount)
        var isFirstAttempt = true
        for (profileIndex in indices) {
            currentProfile = profileIndex

            // Every attempt after the first drops the runtime and moves to a fresh data-dir
            // generation. The first attempt keeps the current generation and only drops a runtime
            // left behind, such as one kept by stopTor.
            if (!isFirstAttempt) {
                retryBundledTor(context, bumpGeneration = true)
            } else if (runtimeRef.get() != null) {
                retryBundledTor(context, bumpGeneration = false)
            }
            isFirstAttempt = false

            // Acts only if the clean-dirs flag has been set again; otherwise it returns at once.
            recoverStaleDirs(context)
            val profileDir = getWorkDir(context)
            // These fields are reset together under the object's monitor. setState emits nothing
            // here when retryBundledTor has already moved the state to BOOTSTRAPPING.
            synchronized(this) {
                bootstrapError = null
                bootstrapProgress = 0
                statusMessage = ""
                bootstrapReady = false
                socksPort = null
                setState(BootstrapState.BOOTSTRAPPING)
            }
            daemonSeenStarting = false
            // Lock files a previous daemon may have left in the work directory. Each is deleted
            // only if it is a regular file, and a failed delete is logged and skipped.
            val cleanupTargets: List<File> = listOf(
                File(profileDir, "lock"),
                File(profileDir, "data/lock"),
                File(profileDir, "Tor/lock")
            )
            if (profileDir.exists()) {
                for (lock in cleanupTargets) {
                    try {
                        if (lock.exists() && lock.isFile) {
                            lock.delete()
                        }
                    } catch (err: Throwable) {
                        Log.w(TAG, "cleanupStaleState: ${lock.absolutePath}: ${err.message}")
                    }
                }
            }

            // The label is one-based, so profile index 0 shows as 1/4.
            plugin?.notifyBootstrapProgress(
                0,
                "Built-in Tor profile ${profileIndex + 1}/$profileCount"
            )

            // A fresh deferred for each attempt, published before the runtime starts so stopTor or
            // retryBundledTor can fail it while this call waits.
            val attemptSession = CompletableDeferred<Unit>()
            daemonSession = attemptSession

            // A runtime is built only when none is held, and its work and cache directories both
            // take the current generation; for example, generation 3 gives kmptor-work-3 under
            // filesDir and kmptor-cache-3 under cacheDir.
            val runtime = runtimeRef.get() ?: run {
                val dataDir  = getWorkDir(context)
                val cacheGen = getRecoveryPrefs(context).getInt("data_dir_gen", 0).coerceAtLeast(0)
                val cacheDir = File(context.cacheDir, if (cacheGen <= 0) "kmptor-cache" else "kmptor-cache-$cacheGen")
                if (!dataDir.exists())  { dataDir.mkdirs() }
                if (!cacheDir.exists()) { cacheDir.mkdirs() }

                val environment = TorRuntime.Environment.Builder(
                    workDirectory  = dataDir,
                    cacheDirectory = cacheDir,
                    loader         = ResourceLoaderTorExec::getOrCreate,
                )
                environment.debug = false

                // Stored so stopTor, retryBundledTor and the recovery helpers can later stop this
                // same instance.
                TorRuntime.Builder(environment) {}.also { runtimeRef.set(it) }
            }

            // If progress already reads 100, the attempt counts as done without waiting for the
            // StartDaemon callback.
            if (bootstrapProgress >= 100) {
                attemptSession.complete(Unit)
            }

            try {
                // The first callback fails the deferred with the runtime's error and the second
                // completes it, so the await below resumes as soon as StartDaemon finishes either
                // way.
                runtime.enqueue(
                    Action.StartDaemon,
                    { error -> attemptSession.completeExceptionally(error) },
                    { attemptSession.complete(Unit) },
                )
            } catch (err: Throwable) {
                // A throwing enqueue records its message and fails the deferred, so the wait below
                // returns false at once instead of running out the timeout.
                Log.e(TAG, "Manager.start() exception during enqueue", err)
                val msg = err.message ?: err.javaClass.simpleName
                bootstrapError = msg
                attemptSession.completeExceptionally(err)
            }

            // Same rule as the earlier wait: both a timeout and a failed deferred give false.
            val ok = withTimeoutOrNull(timeoutMs) { runCatching { attemptSession.await() }.isSuccess } ?: false
            // The winning index is saved, so the next start's rotation begins at this profile.
            if (ok) {
                // Resume at this profile on the next start.
                getRecoveryPrefs(context).edit()
                    .putInt(PREF_BUNDLED_STARTUP_PROFILE, profileIndex.coerceAtMost(profileCount - 1))
                    .apply()

                getRecoveryPrefs(context).edit().putBoolean("needs_clean_tor_dirs", false).apply()
                // RUNNING is set only here. The returned socks_port is JSON null unless something
                // has set socksPort since the reset above.
                setState(BootstrapState.RUNNING)
                if (plugin != null) {
                    DelegateAdapter.resetTorState()
                }
                return buildPortsResult(socksPort)
            }

            // An uncompleted deferred means the timeout expired; with timeoutMs 90500 the message
            // reads 90s because of integer division. Otherwise the recorded bootstrapError is used
            // when present.
            val bootFailMsg = when {
                !attemptSession.isCompleted ->
                    "Tor bootstrap timed out after ${timeoutMs / 1000}s (last progress=$bootstrapProgress%)"
                else -> bootstrapError ?: "Tor bootstrap failed"
            }
            // Entries such as "profile 2: Tor bootstrap failed" are later joined with " · " into
            // the final error.
            failures.add("profile $profileIndex: $bootFailMsg")
            Log.w(TAG, "Bundled Tor profile $profileIndex failed — trying next if any ($bootFailMsg)")
        }
        val completed = failures.joinToString(" · ")
        val giveUp = "Built-in Tor: all $profileCount startup profiles failed — $completed"
        // handleBootstrapFailed stores the combined message in bootstrapError, so the exception
        // thrown next carries that same text.
        handleBootstrapFailed(context, giveUp)
        throw RuntimeException(bootstrapError)
    }

    /**
     * Marks busy and clears daemonSeenStarting around stopTor; busy is reset in finally even when
     * the stop throws.
     */
    private suspend fun stopTorGuarded() {
        busy = true
        daemonSeenStarting = false
        try {
            stopTor()
        } finally {
            busy = false
        }
    }

    /**
     * Fails any pending bootstrap wait, asks the runtime to stop the daemon
     * (waiting up to 15s) and resets the state to OFF.
     */
    suspend fun stopTor() {
        // Failing the pending deferred wakes a waiting bootstrap with a failure rather than
        // leaving it to its timeout.
        val session = daemonSession
        if (session != null && !session.isCompleted) {
            runCatching { session.completeExceptionally(RuntimeException("Tor stopped")) }
        }
        daemonSession = null
        // The runtime stays in runtimeRef after stopping, so a later bootstrap's first attempt
        // drops it through retryBundledTor.
        val runtime = runtimeRef.get()
        if (runtime != null) {
            try {
                val stopSession = CompletableDeferred<Unit>()
                // Both callbacks complete the same deferred, so a failed stop is treated like a
                // successful one, and only the 15s cap bounds the wait.
                runtime.enqueue(
                    Action.StopDaemon,
                    { stopSession.complete(Unit) },
                    { stopSession.complete(Unit) },
                )
                withTimeoutOrNull(15_000L) { stopSession.await() }
            } catch (err: Throwable) {
                // A failed stop still resets the state below.
            }
        }
        // Fields are reset even if the stop timed out, so the reported state becomes OFF whatever
        // the daemon is doing.
        bootstrapProgress = 0
        statusMessage = ""
        bootstrapReady = false
        socksPort = null
        setState(BootstrapState.OFF)
        if (plugin != null) {
            DelegateAdapter.resetTorState()
        }
    }

    /**
     * Takes the start lock so a reset cannot run in the middle of a bootstrap.
     */
    suspend fun resetTor() = startMutex.withLock {
        stopTorGuarded()
    }

    /**
     * Drops the current runtime so the next bootstrap attempt builds a new one,
     * optionally against a fresh data-dir generation.
     */
    suspend fun retryBundledTor(context: Context, bumpGeneration: Boolean) {
        busy = true
        daemonSeenStarting = false
        try {
            val daemon = daemonSession
            if (daemon != null && !daemon.isCompleted) {
                runCatching { daemon.completeExceptionally(RuntimeException("bundled_tor_retry")) }
            }
            daemonSession = null
            // getAndSet(null) hands the runtime to this caller alone, so two racing retries cannot
            // both stop it.
            val existing = runtimeRef.getAndSet(null)
            if (existing != null) {
                val retrySession = CompletableDeferred<Unit>()
                existing.enqueue(
                    Action.StopDaemon,
                    { retrySession.complete(Unit) },
                    { retrySession.complete(Unit) },
                )
                withTimeoutOrNull(15_000L) { retrySession.await() }
            }
        } finally {
            busy = false
        }

        // The generation is bumped only after busy is cleared and after the old daemon has stopped
        // or 15s have passed.
        if (bumpGeneration) {
            bumpDataDirGeneration(context)
        }
        bootstrapProgress = 0
        statusMessage = ""
        bootstrapReady = false
        socksPort = null
        if (plugin != null) {
            DelegateAdapter.resetTorState()
        }
        // bootstrapError is cleared after the adapter reset and before setState, so the
        // BOOTSTRAPPING event carries no error_message.
        bootstrapError = null
        setState(BootstrapState.BOOTSTRAPPING)
    }

    // ========================================================================
    // Recovery helpers
    // ========================================================================

    /**
     * Records the failure, flags the data dirs for cleaning on the next start,
     * stops the runtime and moves to ERROR.
     */
    private suspend fun handleBootstrapFailed(context: Context, error: String) {
        // Stored first so the ERROR event from setState below includes it as error_message.
        bootstrapError = error
        Log.w(TAG, "handleBootstrapFailed: $error")
        // This flag makes the next bootstrap's recoverStaleDirs move to a new data-dir generation.
        getRecoveryPrefs(context).edit().putBoolean("needs_clean_tor_dirs", true).apply()
        // Taking the runtime out of runtimeRef makes the next attempt build a new one.
        val existing = runtimeRef.getAndSet(null)
        try {
            val failSession = CompletableDeferred<Unit>()
            existing?.enqueue(
                Action.StopDaemon,
                { failSession.complete(Unit) },
                { failSession.complete(Unit) },
            )
            withTimeoutOrNull(15_000L) { failSession.await() }
        } catch (err: Throwable) {
            // The state is moved to ERROR regardless.
        }
        daemonSession = null
        bootstrapProgress = 0
        statusMessage = ""
        bootstrapReady = false
        socksPort = null
        setState(BootstrapState.ERROR)
    }

    /**
     * When a previous bootstrap failed, stops the old runtime and moves to a new
     * data-dir generation before starting again.
     */
    private suspend fun recoverStaleDirs(context: Context) {
        // Acts only after a failure has set the flag, and clears it once the generation has moved,
        // so one failure bumps the generation once.
        if (!getRecoveryPrefs(context).getBoolean("needs_clean_tor_dirs", false)) {
            return
        }
        val existing = runtimeRef.getAndSet(null)
        try {
            val recoverSession = CompletableDeferred<Unit>()
            existing?.enqueue(
                Action.StopDaemon,
                { recoverSession.complete(Unit) },
                { recoverSession.complete(Unit) },
            )
            withTimeoutOrNull(15_000L) { recoverSession.await() }
        } catch (err: Throwable) {
            // The generation is bumped regardless.
        }
        bumpDataDirGeneration(context)
        getRecoveryPrefs(context).edit().putBoolean("needs_clean_tor_dirs", false).apply()
    }

    /** Moves to the next data-dir generation (stored value capped at 999). */
    private fun bumpDataDirGeneration(context: Context) {
        val prefs = getRecoveryPrefs(context)
        // For example, a stored 4 becomes 5, which names kmptor-work-5; at 999 the stored value
        // stays 999 while the log shows 1000.
        val next = prefs.getInt("data_dir_gen", 0) + 1
        prefs.edit().putInt("data_dir_gen", next.coerceAtMost(999)).apply()
        Log.w(TAG, "Tor data dir generation → $next")
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. These preferences hold the generation, the clean-dirs flag
     * and the profile cursor.
     */
    private fun getRecoveryPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("pp_kmptor_recovery", 0)

    private fun getWorkDir(context: Context): File {
        // Generation 0, or a negative stored value coerced to 0, keeps the unsuffixed name
        // kmptor-work.
        val gen = getRecoveryPrefs(context).getInt("data_dir_gen", 0).coerceAtLeast(0)
        val name = if (gen <= 0) "kmptor-work" else "kmptor-work-$gen"
        return File(context.filesDir, name)
    }

    /**
     * socks_port is always present, as a number or JSON null, and control_port is always JSON
     * null.
     */
    private fun buildPortsResult(port: Int?): JSObject {
        val result = JSObject()
        if (port != null) {
            result.put("socks_port", port)
        } else {
            result.put("socks_port", JSONObject.NULL)
        }
        result.put("control_port", JSONObject.NULL)
        return result
    }

    // ========================================================================
    // State helpers
    // ========================================================================

    private fun setState(next: BootstrapState) {
        // A transition to the state already held is dropped, so listeners see only real changes.
        if (state == next) return
        state = next

        // Read after the state write, so a failure recorded before setState(ERROR) reaches the
        // payload.
        val error = bootstrapError

        val p = plugin ?: return
        // An example failure payload: state "error", transport "bundled" and error_message with
        // the recorded text.
        val payload = JSObject().apply {
            put("state", next.name.lowercase())
            put("transport", "bundled")
            if (error != null) put("error_message", error)
        }

        (p.target as TorRuntimePlugin).notifyListeners("tor_state_change", payload)
    }

    /**
     * Shared progress fields. This file only resets them and records errors; bootstrapProgress is
     * read for the timeout message and the early-completion check.
     */
    @Volatile internal var bootstrapError: String? = null
    @Volatile internal var bootstrapProgress: Int = 0
    @Volatile internal var bootstrapReady: Boolean = false
    /**
     * Index of the profile currently being tried, set at the top of each loop pass.
     */
    @Volatile internal var currentProfile = 0
    @Volatile internal var statusMessage: String = ""

}
