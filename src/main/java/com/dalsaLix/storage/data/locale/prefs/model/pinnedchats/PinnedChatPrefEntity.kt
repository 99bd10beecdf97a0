/*
 * Serializable pinned-chat record holding a chat id and username; the four nullable fields default
 * to null, so serialized input may omit them.
 */
package com.dalsaLix.storage.data.locale.prefs.model.pinnedchats

import kotlinx.serialization.Serializable

@Serializable
data class PinnedChatPrefEntity(
    val chatId: Long,
    val username: String,
    val titleOverride: String? = null,
    val descriptionOverride: String? = null,
    val url: String? = null,
    val clickActionType: String? = null
)
