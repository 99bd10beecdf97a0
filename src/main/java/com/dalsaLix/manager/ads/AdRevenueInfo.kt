/*
 * Holds one impression's ad revenue.
 */
package com.dalsaLix.manager.ads

import kotlin.math.absoluteValue

data class AdRevenueInfo(
    val amount: Double,
    val currency: String,
    val precision: String?,
    val adSource: String?
) {
    /**
     * NaN and infinities fail the first test, so only finite positive amounts pass.
     */
    val isReportable: Boolean
        get() = amount.absoluteValue <= Double.MAX_VALUE && amount > 0

    companion object
}
