/*
 * Clears TorTransport.running first, then shuts down the bundled Tor.
 */
package app.tor

class TorResetCoroutine {
    suspend fun run() {
        TorTransport.running = false
        BundledTor.shutdownTor()
    }
}
