package com.dalsaLix.manager.ads.signal

import com.dalsaLix.storage.domain.model.advertisement.AdProfileEvent

/**
 * Builds the ad-profile event of a messenger sponsored-ad signal: the event type, where the ad was
 * seen, the ad's own id (its random_id in hex, which also makes resends the same event), what it
 * said, where it led, and the chat that hosted it when known.
 */
internal object TelegramAdPayload {

    fun build(
        eventType: String,
        placement: String,
        adId: String,
        adTitle: String?,
        adText: String?,
        clickUrl: String?,
        hostTgId: Long?,
        hostUsername: String?,
    ): AdProfileEvent = AdProfileEvent(
        type = eventType,
        value = placement,
        channelId = hostTgId,
        stateId = adId,
        title = adTitle,
        text = adText,
        targetUsername = hostUsername,
        clickUrl = clickUrl,
    )
}
