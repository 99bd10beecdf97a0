/*
 * Ties the archive ad placement to the shared helper logic. A held ad survives a close only while
 * AdsManager still reports the archive show interval as active, and it is dropped on the next open
 * once that interval has lapsed.
 */
package com.dalsaLix.manager.ads.helper

import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement

object AdsArchiveHelper : BaseAdsChatsHelper(
    key = "ad_position_in_archive",
    adPlacement = AdPlacement.ARCHIVE
) {

    override fun shouldPreserveAdOnClose(ad: AdHolder): Boolean {
        return AdsManager.isShowIntervalActive(AdPlacement.ARCHIVE)
    }

    @JvmStatic
    fun onArchiveOpened() {
        adHolder?.let { ad ->
            val isPlacementOrNetworkFrequencyCapsReached = !AdsManager.isShowIntervalActive(
                adPlacement = AdPlacement.ARCHIVE
            )

            // The holder is nulled before clearAd, so the open actions that follow start with no
            // ad.
            if (isPlacementOrNetworkFrequencyCapsReached) {
                adHolder = null
                AdsManager.clearAd(
                    adPlacement,
                    ad
                )
            }
        }
        onOpenDefaultActions()
    }

    @JvmStatic
    fun onArchiveClosed() {
        onPlacementClosed()
        // Reset even when onPlacementClosed returned early because the placement was already
        // closed.
        dialogsType = null
    }
}
