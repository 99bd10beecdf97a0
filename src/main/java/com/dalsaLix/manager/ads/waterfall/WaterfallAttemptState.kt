/*
 * Mutable cursor over a placement's providers, tagged by a token, counting attempts and holding
 * two CAS pool flags.
 */
package com.dalsaLix.manager.ads.waterfall

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

data class WaterfallAttemptState(
    val placement: AdPlacement,
    val token: Long,
    val providers: List<AdsProvider>,
    val configuredProvidersCount: Int,
    var currentProviderIndex: Int = 0,
    var attemptedProvidersCount: Int = 0,
    var isCasPoolWaitDone: Boolean = false,
    var isCasPoolServed: Boolean = false
) {
    /**
     * Null when the index is past the end, e.g. index 3 with 3 providers.
     */
    fun currentProvider(): AdsProvider? = providers.getOrNull(currentProviderIndex)
}
