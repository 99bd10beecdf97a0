package com.dalsaLix.manager.ads.profile

import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.storage.domain.model.advertisement.AdProfileEvent
import com.dalsaLix.storage.domain.model.analytics.AdsAnalyticsBuckets
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.telegram.messenger.NotificationCenter

/**
 * Reports Telegram-native purchases (premium, stars) as ad profile signals.
 */
object TelegramPurchaseObserver : NotificationCenter.NotificationCenterDelegate {

    private val taggedTimber = TaggedTimber("Ads PROFILE")

    // Starts true so launching the app as a premium user is never mistaken for a fresh purchase:
    // a purchase is only reported after a non-premium state was seen.
    private var wasPremium = true
    private var isRegistered = false

    // Only the bucket of the amount is reported.
    @JvmStatic
    fun onStarsPurchased(starsCount: Long) {
        // Zero or negative amounts are dropped without a signal or log.
        if (starsCount <= 0L) return

        val bucket = AdsAnalyticsBuckets.starsTopupBucket(starsCount)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} telegram stars purchased | bucket: $bucket")
        }
        AdProfileSignals.submit(AdProfileEvent("tg_stars_purchased", bucket))
    }

    @JvmStatic
    fun register() {
        // Repeat calls do nothing, so the observer is added at most once and the baseline is not
        // taken again.
        if (isRegistered) return
        isRegistered = true

        // Falls back to premium when the user config can't be read
        wasPremium = runCatching { !userConfig().isClientActivated || userConfig().isPremium }.getOrDefault(true)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} register() | baseline premium: $wasPremium")
        }
        notificationCenter().addObserver(
            this,
            NotificationCenter.currentUserPremiumStatusChanged,
        )
    }

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id != NotificationCenter.currentUserPremiumStatusChanged) return

        // If the config can't be read, the previous state is kept, so no transition is seen.
        val isPremiumNow = runCatching { userConfig().isPremium }.getOrDefault(wasPremium)
        val becamePremium = isPremiumNow && !wasPremium
        // The baseline moves on every notification, so repeated premium notifications report only
        // one purchase per non-premium to premium change.
        wasPremium = isPremiumNow

        if (becamePremium) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} telegram premium purchased")
            }
            AdProfileSignals.submit(AdProfileEvent("tg_premium_purchased"))
        } else {
            // Any other status change is only logged
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} premium status changed to $isPremiumNow, not a purchase")
            }
        }
    }

    @JvmStatic
    fun unregister() {
        if (!isRegistered) return
        isRegistered = false
        notificationCenter().removeObserver(this, NotificationCenter.currentUserPremiumStatusChanged)
    }

    // Re-registers so the premium baseline is taken again after a user switch
    @JvmStatic
    fun onUserChanged(userId: Int) {
        if (isRegistered) {
            notificationCenter(userId).removeObserver(this, NotificationCenter.currentUserPremiumStatusChanged)
            // Without clearing the flag, register() below would return early and keep the old
            // baseline.
            isRegistered = false
        }
        register()
    }
}
