/*
 * Turns Telegram sponsored-content events from feed messages, video sponsored messages and search
 * sponsored peers into an analytics event and, when enabled, an ad-profile payload. Each public
 * track method records analytics first and then calls a submit helper. That helper drops events
 * without an ad id, checks the config flag and profile switch, de-duplicates by type and ad id,
 * resolves the host from locally cached chats or users, and submits a TelegramAdPayload. The seen
 * cache and the disabled-log flag are one instance shared by every account and calling thread.
 * Errors inside the helpers are caught and logged, not passed to callers.
 */
package com.dalsaLix.manager.ads.signal

import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.profile.AdProfileSignals
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.telegram.messenger.ChatObject
import org.telegram.messenger.DialogObject
import org.telegram.messenger.FileLog
import org.telegram.messenger.MessageObject
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserObject
import org.telegram.tgnet.TLRPC

/**
 * Reports Telegram ad views and clicks to analytics and forwards them to [AdProfileSignals].
 *
 * Forwarding is gated by the ads config flag and by whether ad profiling is enabled.
 * Each ad (by its id) is forwarded at most once per event type while it stays in the
 * bounded [TelegramAdSeenCache].
 */
object TelegramAdSignals {

    private val taggedTimber = TaggedTimber("Ads PROFILE")

    /**
     * Keys are `type:adId`, so a view and a click of the same ad are tracked separately; with the
     * default capacity of 256, an ad evicted by newer keys can be submitted again.
     */
    private val seen = TelegramAdSeenCache()

    /**
     * Holds its own cache with "video_view" keys, separate from the seen cache above. A repeated
     * video view is therefore skipped twice: once for analytics by the reporter, and once for the
     * signal by isFirstTime.
     */
    private val videoAds = TelegramVideoAdReporter()

    // Set once the "not collecting" notice has been logged for the current stretch
    // of disabled events; cleared when collection resumes. Keeps a disabled
    // session to a couple of lines instead of one per ad event.
    @Volatile
    private var wasDisabledLogged = false

