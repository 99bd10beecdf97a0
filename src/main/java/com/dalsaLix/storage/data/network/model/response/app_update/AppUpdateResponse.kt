package com.dalsaLix.storage.data.network.model.response.app_update

import kotlinx.serialization.Serializable

/** The newest version, and whether the running one must update. */
@Serializable
data class AppUpdateResponse(
    val versionName: String = "",
    val isForceRequired: Boolean = false,
)
