package app.tor

import kotlinx.coroutines.CoroutineScope

internal class AwaitSocksCoroutine(@JvmField val timeout: Long) : suspend (CoroutineScope) -> Any? {
    /**
     * Result is whatever awaitSocks returns within timeout.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? { return TorTransport.awaitSocks(timeout) }
}
