/*
 * Serializable price and bid fields; each defaults to null, so absent keys decode.
 */
package com.solrivia.mobile

import kotlinx.serialization.Serializable

@Serializable data class ResponseData(
    val price: Double? = null,
    val requestId: String? = null,
    val bidId: String? = null,
    val expSec: Int? = null
)
