/*
 * Turns the backend's remote config response, a map of JSON primitives plus a timestamp, into
 * RemoteConfigData.
 */
package com.dalsaLix.storage.data.mapper.config

import com.dalsaLix.storage.data.network.model.response.config.OwnRemoteConfigResponse
import com.dalsaLix.storage.domain.model.config.RemoteConfigData
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Each parameter goes to the map of its JSON type; every one is also kept as a string. */
fun mapToDomain(response: OwnRemoteConfigResponse): RemoteConfigData {
    // Quoted values are left out of the typed maps, so a quoted "true" is kept only as a string.
    val values = response.params.filterValues { !it.isString }
    // An unquoted value can land in several maps: 5 goes to both the long and the double maps,
    // true only to the booleans, and 1.5 only to the doubles.
    return RemoteConfigData(
        stringValues = response.params.mapValues { it.value.content },
        booleanValues = values.mapNotNull { (key, value) -> value.booleanOrNull?.let { key to it } }.toMap(),
        longValues = values.mapNotNull { (key, value) -> value.longOrNull?.let { key to it } }.toMap(),
        doubleValues = values.mapNotNull { (key, value) -> value.doubleOrNull?.let { key to it } }.toMap(),
        timestamp = response.timestamp,
    )
}
