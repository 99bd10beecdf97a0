package com.dalsaLix.billing.domain.utils.extensions

import com.dalsaLix.billing.domain.model.premium.PremiumPaymentPlan

/**
 * The price of the plan with the shortest period, counted over a whole year, in micros: what a
 * year costs when paid period by period. Null when no plan has a known price.
 */
fun List<PremiumPaymentPlan>.getShortestPeriodYearlyPriceMicro(): Long? =
    filter { it.monthsCount > 0 && (it.availablePriceMicro ?: -1L) > 0L }
        .minByOrNull { it.monthsCount }
        ?.let { plan -> plan.availablePriceMicro!! * 12 / plan.monthsCount }
