/*
 * Tor configuration callback for the bundled runtime. Every profile gets a SOCKS port, client-only
 * mode and the shared timing options. BundledTor.profileIndex then picks the control port setup
 * and any extras. The index is read each time the callback runs, so it must be set before Tor is
 * configured.
 */
package app.tor

import app.config.OptionBlock
import io.matthewnelson.kmp.tor.runtime.ConfigCallback
import io.matthewnelson.kmp.tor.runtime.TorRuntime
import io.matthewnelson.kmp.tor.runtime.core.config.IntervalUnit
import io.matthewnelson.kmp.tor.runtime.core.config.TorConfig
import io.matthewnelson.kmp.tor.runtime.core.config.TorOption

class TorConfigurator : ConfigCallback {
  override fun TorConfig.BuilderScope.invoke(env: TorRuntime.Environment) {
    configure(TorOption.SocksPort, OptionBlock(11))
    // Tor runs as a client only, never as a relay.
    configure(TorOption.ClientOnly, true)

    // Shared by every profile: fixed circuit build timeout and a keepalive period.
    configure(TorOption.LearnCircuitBuildTimeout, false)
    configure(TorOption.CircuitBuildTimeout, 60, IntervalUnit.SECONDS)
    configure(TorOption.KeepalivePeriod, 4, IntervalUnit.MINUTES)

    // Profile 1 also turns off IPv6 for client connections, profile 3 avoids disk writes, and
    // profile 2 configures no control port here.
    when (BundledTor.profileIndex) {
      0 -> configure(TorOption.__ControlPort, OptionBlock(12))
      1 -> {
        configure(TorOption.__ControlPort, OptionBlock(13))
        configure(TorOption.ClientUseIPv6, false)
      }
      2 -> Unit
      3 -> {
        configure(TorOption.__ControlPort, OptionBlock(14))
        configure(TorOption.AvoidDiskWrites, true)
      }
      else -> configure(TorOption.__ControlPort, OptionBlock(15))
    }
  }
}
