package com.dalsaLix.storage.domain.model.advertisement

import kotlinx.serialization.Serializable

/** What a click on an own ad does in the app; untracked actions report nothing back. */
@Serializable
data class AdvertisementClickActionData(
    val url: String,
    val type: AdvertisementClickActionType,
    val undoTimeout: Int,
    val hash: String,
    val isTrackingEnabled: Boolean = true,
    val advertisementId: Long? = null,
) {
    /** The ad's id is the time it arrived. */
    val adReceivedAtMs: Long? get() = advertisementId
}
