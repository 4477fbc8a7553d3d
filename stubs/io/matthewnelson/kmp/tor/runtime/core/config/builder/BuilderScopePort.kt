// Stand-in for kmp-tor's port builder scopes (kmp-tor is not served here): a port option's argument.
package io.matthewnelson.kmp.tor.runtime.core.config.builder

sealed class BuilderScopePort(internal var argument: String) {
    /** Lets the system choose a free port. */
    fun auto() {
        argument = "auto"
    }

    class Socks : BuilderScopePort("9050")
    class Control : BuilderScopePort("9051")
}
