/*
 * What AdvertisementRepository.promote yields on success: two URLs, either of which may be null.
 */
package com.dalsaLix.storage.domain.model.advertisement

data class PromoteResult(
    val miniappUrl: String?,
    val uploadUrl: String?,
)
