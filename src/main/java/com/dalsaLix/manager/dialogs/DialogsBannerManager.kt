/*
 * Picks the one banner to show on the dialogs screen and records how the user responds to it, with
 * both tied to a stored last banner action time. getActiveBanner first checks the main cooldown
 * and then a separate daily check-in reminder cooldown. When the main cooldown has passed, it zips
 * five async sources, adds invite and link verification candidates synchronously, and keeps the
 * candidate with the lowest priority value. The click and dismiss handlers pass the event to the
 * owning helper or scheduler and log analytics. Except for the AppReview dismissal, they then
 * reset the timestamp, which restarts both cooldowns.
 */
package com.dalsaLix.manager.dialogs

import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.model.dialogs.DialogsBanner
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.helper.AppLinkVerificationHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import com.dalsaLix.utils.helper.rating.AppRatingHelper
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Optional
import java.util.concurrent.TimeUnit

/**
 * Apart from the logger, it holds no fields of its own that change. Cooldown and shown-state are
 * kept in the injected preference helpers and in static helpers.
 */
class DialogsBannerManager(
    private val adsDialogBannerManager: AdsDialogBannerManager,
    private val preferenceHelper: PreferenceHelper,
    private val premiumPreferenceHelper: ForkPremiumPreferenceHelper,
    private val remoteConfigInteractor: RemoteConfigInteractor,
    private val schedulersProvider: SchedulersProvider
) {
    private val taggedTimber = TaggedTimber("Dialogs Banner Manager")

    // Debug log line prefixed with the current account, only when logs are enabled
    private inline fun logDebug(message: () -> String) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} [$staticCurrentAccount] ${message()}")
        }
    }

    /**
     * Unlike logDebug, this omits the account prefix. Because the function is inline, the message
     * lambda runs only when logs are enabled.
     */
    private inline fun logError(error: Throwable, message: () -> String) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} ${message()}")
        }
    }

    /**
     * allowInvite reaches PromoBannerScheduler.pickInvite as scheduled and only matters on the
     * full-selection path. The reminder path ignores it.
     */
    fun getActiveBanner(allowInvite: Boolean): Single<Optional<DialogsBanner>> {
        return if (isBannerCooldownPassed()) {
            logDebug { "Banner cooldown passed" }
            // Cooldown passed - use unified selection
            val premiumStatusObservable = getPremiumStatus()
            val remoteBannerObservable = getRemoteBanner()
            val adsBannerObservable = adsDialogBannerManager.getBanner()
            val dailyCheckInObservable = getDailyCheckInBanner()

            val premiumGiftObservable = getPremiumGiftBanner()

            // zip emits once all five sources have emitted. The private sources turn errors and
            // their 10-second timeouts into an empty value or false, so they fall back instead of
            // failing the zip.
            Single.zip(
                premiumStatusObservable,
                remoteBannerObservable,
                adsBannerObservable,
                dailyCheckInObservable,
                premiumGiftObservable
            ) { isForkPremium, optionalRemoteBanner, adsBanner, optionalDailyCheckIn, optionalPremiumGiftBanner ->
                logDebug { "Banner conditions: isForkPremium=$isForkPremium" }

                // Insertion order decides nothing unless priorities tie. For example, candidates
                // with priority 3 and 1 yield the one with 1, while equal priorities keep the
                // earlier added one.
                val candidates = buildList {
                    optionalRemoteBanner.orElse(null)?.let { add(it) }
                    optionalDailyCheckIn.orElse(null)?.let { add(it) }
                    optionalPremiumGiftBanner.orElse(null)?.let { add(it) }
                    // These two run inside the zip function, so they are evaluated only after
                    // every async source has emitted.
                    PromoBannerScheduler.pickInvite(scheduled = allowInvite)?.let { add(it) }
                    getLinksVerificationBannerSync()?.let { add(it) }

                    // Premium status falls back to false on error or timeout, so a failed check
                    // still lets the ads banner compete.
                    if (!isForkPremium) {
                        adsBanner.orElse(null)?.let { add(it) }
                    }
                }

                logDebug { "Available banners: $candidates" }
                // An empty candidate list gives null from minByOrNull, which becomes
                // Optional.empty.
                return@zip candidates.minByOrNull { it.priority }.also { logDebug { "Active banner: $it" } }
                    .let { Optional.ofNullable(it) }
            }
                .subscribeOn(schedulersProvider.io())
        } else if (isReminderCooldownPassed()) {
            // This path is reached only while the main cooldown is still running. Only the daily
            // check-in source is consulted, in reminder-only mode.
            logDebug { "Reminder cooldown passed" }
            // Reminder only - DailyCheckIn reminders (watched ads, waiting)
            getDailyCheckInBanner(reminderOnly = true)
                .map { dailyCheckIn ->
                    val result = Optional.ofNullable(dailyCheckIn.orElse(null))
                    logDebug { "Reminder banner: ${result.orElse(null)}" }
                    result
                }
                .subscribeOn(schedulersProvider.io())
        } else {
            logDebug { "Both cooldowns not passed" }
            // With both cooldowns running, the empty result is returned immediately and no source
            // is queried.
            Single.just(Optional.empty())
        }
    }

    fun markBannerClicked(banner: DialogsBanner) {
        logDebug { "Banner clicked: $banner" }
        when (banner) {
            is DialogsBanner.Ads -> {
                // The Completable is subscribed without callbacks, so this method returns before
                // it finishes.
                adsDialogBannerManager.markClicked(banner)
                    .subscribe()
            }

            is DialogsBanner.PremiumGift -> {
                // Storing the id makes getPremiumGiftBanner hide this gift until remote config
                // returns a different id.
                premiumPreferenceHelper.setLastShownMainGiftPremiumAdId(banner.adId)
            }

            is DialogsBanner.AppShare -> {
                AnalyticsManager.trackEvent(AnalyticsEvent.AppShareBannerClicked)
                PromoBannerScheduler.onAnswered(banner)
            }

            is DialogsBanner.StableConnectionShare -> {
                PromoBannerScheduler.onAnswered(banner)
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.StableConnectionInviteInvite(banner.stepNumber)
                )
            }

            is DialogsBanner.DailyCheckIn -> {
                val status = DailyCheckInHelper.currentStatus?.dailyCheckInStatus
                // The reminder is marked only when at least one ad was watched today. A null
                // status leaves everything unchanged.
                if (status != null && status.adsTodayWatched > 0) {
                    DailyCheckInHelper.markReminderBannerShown(status)
                }
            }

            else -> {}
        }
        // Any click, including one on a type with no branch, restarts both the main and reminder
        // cooldowns.
        updateLastBannerActionTime()
    }

    /**
     * later only changes the analytics label for StableConnectionShare, where true sends "later"
     * and false sends "close".
     */
    fun markBannerDismissed(banner: DialogsBanner, later: Boolean) {
        logDebug { "Banner dismissed: $banner, later:$later" }
        when (banner) {
            is DialogsBanner.Ads -> {
                adsDialogBannerManager.markDismissed(banner)
                    .subscribe()
            }

            is DialogsBanner.AppReview -> {
                AppRatingHelper.onBannerClosed()
                // Returning here skips updateLastBannerActionTime, so closing the review banner
                // does not restart any cooldown.
                return
            }

            is DialogsBanner.PremiumGift -> {
                premiumPreferenceHelper.setLastShownMainGiftPremiumAdId(banner.adId)
            }

            is DialogsBanner.AppShare -> {
                // The style returned by the scheduler is passed into the close event.
                val style = PromoBannerScheduler.onAnswered(banner)
                AnalyticsManager.trackEvent(AnalyticsEvent.AppShareBannerClosed(style))
            }

            is DialogsBanner.DailyCheckIn -> {
                val status = DailyCheckInHelper.currentStatus?.dailyCheckInStatus
                if (status != null && status.adsTodayWatched > 0) {
                    DailyCheckInHelper.markReminderBannerShown(status)
                }
            }

            is DialogsBanner.StableConnectionShare -> {
                PromoBannerScheduler.onAnswered(banner)
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.StableConnectionInviteLater(banner.stepNumber, if (later) "later" else "close")
                )
            }

            else -> {}
        }
        updateLastBannerActionTime()
    }

    fun onBannerSeen(banner: DialogsBanner) {
        // Analytics fire only when onSeen returns true. Other banner types are still passed to
        // onSeen but track nothing.
        if (PromoBannerScheduler.onSeen(banner)) {
            when (banner) {
                is DialogsBanner.AppShare -> {
                    AnalyticsManager.trackEvent(AnalyticsEvent.AppShareBannerShown)
                }

                is DialogsBanner.StableConnectionShare -> {
                    AnalyticsManager.trackEvent(AnalyticsEvent.StableConnectionInviteShown(banner.stepNumber))
                }

                else -> {
                    // nothing
                }
            }
        }
    }

    fun onBannerShared(banner: DialogsBanner) {
        // onShared is called for every type before the type-specific analytics. The cooldown
        // timestamp is left as it is.
        PromoBannerScheduler.onShared(banner)
        when (banner) {
            is DialogsBanner.StableConnectionShare -> {
                AnalyticsManager.trackEvent(AnalyticsEvent.StableConnectionInviteShared(banner.stepNumber))
            }

            else -> {
                // nothing
            }
        }
    }

    /**
     * Banners other than Ads yield -1 and touch no state.
     */
    fun onBannerShown(banner: DialogsBanner): Single<Long> {
        return when (banner) {
            is DialogsBanner.Ads -> adsDialogBannerManager.onBannerShown(banner)
            else -> Single.just(-1L)
        }
    }

    fun markBannerExpired(banner: DialogsBanner.Ads): Completable {
        return adsDialogBannerManager.markExpired(banner)
    }

    /**
     * This skips both cooldowns and the premium check, returning the ads source directly.
     */
    fun getAdsBannerForImmediateDisplay() = adsDialogBannerManager.getBanner()

    private fun updateLastBannerActionTime() {
        preferenceHelper.lastDialogsBannerActionTime = now()
    }

    private fun isBannerCooldownPassed(): Boolean {
        val lastDialogsBannerActionTime = preferenceHelper.lastDialogsBannerActionTime
        // Zero means no action was ever stored, so the banner is allowed at once.
        if (lastDialogsBannerActionTime == 0L) {
            logDebug { "Cooldown check: no previous action, cooldown passed" }
            return true
        }

        val delayMillis = TimeUnit.MINUTES.toMillis(
            EnvironmentManager.getCurrentEnvironmentInfo().bannerDelayMinutes
        )
        // With a 30-minute delay and the last action 20 minutes ago, 1,200,000 is less than
        // 1,800,000, so the check fails. If the clock moved backwards, the difference is negative
        // and the check also fails.
        val timeSinceAction = now() - lastDialogsBannerActionTime
        val passed = timeSinceAction >= delayMillis

        logDebug {
            "Cooldown check: lastActionTime=$lastDialogsBannerActionTime, " +
                "delayMillis=$delayMillis, timeSinceAction=$timeSinceAction, passed=$passed"
        }

        return timeSinceAction >= delayMillis
    }

    private fun getRemoteBanner(): Single<Optional<DialogsBanner>> {
        // This always yields empty, so the remote slot never adds a candidate.
        return Single.just(Optional.empty())
    }

    private fun getDailyCheckInBanner(
        reminderOnly: Boolean = false
    ): Single<Optional<DialogsBanner>> {
        // firstOrError takes only the first value. A stream that completes without a value becomes
        // an error, which then maps to empty like a timeout does.
        return DailyCheckInHelper.observeCanShowDailyCheckInBanner(reminderOnly)
            .firstOrError()
            .map<Optional<DialogsBanner>> { canShow ->
                logDebug { "DailyCheckIn canShow:$canShow reminderOnly:$reminderOnly" }
                if (canShow) Optional.of(DialogsBanner.DailyCheckIn) else Optional.empty()
            }
            .timeout(10, TimeUnit.SECONDS)
            .doOnError { e -> logError(e) { "DailyCheckIn check banner error reminderOnly:$reminderOnly" } }
            .onErrorReturnItem(Optional.empty())
    }

    private fun getPremiumGiftBanner(): Single<Optional<DialogsBanner>> {
        return remoteConfigInteractor.getString("main_gift_premium_alert_id")
            .map<Optional<DialogsBanner>> { remoteConfig ->
                if (remoteConfig is Result.Success) {
                    val remoteAdId = remoteConfig.data.orEmpty()
                    val lastShownAdId = premiumPreferenceHelper.lastShownMainGiftPremiumAdId
                    // Null data becomes empty and hides the banner. For example, remote "b" with
                    // stored "a" shows the banner, and a later click or dismiss stores "b" and
                    // hides it.
                    val shouldShow = remoteAdId.isNotEmpty() && lastShownAdId != remoteAdId

                    logDebug {
                        "PremiumGift check: remoteAdId=$remoteAdId, " +
                            "lastShownId=$lastShownAdId, " +
                            "willShow=$shouldShow"
                    }

                    if (shouldShow) {
                        Optional.of(DialogsBanner.PremiumGift(remoteAdId))
                    } else {
                        Optional.empty()
                    }
                } else {
                    // A non-success Result hides the banner without raising an error.
                    logDebug { "PremiumGift check: remote config fetch failed" }
                    Optional.empty()
                }
            }
            .timeout(10, TimeUnit.SECONDS)
            .doOnError { error ->
                logError(error) { "get premium gift banner error" }
            }
            .onErrorReturnItem(Optional.empty())
    }

    private fun getPremiumStatus(): Single<Boolean> {
        // Only the first emitted status is used. A failure or timeout counts as not premium.
        return ForkPremiumHelper.getRemotePremiumStatusObservable()
            .firstOrError()
            .timeout(10, TimeUnit.SECONDS)
            .doOnError { logError(it) { "check premium status error" } }
            .onErrorReturnItem(false)
    }

    private fun getLinksVerificationBannerSync(): DialogsBanner.LinksVerification? {
        // This is called synchronously on every full selection, so its answer is never cached
        // here.
        return if (AppLinkVerificationHelper.shouldAskVerification()) {
            DialogsBanner.LinksVerification
        } else {
            null
        }
    }

    /**
     * Both timestamps are checked against the same reminder delay, and either one alone can block.
     * For example, with a 60-minute delay, a last action 90 minutes ago and a last ad watch 30
     * minutes ago, the result is false.
     */
    private fun isReminderCooldownPassed(): Boolean {
        val delayMillis = TimeUnit.MINUTES.toMillis(DailyCheckInHelper.reminderDelayMinutes.toLong())
        val now = now()

        // Check cooldown based on lastDialogsBannerActionTime (any banner action postpones DailyCheckIn)
        val lastActionTime = preferenceHelper.lastDialogsBannerActionTime
        // A zero timestamp means the event never happened and is skipped, not treated as very old.
        if (lastActionTime != 0L && now - lastActionTime < delayMillis) {
            return false
        }

        // Check cooldown based on lastAdWatchTime (DailyCheckIn-specific)
        val lastAdWatchTime = DailyCheckInHelper.lastAdWatchTime
        if (lastAdWatchTime != 0L && now - lastAdWatchTime < delayMillis) {
            return false
        }

        return true
    }
}
