package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.model.advertisement.AdvertisementData

/** The revenue of one own ad impression, from the CPM the backend priced it at. */
object OwnImpressionParser {

    fun parseRevenue(data: AdvertisementData): AdRevenueInfo? {
        val cpm = data.priceCpm ?: return null
        if (cpm.isNaN() || cpm.isInfinite()) return null
        return AdRevenueInfo(AdCpm.cpmToPerImpression(cpm), "USD", "precise", null)
    }
}
