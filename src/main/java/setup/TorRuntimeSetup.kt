/*
 * The bundled runtime's setup, picked by kind: 16 installs TorConfigurator and one TorEventHandler
 * for each runtime event.
 */
package setup

import app.tor.TorConfigurator
import app.tor.TorEventHandler
import io.matthewnelson.kmp.tor.runtime.RuntimeEvent
import io.matthewnelson.kmp.tor.runtime.TorRuntime
import io.matthewnelson.kmp.tor.runtime.core.OnEvent
import io.matthewnelson.kmp.tor.runtime.core.ThisBlock

class TorRuntimeSetup(@JvmField val kind: Int) : ThisBlock<Any> {

    override fun Any.invoke() {
        when (kind) {
            16 -> {
                // The configuration callback is installed first. One observer is then registered
                // for each event type, all on the immediate executor, and each is told apart by
                // its TorEventHandler kind 0 to 7. State, listeners, readiness, the three
                // log levels, lifecycle and errors therefore each reach a separate handler.
                val scope = this as TorRuntime.BuilderScope
                scope.config(TorConfigurator())
                val immediate = OnEvent.Executor.Immediate
                scope.observerStatic(RuntimeEvent.STATE, immediate, TorEventHandler(0))
                scope.observerStatic(RuntimeEvent.LISTENERS, immediate, TorEventHandler(1))
                scope.observerStatic(RuntimeEvent.READY, immediate, TorEventHandler(2))
                scope.observerStatic(RuntimeEvent.LOG.DEBUG, immediate, TorEventHandler(3))
                scope.observerStatic(RuntimeEvent.LOG.INFO, immediate, TorEventHandler(4))
                scope.observerStatic(RuntimeEvent.LOG.WARN, immediate, TorEventHandler(5))
                scope.observerStatic(RuntimeEvent.LIFECYCLE, immediate, TorEventHandler(6))
                scope.observerStatic(RuntimeEvent.ERROR, immediate, TorEventHandler(7))
            }
        }
    }
}
