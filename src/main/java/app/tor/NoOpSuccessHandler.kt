/*
 * An OnSuccess callback for Unit results whose invoke does nothing.
 */
package app.tor

import io.matthewnelson.kmp.tor.runtime.core.OnSuccess

class NoOpSuccessHandler : OnSuccess<Unit> {
    override fun invoke(it: Unit) {
    }
}
