// Stand-in for kmp-tor's TorConfig builder scope (kmp-tor is not served here): collects torrc lines by option name.
package io.matthewnelson.kmp.tor.runtime.core.config

import io.matthewnelson.kmp.tor.runtime.core.ThisBlock
import io.matthewnelson.kmp.tor.runtime.core.config.builder.BuilderScopePort

class TorConfig private constructor() {
    class BuilderScope internal constructor() {
        /**
         * The map keeps one value per option, so configuring an option again replaces it, though
         * torrc may repeat SocksPort lines.
         */
        val settings = LinkedHashMap<String, String>()

        fun configure(option: TorOption.SocksPort, block: ThisBlock<BuilderScopePort.Socks>) {
            settings[option.name] = BuilderScopePort.Socks().apply { with(block) { invoke() } }.argument
        }

        fun configure(option: TorOption.__ControlPort, block: ThisBlock<BuilderScopePort.Control>) {
            settings[option.name] = BuilderScopePort.Control().apply { with(block) { invoke() } }.argument
        }

        fun configure(option: TorOption, value: Boolean) {
            settings[option.name] = if (value) "1" else "0"
        }

        fun configure(option: TorOption, value: Int, unit: IntervalUnit) {
            settings[option.name] = "$value ${unit.name.lowercase()}"
        }
    }
}
