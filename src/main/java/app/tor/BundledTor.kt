/*
 * Runs a bundled Tor daemon through kmp-tor's TorRuntime and reports its state, progress and SOCKS
 * port to a Capacitor plugin, keeping all state in volatile fields of one object. startTor,
 * restartTor and shutdownTor each hold startLock, so only one of them works on the shared runtime
 * at a time. bootstrapProfiles tries up to four startup profiles, and each attempt waits with a
 * timeout on a CompletableDeferred kept in bootstrapJob. A failure stores a cleanup flag in
 * SharedPreferences. The next start then stops the old runtime and raises a data dir generation,
 * so work and cache dirs get new names. The last profile that bootstrapped is saved so the next
 * start tries it first.
 */
package app.tor

import android.content.Context
import android.util.Log
import com.getcapacitor.JSObject
import events.TorEventEmitter
import events.emitProgress
import events.emitSocksPort
import io.matthewnelson.kmp.tor.resource.exec.tor.ResourceLoaderTorExec
import io.matthewnelson.kmp.tor.runtime.Action
import io.matthewnelson.kmp.tor.runtime.TorRuntime
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import setup.TorRuntimeSetup
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Lifecycle of the bundled kmp-tor daemon: **start until bootstrapped** =
 * [bootstrapProfiles] (profile loop + stale cleanup) waiting on [BundledTor.bootstrapJob];
 * stop = [stopProcessor].
 */
internal object BundledTor {

    private const val TAG = "PP-Tor"

    /**
     * The preferences file holds the saved profile index, the cleanup flag and the data dir
     * generation, so all three survive a process restart.
     */
    private const val PREFS_NAME = "pp_kmptor_recovery"

    private const val PREF_PROFILE = "bundled_startup_profile_v1"

    private const val PREF_NEED_CLEAN_TOR_DIRS = "needs_clean_tor_dirs"

    /**
     * Upper bound for every StopDaemon wait. Once it passes, the code carries on as if the stop
     * had finished.
     */
    private const val SHUTDOWN_AWAIT_MS = 15000L

    /**
     * Serializes start, restart and shutdown. bootstrapProfiles and stopAllTor are only called
     * while it is held, and the Mutex is not reentrant.
     */
    internal val startLock = Mutex()

    @Volatile internal var transitioning = false

    @Volatile internal var daemonSeenStarting = false

    /**
     * Changed only through setState, which emits one event for each real transition.
     */
    @Volatile internal var state: TorRunState = TorRunState.OFF
        private set

    @Volatile internal var statusMessage: String = ""

    @Volatile internal var bootstrapProgress: Int = 0

    /**
     * The current runtime. The cleanup and retry paths take it out with getAndSet(null), so the
     * next attempt builds a new runtime bound to the current workDir.
     */
    private val processorRef = AtomicReference<TorRuntime?>(null)

    @Volatile internal var running = false

    @Volatile internal var socksPort: Int? = null

    /**
     * The deferred that a bootstrap waits on. It is replaced on every attempt and completed
     * exceptionally on stop or retry, so a waiter wakes early.
     */
    @Volatile internal var bootstrapJob: CompletableDeferred<Unit>? = null

    /**
     * The last failure reason. It goes into state events and into the exception thrown when every
     * profile fails.
     */
    @Volatile internal var bootstrapError: String? = null

    /** Incremented after failed/stale starts so [workDir] points at a fresh path. */
    private const val PREF_DATA_DIR_GEN = "data_dir_gen"

    /**
     * Written by bootstrapProfiles before each attempt with the profile being tried, from 0 to 3.
     */
    @Volatile internal var profileIndex = 0

    /** Emitter for events to the Capacitor plugin; null until one is attached. */
    @Volatile var plugin: TorEventEmitter? = null

    private fun recoveryPrefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Raises the stored generation by one but stores at most 999, so once 999 is reached later
     * bumps keep the same dir name. apply() updates the in-memory value at once, so workDir sees
     * the change immediately.
     */
    private fun bumpDataDirGeneration(context: Context) {
        val p = recoveryPrefs(context)
        val next = p.getInt(PREF_DATA_DIR_GEN, 0) + 1
        p.edit().putInt(PREF_DATA_DIR_GEN, next.coerceAtMost(999)).apply()
        Log.w(TAG, "Tor data dir generation → $next")
    }

