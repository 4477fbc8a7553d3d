// Stand-in for kmp-tor's TorOption (kmp-tor is not served here): the torrc options the project configures.
package io.matthewnelson.kmp.tor.runtime.core.config

sealed class TorOption {
    val name: String get() = javaClass.simpleName

    object SocksPort : TorOption()
    object __ControlPort : TorOption()
    object ClientOnly : TorOption()
    object LearnCircuitBuildTimeout : TorOption()
    object CircuitBuildTimeout : TorOption()
    object KeepalivePeriod : TorOption()
    object ClientUseIPv6 : TorOption()
    object AvoidDiskWrites : TorOption()
}

enum class IntervalUnit {
    SECONDS,
    MINUTES,
}
