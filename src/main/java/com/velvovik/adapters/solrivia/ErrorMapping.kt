package com.velvovik.adapters.solrivia

import com.cleversolutions.ads.AdError

/** A Solrivia error message as the mediation's error: "204 ..." is no fill, a timeout is a timeout. */
internal fun String.toMediationError(): AdError = when {
    startsWith("204") -> AdError.NO_FILL
    contains("timed out", ignoreCase = true) || contains("timeout", ignoreCase = true) -> AdError.TIMEOUT
    else -> AdError(this)
}
