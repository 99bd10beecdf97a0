/*
 * Models the synced side menu settings: the header title, subtitle, avatar and archive button, the
 * holiday type, and the visibility of each item.
 */
package com.dalsaLix.storage.data.network.model.response.sync.drawer

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys decode as unset; items maps a string key to a plain
 * Boolean.
 */
@Serializable
class DrawerStateResponse(
    val isHeaderTitleVisible: Boolean? = null,
    val headerTitleType: String? = null,
    val isHeaderSubtitleVisible: Boolean? = null,
    val headerSubtitleType: String? = null,
    val isHeaderUserAvatarVisible: Boolean? = null,
    val isHeaderArchiveButtonVisible: Boolean? = null,
    val holidayType: String? = null,
    val items: Map<String, Boolean>? = null,
)
