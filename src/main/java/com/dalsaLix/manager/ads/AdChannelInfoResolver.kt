/*
 * Finds the channel behind a channel-type ad placement. It picks the open dialog id, turns a
 * negative id into a channel id, and looks up the chat's public username through the messages
 * controller. resolve returns a pair of nulls when the placement is not channel-bound or no
 * channel dialog is open.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

import org.telegram.messenger.ChatObject

object AdChannelInfoResolver {

    private val taggedTimber = TaggedTimber(TAG)

    /**
     * Only these placements can be tied to a channel; every other placement resolves to nulls at
     * once.
     */
    private val CHANNEL_PLACEMENTS = setOf(
        AdPlacement.CHANNEL,
        AdPlacement.CHANNEL_OPEN,
        AdPlacement.INTEPROST,
        AdPlacement.VIDEO_OVERLAY
    )

    fun resolve(
        placement: AdPlacement,
        openedDialogId: Long? = null
    ): Pair<Long?, String?> {
        if (placement !in CHANNEL_PLACEMENTS) return null to null

        val dialogId = resolveDialogId(placement, openedDialogId)
        // Non-negative ids are not channels, and the sentinel means nothing was open; for example,
        // dialogId -12345 passes and gives channelId 12345.
        if (dialogId == ALWAYS_WALLPAPER_DIALOG_ID || dialogId >= 0) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} resolve() | no channel for placement: $placement, dialogId: $dialogId"
                )
            }
            return null to null
        }

        val channelId = -dialogId
        val chat = messagesController().getChat(channelId)
        // A missing chat, or one without a public username, leaves username null.
        val username = chat?.let { ChatObject.getPublicUsername(it) }
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} resolve() | placement: $placement, dialogId: $dialogId, channelId: $channelId, username: ${username ?: "private/unknown"}"
            )
        }
        // Video overlay ads only target public channels
        if (placement == AdPlacement.VIDEO_OVERLAY && username == null) return null to null

        return channelId to username
    }

    internal fun resolveDialogId(placement: AdPlacement, openedDialogId: Long?): Long {
        // An explicit id equal to the sentinel counts as absent, so the open video or chat dialog
        // is used instead.
        val explicit = openedDialogId?.takeIf { it != ALWAYS_WALLPAPER_DIALOG_ID }
        return when (placement) {
            AdPlacement.VIDEO_OVERLAY ->
                explicit ?: AdsPlacementVisibility.getOpenedVideoDialogId()
            else ->
                explicit ?: AdsPlacementVisibility.getOpenedChatDialogId()
        } ?: ALWAYS_WALLPAPER_DIALOG_ID
    }

    private const val TAG = "Ads CHANNEL"

    private const val ALWAYS_WALLPAPER_DIALOG_ID = -1L
}
