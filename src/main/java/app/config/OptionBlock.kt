/*
 * The port blocks of TorConfigurator's torrc, picked by kind: 11 lets the system choose the SOCKS
 * port, 12 to 15 the control port. The receiver is cast to the scope that kind expects.
 */
package app.config

import io.matthewnelson.kmp.tor.runtime.core.ThisBlock
import io.matthewnelson.kmp.tor.runtime.core.config.builder.BuilderScopePort

class OptionBlock(@JvmField val kind: Int) : ThisBlock<Any> {

    override fun Any.invoke() {
        when (kind) {
            11 -> {
                (this as BuilderScopePort.Socks).auto()
            }
            // Kinds 12 to 15 behave alike, each calling auto on a control-port scope, while kind
            // 11 calls auto on a SOCKS-port scope.
            12 -> {
                (this as BuilderScopePort.Control).auto()
            }
            13 -> {
                (this as BuilderScopePort.Control).auto()
            }
            14 -> {
                (this as BuilderScopePort.Control).auto()
            }
            15 -> {
                (this as BuilderScopePort.Control).auto()
            }
        }
    }
}