    /**
     * A stored negative value counts as 0. For example, generation 0 gives files/kmptor-work and
     * generation 3 gives files/kmptor-work-3.
     */
    private fun workDir(context: Context): File {
        val gen = recoveryPrefs(context).getInt(PREF_DATA_DIR_GEN, 0).coerceAtLeast(0)
        val dirName = if (gen <= 0) "kmptor-work" else "kmptor-work-$gen"
        return File(context.filesDir, dirName)
    }

    /**
     * socks_port is the port number or JSON null, and control_port is always null.
     */
    private fun buildStatus(port: Int?): JSObject = JSObject().apply {
        if (port != null) put("socks_port", port) else put("socks_port", JSONObject.NULL)
        put("control_port", JSONObject.NULL)
    }

    /**
     * Returns early when the state is unchanged, so repeated calls send no duplicate events. The
     * event includes bootstrapError whenever it is set, so callers set or clear it before calling.
     */
    internal fun setState(newState: TorRunState) {
        if (state == newState) return
        state = newState
        // Emit state change event to listeners
        val p = plugin ?: return
        val err = bootstrapError
        p(
            "tor_state_change",
            JSObject().apply {
                put("state", newState.name.lowercase())
                put("transport", "bundled")
                if (err != null) put("error_message", err)
            },
        )
    }

    /**
     * Stops any running daemon and moves to a fresh data dir generation when a prior
     * bootstrap failed and marked the dirs for cleanup.
     */
    private suspend fun cleanStaleDirsIfNeeded(context: Context) {
        val prefs = recoveryPrefs(context)
        // Does nothing unless an earlier failure set the flag.
        if (!prefs.getBoolean(PREF_NEED_CLEAN_TOR_DIRS, false)) return
        val processor = processorRef.getAndSet(null)
        try {
            val deferred = CompletableDeferred<Unit>()
            if (processor != null) {
                processor.enqueue(
                    Action.StopDaemon,
                    { deferred.completeExceptionally(it) },
                    { deferred.complete(Unit) },
                )
            }
            // withTimeoutOrNull returns null instead of throwing on timeout, so a stop that hangs
            // only delays the cleanup.
            withTimeoutOrNull(SHUTDOWN_AWAIT_MS) { deferred.await() }
        } catch (_: Throwable) {
            // Best-effort — still bump so the next bootstrap does not reuse a locked work dir.
        }
        // Runs even when the stop failed or timed out.
        bumpDataDirGeneration(context)
        recoveryPrefs(context).edit().putBoolean(PREF_NEED_CLEAN_TOR_DIRS, false).apply()
    }

    /**
     * Records the failure, marks the dirs for cleanup, stops the daemon and resets state to ERROR.
     */
    private suspend fun handleBootstrapFailed(context: Context, reason: String) {
        // Set before setState(ERROR) so the emitted event carries the reason.
        bootstrapError = reason
        Log.w(TAG, "handleBootstrapFailed: $reason")
        // Mark for cleanup before the next bootstrap so we start with fresh dirs.
        recoveryPrefs(context).edit().putBoolean(PREF_NEED_CLEAN_TOR_DIRS, true).apply()
        val processor = processorRef.getAndSet(null)
        try {
            val deferred = CompletableDeferred<Unit>()
            if (processor != null) {
                processor.enqueue(
                    Action.StopDaemon,
                    { deferred.completeExceptionally(it) },
                    { deferred.complete(Unit) },
                )
            }
            withTimeoutOrNull(SHUTDOWN_AWAIT_MS) { deferred.await() }
        } catch (_: Throwable) {
        }
        // Clearing the job tells a later start that no bootstrap is in progress.
        bootstrapJob = null
        bootstrapProgress = 0
        statusMessage = ""
        running = false
        socksPort = null
        setState(TorRunState.ERROR)
    }

