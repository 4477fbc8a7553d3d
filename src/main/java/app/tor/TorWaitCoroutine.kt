/*
 * Passes the configured millisecond timeout to TorTransport.awaitSocks and returns its result
 * unchanged.
 */
package app.tor

class TorWaitCoroutine(private val timeoutMs: Long) {
    suspend fun run(): Any? = TorTransport.awaitSocks(timeoutMs)
}
