// Stand-in for kmp-tor's runtime events, actions and the data they carry (kmp-tor is not served here).
package io.matthewnelson.kmp.tor.runtime

import io.matthewnelson.kmp.tor.runtime.core.net.IPSocketAddress

enum class Action {
    StartDaemon,
    StopDaemon,
}

/**
 * Only these events can be observed here; kmp-tor's RuntimeEvent defines more.
 */
sealed class RuntimeEvent<Data> {
    object STATE : RuntimeEvent<TorState>()
    object LISTENERS : RuntimeEvent<TorListeners>()
    object READY : RuntimeEvent<Unit>()
    object LIFECYCLE : RuntimeEvent<String>()
    object ERROR : RuntimeEvent<Throwable>()

    object LOG {
        object DEBUG : RuntimeEvent<String>()
        object INFO : RuntimeEvent<String>()
        object WARN : RuntimeEvent<String>()
    }
}

class TorState(val daemon: Daemon) {
    sealed class Daemon {
        object Starting : Daemon()
        class On(val bootstrap: Int) : Daemon()
        object Stopping : Daemon()
        object Off : Daemon()
    }
}

class TorListeners(val socks: Set<IPSocketAddress>)

fun interface ConfigCallback {
    fun io.matthewnelson.kmp.tor.runtime.core.config.TorConfig.BuilderScope.invoke(environment: TorRuntime.Environment)
}
