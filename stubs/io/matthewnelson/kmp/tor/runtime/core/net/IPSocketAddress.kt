// Stand-in for kmp-tor's IPSocketAddress (kmp-tor is not served here): a listener's address, printed as host:port.
package io.matthewnelson.kmp.tor.runtime.core.net

import java.net.InetAddress

class IPSocketAddress(private val address: InetAddress, private val port: Int) {
    override fun toString(): String = "${address.hostAddress}:$port"
}
