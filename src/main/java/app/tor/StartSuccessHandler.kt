/*
 * A start-success callback that calls continuation.F(Unit) whatever its kind.
 */
package app.tor

import io.matthewnelson.kmp.tor.runtime.core.OnSuccess

class StartSuccessHandler(val continuation: w2.l_2, val kind: Int) : OnSuccess<Unit> {
  override fun invoke(value: Unit) {
    when (kind) {
      0 -> continuation.F(Unit)
      else -> continuation.F(Unit)
    }
  }
}
