package com.dalsaLix.manager.ads.waterfall

import com.dalsaLix.manager.ads.config.AdsProviderLimit

/**
 * Plain waterfall config for the pure V2 engine.
 */
internal data class AdsProvidersV2Config(
    val signature: String,
    val providers: List<AdsProviderLimit>,
)
