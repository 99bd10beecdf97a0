/*
 * Describes a pinned chat, with optional title, description and link overrides.
 */
package com.dalsaLix.storage.domain.model.pinnedchats

import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionType

data class PinnedChat(
    val chatId: Long,
    val username: String,
    val titleOverride: String?,
    val descriptionOverride: String?,
    val url: String?,
    val clickActionType: AdvertisementClickActionType?,
    val isChannel: Boolean
) {
    /**
     * A channel gets its id negated, so chat 42 yields -42, while any other chat keeps 42.
     */
    fun getSignedDialogId() = if (isChannel) -chatId else chatId
}
