// Stand-in for kmp-tor's TorRuntime (kmp-tor is not served here). Its daemon is a working stand-in:
// StartDaemon applies the ConfigCallbacks, opens a SOCKS5 listener on 127.0.0.1 (SocksListener) and
// reports STATE Starting, On(0), LISTENERS, On rising to 100 and READY; StopDaemon closes the
// listener and reports STATE Stopping and Off. A start that cannot run reports ERROR. Jobs run in
// order on one thread, and a job's events reach the observers before its callback.
package io.matthewnelson.kmp.tor.runtime

import io.matthewnelson.kmp.tor.runtime.core.OnEvent
import io.matthewnelson.kmp.tor.runtime.core.OnFailure
import io.matthewnelson.kmp.tor.runtime.core.OnSuccess
import io.matthewnelson.kmp.tor.runtime.core.ThisBlock
import io.matthewnelson.kmp.tor.runtime.core.config.TorConfig
import io.matthewnelson.kmp.tor.runtime.core.config.TorOption
import io.matthewnelson.kmp.tor.runtime.core.net.IPSocketAddress
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

class TorRuntime private constructor(private val scope: BuilderScope) {

    class Environment private constructor(val workDirectory: File, val cacheDirectory: File) {
        var debug = false

        companion object {
            /**
             * The loader is never called, so nothing is installed; kmp-tor calls it with the
             * resource directory to get the loader for the tor files.
             */
            fun Builder(workDirectory: File, cacheDirectory: File, loader: (File) -> Any): Environment =
                Environment(workDirectory, cacheDirectory)
        }
    }

    class BuilderScope internal constructor(internal val environment: Environment) {
        internal val configs = ArrayList<ConfigCallback>()
        internal val observers = ArrayList<Pair<RuntimeEvent<*>, OnEvent<*>>>()

        fun config(block: ConfigCallback): BuilderScope = apply { configs.add(block) }

        fun <Data> observerStatic(event: RuntimeEvent<Data>, executor: OnEvent.Executor, onEvent: OnEvent<Data>): BuilderScope =
            apply { observers.add(event to onEvent) }
    }

    private var listener: SocksListener? = null

    fun enqueue(action: Action, onFailure: OnFailure, onSuccess: OnSuccess<Unit>) {
        worker.execute {
            try {
                when (action) {
                    Action.StartDaemon -> startDaemon()
                    Action.StopDaemon -> stopDaemon()
                }
            } catch (t: Throwable) {
                notify(RuntimeEvent.ERROR, t)
                onFailure.invoke(t)
                return@execute
            }
            onSuccess.invoke(Unit)
        }
    }

    private fun startDaemon() {
        if (listener != null) return
        val config = TorConfig.BuilderScope()
        for (callback in scope.configs) with(callback) { config.invoke(scope.environment) }
        val work = scope.environment.workDirectory
        if (!work.isDirectory && !work.mkdirs()) throw IOException("cannot create work directory $work")
        val socksArgument = config.settings[TorOption.SocksPort.name] ?: "9050"
        val socks = SocksListener(if (socksArgument == "auto") 0 else socksArgument.toInt())
        listener = socks
        notify(RuntimeEvent.STATE, TorState(TorState.Daemon.Starting))
        notify(RuntimeEvent.STATE, TorState(TorState.Daemon.On(0)))
        notify(RuntimeEvent.LISTENERS, TorListeners(setOf(IPSocketAddress(SocksListener.LOOPBACK, socks.port))))
        // These steps go out at once from a fixed list, with no network work between them, unlike
        // tor's own bootstrap reports.
        for (progress in listOf(5, 10, 25, 50, 80, 95, 100)) {
            notify(RuntimeEvent.STATE, TorState(TorState.Daemon.On(progress)))
        }
        notify(RuntimeEvent.READY, Unit)
    }

    private fun stopDaemon() {
        val socks = listener ?: return
        notify(RuntimeEvent.STATE, TorState(TorState.Daemon.Stopping))
        socks.close()
        listener = null
        notify(RuntimeEvent.STATE, TorState(TorState.Daemon.Off))
    }

    @Suppress("UNCHECKED_CAST")
    private fun <Data> notify(event: RuntimeEvent<Data>, data: Data) {
        for ((observed, observer) in scope.observers) {
            if (observed === event) (observer as OnEvent<Data>).invoke(data)
        }
    }

    companion object {
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "kmp-tor-stand-in").apply { isDaemon = true } }

        fun Builder(environment: Environment, block: ThisBlock<BuilderScope>): TorRuntime {
            val scope = BuilderScope(environment)
            with(block) { scope.invoke() }
            return TorRuntime(scope)
        }
    }
}
