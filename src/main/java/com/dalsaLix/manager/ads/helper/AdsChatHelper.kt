package com.dalsaLix.manager.ads.helper

import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement

/**
 * The ads held by open chats (channel, channel-open, interpost and bot placements), by dialog id.
 */
internal object AdsChatHelper {

    private val holders = HashMap<Long, MutableMap<AdPlacement, AdHolder>>()

    /** The chat [dialogId] shows [adHolder] in its [placement]. */
    @JvmStatic
    fun putAdHolder(dialogId: Long, placement: AdPlacement, adHolder: AdHolder) {
        holders.getOrPut(dialogId) { HashMap() }[placement] = adHolder
    }

    /** The chat [dialogId] closed: it holds no ads any more. */
    @JvmStatic
    fun removeAdHolders(dialogId: Long) {
        holders.remove(dialogId)
    }

    /** Whether the chat [dialogId] holds [adHolder]; a null id asks every chat. */
    fun hasAdHolder(dialogId: Long?, adHolder: AdHolder): Boolean {
        val chats = if (dialogId == null) holders.values else listOfNotNull(holders[dialogId])
        return chats.any { byPlacement -> byPlacement.values.any { it.isSameAd(adHolder) } }
    }

    /** The chat whose channel-open placement holds [adHolder], or null. */
    fun findChannelOpenDialogId(adHolder: AdHolder): Long? =
        holders.entries.firstOrNull { it.value[AdPlacement.CHANNEL_OPEN]?.isSameAd(adHolder) == true }?.key

    fun cleanupAllAds() {
        holders.clear()
    }
}
