/*
 * Holds the providers eligible for an attempt plus circle-reset and circle-stale flags.
 */
package com.dalsaLix.manager.ads.waterfall

import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

class PrepareAttemptResult(
    val eligibleProviders: List<AdsProvider>,
    val isCircleReset: Boolean,
    val isCircleStale: Boolean = false
)
