/*
 * Pairs a provider with the callback that returns the handler for that provider's banner attempt.
 */
package com.dalsaLix.manager.ads.helper.banner

import com.dalsaLix.fork.utils.Callbacks.ReturnableCallback
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

data class BannerAttemptEntry(
    val provider: AdsProvider,
    val factory: ReturnableCallback<BannerAttemptHandler>
)
