package com.dalsaLix.storage.domain.model.advertisement

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** An own ad kept in the reserve pool across restarts, with the cache instance it was put under. */
@Serializable
data class PersistedOwnAd(
    val placement: String,
    val data: AdvertisementData,
    val instanceId: String = "",
)

/**
 * The stored list, or else the single ad of the legacy key; unreadable values give an empty list.
 */
fun decodePersistedOwnAds(json: Json, list: String?, legacy: String?): List<PersistedOwnAd> {
    list?.let { raw -> runCatching { return json.decodeFromString<List<PersistedOwnAd>>(raw) } }
    legacy?.let { raw -> runCatching { return listOf(json.decodeFromString<PersistedOwnAd>(raw)) } }
    return emptyList()
}