    // ── Start ───────────────────────────────────────────────────────────────

    internal suspend fun restartTor(
        context: Context,
        bootstrapTimeoutMillis: Long,
    ): JSObject {
        // Calls stopAllTor directly, because calling shutdownTor here would suspend forever on
        // startLock, which this coroutine already holds.
        startLock.withLock {
            stopAllTor()
            return bootstrapProfiles(context.applicationContext, bootstrapTimeoutMillis)
        }
    }

    /**
     * Returns the current status at once when Tor is already RUNNING; otherwise it bootstraps.
     */
    internal suspend fun startTor(
        context: Context,
        bootstrapTimeoutMillis: Long,
    ): JSObject {
        startLock.withLock {
            return bootstrapProfiles(context.applicationContext, bootstrapTimeoutMillis)
        }
    }

    // ── Bootstrap ───────────────────────────────────────────────────────────

    /**
     * Starts Tor and waits until bootstrap completes, trying each startup profile in turn.
     * Cleans stale dirs before each attempt when a prior bootstrap failed ([cleanStaleDirsIfNeeded]).
     */
    private suspend fun bootstrapProfiles(
        context: Context,
        bootstrapTimeoutMillis: Long,
    ): JSObject {
        // Runs before anything else, so a failure flagged on an earlier start gets fresh dirs
        // before any attempt.
        cleanStaleDirsIfNeeded(context)

        // Tor is already up: clear the flag and report the known port without starting a daemon.
        val shouldSkipCreate = state == TorRunState.RUNNING
        if (shouldSkipCreate) {
            recoveryPrefs(context).edit().putBoolean(PREF_NEED_CLEAN_TOR_DIRS, false).apply()
            return buildStatus(socksPort)
        }

        val bootstrapNow = bootstrapJob
        // Starts a new profile loop unless a job is still pending while the state is
        // BOOTSTRAPPING; in that case the code further down waits on the existing job instead.
        val shouldStart = bootstrapNow == null || bootstrapNow.isCompleted || state != TorRunState.BOOTSTRAPPING

        if (shouldStart) {
            // With a saved profile of 2, the sequence is 2, 3, 0, 1.
            val startProfile = recoveryPrefs(context).getInt(PREF_PROFILE, 0)
                .coerceAtMost(3)

            // Try the last good profile first, then wrap around to the lower ones.
            val sequence = (startProfile..3).toList() + (0 until startProfile).toList()

            val failures = ArrayList<String>(4)
            var first = true
            for (idx in sequence) {
                profileIndex = idx
                // Later attempts stop the previous runtime and move to a new dir generation. The
                // first attempt only stops a runtime left over from before and keeps the dirs.
                if (!first) {
                    retryStartup(context, true)
                } else {
                    if (processorRef.get() != null) retryStartup(context, false)
                    first = false
                }
                // Checked on every attempt; it does nothing unless the cleanup flag is set.
                cleanStaleDirsIfNeeded(context)

                val workDirectory = workDir(context)
                // Resets the progress fields and announces BOOTSTRAPPING as one step.
                synchronized(this) {
                    bootstrapError = null
                    bootstrapProgress = 0
                    statusMessage = ""
                    running = false
                    socksPort = null
                    setState(TorRunState.BOOTSTRAPPING)
                }
                daemonSeenStarting = false
                // Remove lock files left behind by a previous daemon.
                if (workDirectory.exists()) {
                    // Three possible lock file paths. A file that cannot be deleted is only logged
                    // and does not stop the attempt.
                    for (lock in listOf(
                        File(workDirectory, "lock"),
                        File(workDirectory, "data/lock"),
                        File(workDirectory, "Tor/lock"),
                    )) {
                        try {
                            if (lock.exists() && lock.isFile) {
                                lock.delete()
                            }
                        } catch (t: Throwable) {
                            Log.w(TAG, "cleanupStaleState: ${lock.absolutePath}: ${t.message}")
                        }
                    }
                }
                // The label counts from 1, so idx 2 shows as "profile 3/4".
                plugin?.emitProgress(0, "Built-in Tor profile ${idx + 1}/4")

                val job = CompletableDeferred<Unit>()
                bootstrapJob = job
                var processor = processorRef.get()
                // Reuses a runtime still held in processorRef; otherwise it builds one. The cache
                // dir follows the same generation rule as workDir, so generation 2 gives
                // cache/kmptor-cache-2.
                if (processor == null) {
                    val runtimeWorkDir = workDir(context)
                    val gen = recoveryPrefs(context).getInt(PREF_DATA_DIR_GEN, 0).coerceAtLeast(0)
                    val cacheName = if (gen <= 0) "kmptor-cache" else "kmptor-cache-$gen"
                    val cacheDir = File(context.cacheDir, cacheName)
                    if (!runtimeWorkDir.exists()) runtimeWorkDir.mkdirs()
                    if (!cacheDir.exists()) cacheDir.mkdirs()
                    val environment = TorRuntime.Environment.Builder(
                        runtimeWorkDir,
                        cacheDir,
                        ResourceLoaderTorExec::getOrCreate,
                    )
                    environment.debug = false
                    // Stored so that the stop, retry and cleanup paths can reach it.
                    processor = TorRuntime.Builder(environment, TorRuntimeSetup(16))
                    processorRef.set(processor)
                }
                // If progress already reads 100, the job completes before the daemon is even
                // enqueued.
                if (bootstrapProgress >= 100) job.complete(Unit)
                try {
                    // The failure callback fails the job. The success callback does nothing, so a
                    // successful enqueue alone does not complete it.
                    processor.enqueue(
                        Action.StartDaemon,
                        { job.completeExceptionally(it) },
                        { },
                    )
                } catch (t: Throwable) {
                    // A synchronous throw from enqueue counts as a failed attempt, with its
                    // message as the reason.
                    Log.e(TAG, "Manager.start() exception during enqueue", t)
                    bootstrapError = t.message ?: t.javaClass.simpleName
                    job.completeExceptionally(t)
                }

                // Both a timeout (null) and a failed await (false) count as a failed profile.
                val bootstrapped = withTimeoutOrNull(bootstrapTimeoutMillis) {
                    try {
                        job.await()
                        true
                    } catch (_: Throwable) {
                        false
                    }
                } ?: false
                // Saves this profile for the next start, clears the flag, announces RUNNING and
                // reports the port.
                if (bootstrapped) {
                    // Persist the active profile so the next startup tries it first
                    recoveryPrefs(context).edit().putInt(PREF_PROFILE, idx.coerceAtMost(3)).apply()
                    recoveryPrefs(context).edit().putBoolean(PREF_NEED_CLEAN_TOR_DIRS, false).apply()
                    setState(TorRunState.RUNNING)
                    plugin?.emitSocksPort(socksPort)
                    return buildStatus(socksPort)
                }
                // A job that is still pending means the attempt timed out. The seconds use integer
                // division, so a timeout of 90500 ms shows as 90s.
                val reason = if (!job.isCompleted) {
                    "Tor bootstrap timed out after ${bootstrapTimeoutMillis / 1000}s (last progress=$bootstrapProgress%)"
                } else {
                    bootstrapError ?: "Tor bootstrap failed"
                }
                failures.add("profile $idx: $reason")
                Log.w(TAG, "Bundled Tor profile $idx failed — trying next if any ($reason)")
            }

            // Every profile failed. handleBootstrapFailed sets the cleanup flag and ERROR, and
            // then the combined message is thrown.
            val msg = "Built-in Tor: all 4 startup profiles failed — " + failures.joinToString(" · ")
            handleBootstrapFailed(context, msg)
            throw RuntimeException(bootstrapError)
        }

        // A bootstrap is already in progress: wait on its job with the same timeout instead of
        // starting another.
        val bootstrapOutcome = withTimeoutOrNull(bootstrapTimeoutMillis) {
            try {
                bootstrapNow!!.await()
                true
            } catch (_: Throwable) {
                false
            }
        } ?: false

        // Success needs both a completed job and state RUNNING.
        if (bootstrapOutcome && state == TorRunState.RUNNING) {
            recoveryPrefs(context).edit().putBoolean(PREF_NEED_CLEAN_TOR_DIRS, false).apply()
            plugin?.emitSocksPort(socksPort)
            return buildStatus(socksPort)
        }
        // Any other outcome goes through the failure path, which marks the dirs for cleanup before
        // throwing.
        val msg = bootstrapError ?: "Tor bootstrap failed"
        handleBootstrapFailed(context, msg)
        throw RuntimeException(msg)
    }

