package com.dalsaLix.manager.ads

/** CPM is the price of a thousand impressions. */
object AdCpm {
    fun perImpressionToCpm(revenue: Double): Double = revenue * 1000.0

    fun cpmToPerImpression(cpm: Double): Double = cpm / 1000.0
}
