/*
 * Reports whether a provider switch happened, optionally with provider, views in circle and limit.
 */
package com.dalsaLix.manager.ads.waterfall

import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

class ProviderSwitchResult(
    val switched: Boolean,
    private val provider: AdsProvider? = null,
    val viewsInCircle: Int? = null,
    val limit: Int? = null
)
