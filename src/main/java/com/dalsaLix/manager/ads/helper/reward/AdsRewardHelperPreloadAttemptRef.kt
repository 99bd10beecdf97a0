/*
 * Exposes the receiver's onPreloadAttemptStarted as a function of placement and rewarded type,
 * forwarding both unchanged.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement

internal class AdsRewardHelperPreloadAttemptRef(
    private val receiver: AdsRewardHelper,
) : (AdPlacement, AdRewardedType) -> Unit by receiver::onPreloadAttemptStarted