    /**
     * Inline, so the message lambda runs, and its string is built, only when logs are enabled.
     */
    private inline fun logD(message: () -> String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} ${message()}")
        }
    }

    private inline fun logE(error: Throwable, message: () -> String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} ${message()}")
        }
    }

    /**
     * For events disabled, disabled, enabled, disabled, this logs "not collecting", then
     * "collecting again", then "not collecting".
     */
    private fun logDisabled() {
        if (!wasDisabledLogged) {
            wasDisabledLogged = true
            // Both gate values are logged so the one that blocked collection can be identified.
            logD { "not collecting | tg signal flag: ${AdsConfigManager.adsConfig.isAdProfileTgSignalEnabled}, profile enabled: ${AdProfileSignals.isEnabled()}" }
        }
    }

    private fun logEnabled() {
        if (wasDisabledLogged) {
            wasDisabledLogged = false
            logD { "collecting again" }
        }
    }

    @JvmStatic
    fun trackView(message: MessageObject?, dialogId: Long, accountId: Int) {
        // Computed once and shared by the analytics event and the payload.
        val placement = placementOf(dialogId, accountId)
        // Analytics is recorded before any gate, even when signals are disabled or the message has
        // no sponsored id.
        AnalyticsManager.trackEvent(AnalyticsEvent.TelegramAdView(placement))
        submitMessageSignal("tg_ad_view", placement, message, dialogId, accountId)
    }

    @JvmStatic
    fun trackClick(message: MessageObject?, dialogId: Long, accountId: Int) {
        val placement = placementOf(dialogId, accountId)
        AnalyticsManager.trackEvent(AnalyticsEvent.TelegramAdClick(placement))
        submitMessageSignal("tg_ad_click", placement, message, dialogId, accountId)
    }

    @JvmStatic
    fun trackVideoView(message: TLRPC.TL_sponsoredMessage?, dialogId: Long, accountId: Int) {
        runCatching {
            // A null or empty random_id gives a null adId. The reporter then treats every view as
            // a first view, and submitVideoSignal returns without submitting.
            val adId = message?.random_id?.toHex()
            val firstView = videoAds.onView(
                adId,
                { AnalyticsManager.trackEvent(AnalyticsEvent.TelegramAdView("video")) },
                { submitVideoSignal("tg_ad_view", message, adId, dialogId, accountId) },
            )
            // False only means analytics was skipped; the signal callback has already run and
            // applied its own de-duplication.
            if (!firstView) {
                logD { "tg_ad_view | placement: video, already reported | adId: $adId" }
            }
        }.onFailure { onVideoSignalFailed(it) }
    }

    @JvmStatic
    fun trackVideoClick(message: TLRPC.TL_sponsoredMessage?, dialogId: Long, accountId: Int) {
        runCatching {
            // Every click reaches analytics; only the signal is de-duplicated, under the
            // "tg_ad_click" key.
            videoAds.onClick(
                { AnalyticsManager.trackEvent(AnalyticsEvent.TelegramAdClick("video")) },
                { submitVideoSignal("tg_ad_click", message, message?.random_id?.toHex(), dialogId, accountId) },
            )
        }.onFailure { onVideoSignalFailed(it) }
    }

    @JvmStatic
    fun trackSearchView(peer: TLRPC.TL_sponsoredPeer?, accountId: Int) {
        AnalyticsManager.trackEvent(AnalyticsEvent.TelegramAdView("search"))
        submitPeerSignal("tg_ad_view", peer, accountId)
    }

    @JvmStatic
    fun trackSearchClick(peer: TLRPC.TL_sponsoredPeer?, accountId: Int) {
        AnalyticsManager.trackEvent(AnalyticsEvent.TelegramAdClick("search"))
        submitPeerSignal("tg_ad_click", peer, accountId)
    }

    private fun submitMessageSignal(type: String, placement: String, message: MessageObject?, dialogId: Long, accountId: Int) {
        runCatching {
            // The runCatching lambda is inline, so these returns leave submitMessageSignal itself.
            val message = message ?: return
            val adId = message.sponsoredId?.toHex() ?: return
            // logDisabled returns Unit, so this logs and then leaves the function.
            if (!isSignalEnabled()) return logDisabled()
            logEnabled()
            // The check runs after the enabled gate, so events seen while disabled take no cache
            // slot and can still be submitted once collection resumes.
            if (!isFirstTime(type, adId)) {
                logD { "$type | duplicate, skipped | adId: $adId" }
                return
            }
            val (hostTgId, hostUsername) = hostOf(dialogId, accountId)
            val clickUrl = message.sponsoredUrl
            val adText = message.messageText?.toString()
            // Only the lengths of the title and text are logged, never their contents.
            logD {
                "$type | placement: $placement, clickUrl: ${clickUrl ?: "-"}, " +
                    "host: ${hostUsername ?: "private/unknown"}, adId: $adId, title: ${message.sponsoredTitle?.length ?: 0} chars, " +
                    "text: ${adText?.length ?: 0} chars"
            }
            AdProfileSignals.submit(
                TelegramAdPayload.build(
                    eventType = type,
                    placement = placement,
                    adId = adId,
                    adTitle = message.sponsoredTitle,
                    adText = adText,
                    clickUrl = clickUrl,
                    hostTgId = hostTgId,
                    hostUsername = hostUsername,
                )
            )
        }.onFailure { logE(it) { "submitMessageSignal() | failed" } }
    }

    /** Search ads: no message, identified by the peer's `random_id`. */
    private fun submitPeerSignal(type: String, peer: TLRPC.TL_sponsoredPeer?, accountId: Int) {
        runCatching {
            val peer = peer ?: return
            val adId = peer.random_id?.toHex() ?: return
            if (!isSignalEnabled()) return logDisabled()
            logEnabled()
            if (!isFirstTime(type, adId)) {
                logD { "$type | duplicate, skipped | adId: $adId" }
                return
            }
            // Negative ids are looked up as chats under their absolute value, and others as users,
            // matching hostOf.
            val dialogId = DialogObject.getPeerDialogId(peer.peer)
            val controller = MessagesController.getInstance(accountId)
            // The host is resolved only from chats and users already cached locally.
            var hostTitle: String? = null
            var hostUsername: String? = null
            if (dialogId < 0) {
                val chat = controller.getChat(-dialogId)
                hostTitle = chat?.title
                hostUsername = chat?.let { ChatObject.getPublicUsername(it) }
            } else {
                val user = controller.getUser(dialogId)
                hostTitle = user?.let { UserObject.getUserName(it) }
                hostUsername = user?.let { UserObject.getPublicUsername(it) }
            }
            val clickUrl = hostUsername?.let { "https://" + linkPrefixOf(controller) + "/" + it }

            logD { "$type | placement: search, clickUrl: ${clickUrl ?: "-"}, adId: $adId" }
            // The resolved peer fills the title and click URL, not the host fields, so hostTgId
            // and hostUsername are null here.
            AdProfileSignals.submit(
                TelegramAdPayload.build(
                    eventType = type,
                    placement = "search",
                    adId = adId,
                    adTitle = hostTitle,
                    adText = null,
                    clickUrl = clickUrl,
                    hostTgId = null,
                    hostUsername = null,
                )
            )
        }.onFailure { logE(it) { "submitPeerSignal() | failed" } }
    }

    /** Video ads: "video" placement, identified by `random_id` (no message object). */
    private fun submitVideoSignal(type: String, message: TLRPC.TL_sponsoredMessage?, adId: String?, dialogId: Long, accountId: Int) {
        // There is no runCatching here; any error goes up to the runCatching in trackVideoView or
        // trackVideoClick and reaches onVideoSignalFailed.
        val message = message ?: return
        val adId = adId ?: return
        if (!isSignalEnabled()) return logDisabled()
        logEnabled()
        if (!isFirstTime(type, adId)) {
            logD { "$type | duplicate, skipped | adId: $adId" }
            return
        }
        val placement = "video"
        // Only negative dialog ids yield a host; user dialogs leave both host fields null.
        val hostDialogId = TelegramVideoAdReporter.hostDialogId(dialogId)
        // For dialogId -100, hostOf looks up chat 100 and returns (100, its public username), or
        // (null, null) if the chat is not cached.
        val (hostTgId, hostUsername) = hostDialogId
            ?.let { hostOf(it, accountId) }
            ?: (null to null)
        logD {
            "$type | placement: $placement, clickUrl: ${message.url ?: "-"}, " +
                "host: ${hostUsername ?: "private/unknown"}, adId: $adId, title: ${message.title?.length ?: 0} chars, " +
                "text: ${message.message?.length ?: 0} chars"
        }
        AdProfileSignals.submit(
            TelegramAdPayload.build(
                eventType = type,
                placement = placement,
                adId = adId,
                adTitle = message.title,
                adText = message.message,
                clickUrl = message.url,
                hostTgId = hostTgId,
                hostUsername = hostUsername,
            )
        )
    }

    /** Placement of a feed ad: "bots" in bot chats, "channels" otherwise. */
    private fun placementOf(dialogId: Long, accountId: Int): String =
        if (dialogId > 0 && MessagesController.getInstance(accountId).getUser(dialogId)?.bot == true) "bots" else "channels"

    /**
     * Goes to FileLog whether or not StorageGateway logging is enabled, unlike logE.
     */
    private fun onVideoSignalFailed(error: Throwable) {
        FileLog.e(error)
    }

    /** Resolves a group/channel/user dialog to `(tgId, publicUsername)`; null fields if unknown or private. */
    private fun hostOf(dialogId: Long, accountId: Int): Pair<Long?, String?> {
        // A chat or user missing from the local cache gives (null, null). For chats, the returned
        // tgId is the positive chat id.
        val controller = MessagesController.getInstance(accountId)
        return if (dialogId < 0) {
            val chat = controller.getChat(-dialogId) ?: return null to null
            (-dialogId) to ChatObject.getPublicUsername(chat)
        } else {
            val user = controller.getUser(dialogId) ?: return null to null
            dialogId to UserObject.getPublicUsername(user)
        }
    }

    /** The account's link host, falling back to "t.me" when none is set. */
    private fun linkPrefixOf(controller: MessagesController): String {
        // A null or blank prefix both fall back to "t.me".
        val linkPrefix = controller.linkPrefix ?: ""
        return if (linkPrefix.isBlank()) "t.me" else linkPrefix
    }

    /**
     * Read on every event, so a change to either value applies to the next event.
     */
    private fun isSignalEnabled(): Boolean =
        AdsConfigManager.adsConfig.isAdProfileTgSignalEnabled && AdProfileSignals.isEnabled()

    /**
     * Returns true once per key and records it; repeats return false until the key is evicted.
     */
    private fun isFirstTime(type: String, adId: String): Boolean = seen.markSeen(type, adId)

    /**
     * An empty array gives null, so the event is dropped. Bytes 0x0A, 0xFF give "0aff"; masking
     * with 0xFF makes -1 print as "ff", not "ffffffff".
     */
    private fun ByteArray.toHex(): String? =
        this.takeIf { it.isNotEmpty() }?.joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
}
