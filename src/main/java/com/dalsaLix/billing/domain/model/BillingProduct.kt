/*
 * Describes a product for sale, with a price in micros and a currency. Bot products carry a
 * username, command and trial day count. Store products add a product id, an offer token and
 * optional ProductDetails, and are split into Subscription and OneTimePurchase.
 */
package com.dalsaLix.billing.domain.model

import com.android.billingclient.api.ProductDetails

sealed class BillingProduct {
    abstract val currency: String
    abstract val priceMicro: Long

    class Bot(
        override val priceMicro: Long,
        override val currency: String,
        val username: String?,
        val command: String?,
        val trialDaysCount: Int,
    ) : BillingProduct()

    /**
     * Store subtypes can be built from a product id alone, plus a basePlanId for Subscription; the
     * price defaults to -1 and the string fields to empty.
     */
    sealed class Store : BillingProduct() {
        abstract val productId: String
        abstract val offerToken: String
        abstract val productDetails: ProductDetails?

        data class Subscription(
            override val priceMicro: Long = -1,
            override val currency: String = "",
            override val productId: String,
            override val offerToken: String = "",
            val offerId: String = "",
            override val productDetails: ProductDetails? = null,
            val basePlanId: String,
            val trialDaysCount: Int = -1,
        ) : Store()

        data class OneTimePurchase(
            override val priceMicro: Long = -1,
            override val currency: String = "",
            override val productId: String,
            override val offerToken: String = "",
            private val offerId: String = "",
            override val productDetails: ProductDetails? = null,
        ) : Store()
    }
}
