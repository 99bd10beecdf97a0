/*
 * Serializable body of ai/credits/submitAdViewed: the ad, and whether it finished.
 */
package com.dalsaLix.billing.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class SubmitAdViewedRequest(
    val adId: String,
    val completed: Boolean,
)
