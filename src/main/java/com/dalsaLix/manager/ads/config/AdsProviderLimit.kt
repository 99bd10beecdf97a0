/*
 * Pairs a provider with an integer limit.
 */
package com.dalsaLix.manager.ads.config

import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

data class AdsProviderLimit(
    val provider: AdsProvider,
    val limit: Int,
)