    // ── Shutdown ────────────────────────────────────────────────────────────

    internal suspend fun shutdownTor() {
        startLock.withLock {
            stopAllTor()
        }
    }

    private suspend fun stopAllTor() {
        // The finally block clears transitioning even if stopProcessor throws.
        transitioning = true
        daemonSeenStarting = false
        try {
            stopProcessor()
        } finally {
            transitioning = false
        }
    }

    /**
     * Calls TorRuntime.enqueue(StopDaemon) and waits for it up to SHUTDOWN_AWAIT_MS.
     * Hard reset of state regardless.
     */
    private suspend fun stopProcessor() {
        // Fails any pending job so that a coroutine waiting on it wakes at once.
        bootstrapJob?.let {
            if (!it.isCompleted) {
                try {
                    it.completeExceptionally(RuntimeException("Tor stopped"))
                } catch (_: Throwable) {
                }
            }
        }
        bootstrapJob = null

        // Uses get rather than getAndSet, so the runtime stays in processorRef after a stop and
        // the next start reuses it.
        val processor = processorRef.get()
        // With no runtime there is nothing to stop: just reset the fields and report OFF with no
        // port.
        if (processor == null) {
            bootstrapProgress = 0
            statusMessage = ""
            running = false
            socksPort = null
            setState(TorRunState.OFF)
            plugin?.emitSocksPort(null)
            return
        }

        // Failures and timeouts are ignored; the state reset below always runs.
        try {
            val deferred = CompletableDeferred<Unit>()
            processor.enqueue(
                Action.StopDaemon,
                { deferred.completeExceptionally(it) },
                { deferred.complete(Unit) },
            )
            withTimeoutOrNull(SHUTDOWN_AWAIT_MS) { deferred.await() }
        } catch (_: Throwable) {
        }

        bootstrapProgress = 0
        statusMessage = ""
        running = false
        socksPort = null
        setState(TorRunState.OFF)
        plugin?.emitSocksPort(null)
    }

