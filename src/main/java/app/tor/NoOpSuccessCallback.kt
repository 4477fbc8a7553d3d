/*
 * Success callback for tor runtime actions that ignores its result.
 */
package app.tor

import io.matthewnelson.kmp.tor.runtime.core.OnSuccess

class NoOpSuccessCallback : OnSuccess<Unit> {
    override fun invoke(p1: Unit) { /* no-op */ }
}
