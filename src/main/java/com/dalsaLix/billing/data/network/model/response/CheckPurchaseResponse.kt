/*
 * Serializable response body whose single success flag reports the outcome of a purchase check.
 */
package com.dalsaLix.billing.data.network.model.response

import kotlinx.serialization.Serializable

@Serializable
class CheckPurchaseResponse(
    val success: Boolean
)
