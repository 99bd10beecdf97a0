/*
 * Serializable advertiser info; every field is optional and defaults to null.
 */
package com.dalsaLix.storage.domain.model.advertisement

import kotlinx.serialization.Serializable

@Serializable
data class AdvertiserInfoData(
    val link: String? = null,
    val description: String? = null,
    val id: String? = null,
)
