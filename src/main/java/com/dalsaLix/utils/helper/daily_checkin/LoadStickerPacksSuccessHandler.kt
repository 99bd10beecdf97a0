/*
 * Unpacks a successful pair of sticker and emoji sets, logs their document counts when logging is
 * on, and forwards both sets to the callback in the same order. Without a callback the handler
 * only logs.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks.Callback2
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import org.telegram.tgnet.TLRPC

/**
 * Success handler for loadStickerPacks: logs done message and invokes callback
 */
private class LoadStickerPacksSuccessHandler(
    private val onSuccess: Callback2<TLRPC.messages_StickerSet, TLRPC.messages_StickerSet>?
) : Function1<Pair<TLRPC.TL_messages_stickerSet, TLRPC.TL_messages_stickerSet>, Unit> {
    override fun invoke(result: Pair<TLRPC.TL_messages_stickerSet, TLRPC.TL_messages_stickerSet>) {
        val (stickers, emojis) = result
        val logger = DailyCheckInHelper.dailyCheckInLogger
        // A null documents list is logged as a count of 0, and the sets are forwarded unchanged
        // either way.
        if (StorageGateway.isLogsEnabled) {
            logger.timber.d(
                "${logger.tagPrefix} loadStickerPacks success | stickers: ${stickers.documents?.size ?: 0}, " +
                    "emojis: ${emojis.documents?.size ?: 0}"
            )
        }
        onSuccess?.invoke(stickers, emojis)
    }
}
