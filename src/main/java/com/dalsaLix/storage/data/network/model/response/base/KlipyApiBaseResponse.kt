package com.dalsaLix.storage.data.network.model.response.base

import kotlinx.serialization.Serializable

/** The GIF service's envelope: the result is in [payload]. */
@Serializable
data class KlipyApiBaseResponse<T>(
    val result: Boolean = true,
    val payload: T,
)
