package com.dalsaLix.storage.data.network.model.request.sync.drawer

import kotlinx.serialization.Serializable

/** items: each side menu item's name and whether it is shown. */
@Serializable
class DrawerStateRequest(
    val isHeaderTitleVisible: Boolean? = null,
    val headerTitleType: String? = null,
    val isHeaderSubtitleVisible: Boolean? = null,
    val headerSubtitleType: String? = null,
    val isHeaderUserAvatarVisible: Boolean? = null,
    val isHeaderArchiveButtonVisible: Boolean? = null,
    val holidayType: String? = null,
    val items: Map<String, Boolean>? = null,
)
