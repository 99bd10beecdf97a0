package com.dalsaLix.storage.data.network.model.response.ime_user

import kotlinx.serialization.Serializable

/** Whether the user also uses this app. */
@Serializable
data class CheckImeUserResponse(
    val usesIme: Boolean,
)
