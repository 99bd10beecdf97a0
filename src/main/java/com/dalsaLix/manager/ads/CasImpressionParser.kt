/*
 * Turns ad content info into an AdRevenueInfo, returning null for null info or a NaN or infinite
 * revenue; the currency is always "USD".
 */
package com.dalsaLix.manager.ads

import com.velvovik.sdk.AdContentInfo

object CasImpressionParser {

    fun parseRevenue(info: AdContentInfo?): AdRevenueInfo? {
        info ?: return null
        val revenue = info.revenue
        if (revenue.isNaN() || revenue.isInfinite()) return null

        return AdRevenueInfo(
            revenue,
            "USD",
            precisionToString(info.revenuePrecision),
            info.sourceName
        )
    }

    /**
     * Maps precision codes 0 to 3 to labels; any other code yields null.
     */
    private fun precisionToString(precision: Int): String? =
        when (precision) {
            0 -> "unknown"
            1 -> "precise"
            2 -> "floor"
            3 -> "estimated"
            else -> null
        }
}
