/*
 * Exposes the receiver's onPreloadFinished as a function of placement, rewarded type and a string,
 * all forwarded unchanged.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement

internal class AdsRewardHelperPreloadFinishedRef(
    private val receiver: AdsRewardHelper,
) : (AdPlacement, AdRewardedType, String) -> Unit by receiver::onPreloadFinished
