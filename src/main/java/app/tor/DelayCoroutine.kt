package app.tor

import kotlinx.coroutines.CoroutineScope

internal class DelayCoroutine(@JvmField val timeout: Long) : suspend (CoroutineScope) -> Any? {
    /**
     * Result is whatever awaitTorReady returns within timeout.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? { return TorTransport.awaitSocks(timeout) }
}
