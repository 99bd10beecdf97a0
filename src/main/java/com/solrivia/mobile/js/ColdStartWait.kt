package com.solrivia.mobile.js

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits for a bootstrap under a timeout. After the first timeout the wait is latched: later calls
 * return `false` at once until [onStarted] or [onBootstrapArmed] re-arms it.
 */
internal class ColdStartWait(
  private val timeoutMs: Long,
  private val onTimedOut: (timeoutMs: Long) -> Unit,
) {
  @Volatile
  private var latched = false

  /** Re-arms the latch on engine start. */
  fun onStarted() {
    latched = false
  }

  /** Re-arms the latch when a bootstrap is armed. Equivalent to [onStarted]. */
  fun onBootstrapArmed() {
    latched = false
  }

  /**
   * Awaits [bootstrap] under [timeoutMs].
   * @return `true` if the bootstrap completed in time; `false` if the wait was already latched or
   *   timed out now, in which case the latch is set and [onTimedOut] is called.
   */
  suspend fun <T> await(bootstrap: Deferred<T>): Boolean {
    if (latched) return false
    // The result is mapped to Unit so a null bootstrap value is not taken for a timeout. A failed
    // bootstrap throws here and leaves the latch unset.
    return if (withTimeoutOrNull(timeoutMs) { bootstrap.await(); Unit } != null) {
      true
    } else {
      // Later callers fail fast instead of each waiting the full timeout.
      latched = true
      onTimedOut(timeoutMs)
      false
    }
  }
}
