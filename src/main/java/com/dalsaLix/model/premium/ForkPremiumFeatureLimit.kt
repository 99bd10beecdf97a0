/*
 * Pairs a default and a premium value for one feature limit.
 */
package com.dalsaLix.model.premium

import com.dalsaLix.utils.helper.ForkPremiumHelper

class ForkPremiumFeatureLimit(
    val defaultValue: Any?,
    val premiumValue: Any?,
    val isSet: Boolean = true,
) {
    fun getActualValue(): Any? {
        // Premium status is checked on every call, so a status change takes effect on the next
        // read.
        return if (ForkPremiumHelper.isPremium()) {
            premiumValue
        } else {
            defaultValue
        }
    }
}