    // ── JS bridge commands ──────────────────────────────────────────────────

    /**
     * Retry startup after a failure: stop processor, optionally move to fresh data dirs,
     * then reset state to BOOTSTRAPPING.
     */
    internal suspend fun retryStartup(context: Context, resetDataDirs: Boolean) {
        // Unlike stopProcessor, this path detaches the runtime, so the next attempt builds a new
        // one bound to the current dir generation.
        transitioning = true
        daemonSeenStarting = false
        try {
            bootstrapJob?.let {
                if (!it.isCompleted) {
                    try {
                        it.completeExceptionally(RuntimeException("bundled_tor_retry"))
                    } catch (_: Throwable) {
                    }
                }
            }
            bootstrapJob = null

            val processor = processorRef.getAndSet(null)
            if (processor != null) {
                val d = CompletableDeferred<Unit>()
                processor.enqueue(
                    Action.StopDaemon,
                    { d.completeExceptionally(it) },
                    { d.complete(Unit) },
                )
                withTimeoutOrNull(SHUTDOWN_AWAIT_MS) { d.await() }
            }
        } finally {
            transitioning = false
        }

        // The bump comes after the old daemon stopped or the wait timed out, so the new dir name
        // takes effect only for the next runtime.
        if (resetDataDirs) {
            bumpDataDirGeneration(context)
        }
        bootstrapProgress = 0
        statusMessage = ""
        running = false
        socksPort = null
        plugin?.emitSocksPort(null)

        // Cleared before setState so the BOOTSTRAPPING event carries no stale error.
        bootstrapError = null
        setState(TorRunState.BOOTSTRAPPING)
    }
}
