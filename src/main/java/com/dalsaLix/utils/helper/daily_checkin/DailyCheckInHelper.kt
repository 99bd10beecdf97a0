/*
 * Runs the daily check-in feature as one app-wide singleton. It turns remote config into persisted
 * settings, loads the server status into a BehaviorSubject, decides when the alert sheet or banner
 * may appear, and drives the rewarded-ad flow through its post-ad status refresh to the follow-up
 * screen or gift. Status reaches statusSubject only through updateStatus, called from getStatus
 * and loadStatusWithRetry; banner observers and the pending-show subscription react to each
 * emission. Open screens register string tags under a lock, and the resulting isRunning flag
 * blocks re-entry from every public entry point. onCreate sets up the subscriptions, and onDestroy
 * and onUserChanged tear them down and replace the disposable container so later calls keep
 * working.
 */
package com.dalsaLix.utils.helper.daily_checkin

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import com.dalsaLix.billing.data.manager.PremiumBillingManager
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.fork.recycler.item.FeatureCellItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.helper.reward.AdsLoadingCallbacks
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper
import com.dalsaLix.manager.ads.helper.reward.HideableAdLoadingDialog
import com.dalsaLix.manager.ads.toAdRewardedType
import com.dalsaLix.model.daily_checkin.DailyCheckInMode
import com.dalsaLix.model.daily_checkin.DailyCheckInVerdict
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.manager.review.AppReviewManager
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.isDayAgo
import com.dalsaLix.storage.data.utils.extentions.isDaysAgo
import com.dalsaLix.storage.data.utils.extentions.isTheSameDay
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.time.TimeController
import com.dalsaLix.storage.domain.interactor.daily_checkin.DailyCheckInInteractor
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.config.RemoteConfigData
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInAdType
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInReward
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatus
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward
import com.dalsaLix.storage.domain.model.daily_checkin.ImagePacksConfig
import com.dalsaLix.storage.domain.model.daily_checkin.SpecialRewardStatus
import com.dalsaLix.storage.domain.model.daily_checkin.SpecialRewardStatusType
import com.dalsaLix.storage.domain.storage.DailyCheckInPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.retryAdvanced
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.daily_checkin.DailyCheckInBottomSheet
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import com.dalsaLix.utils.extentions.common.showForkErrorBulletin
import com.dalsaLix.utils.extentions.common.showForkInfoBulletin
import com.dalsaLix.utils.extentions.common.showForkPremiumBulletin
import com.dalsaLix.utils.extentions.common.showLooperToast
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.AuthHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.NewsAndUserActivityHelper
import com.dalsaLix.utils.helper.PremiumOfferHelper
import com.dalsaLix.utils.helper.StableConnectionFirstHelpHelper
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import io.sentry.SentryLevel
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.BillingController
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.BoostsActivity
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.SettingsActivity
import org.telegram.ui.Stars.StarGiftSheet
import org.telegram.ui.Stories.recorder.ButtonWithCounterView

/**
 * Singleton resolved through Koin with `by inject()`. Several property initializers below read
 * dailyCheckInPreferenceHelper while the object is being initialized, so Koin must already be
 * started before anything first touches this object.
 */
@Suppress("unused")
object DailyCheckInHelper : KoinComponent {
    /**
     * Five minutes (300,000 ms) measured on the elapsedRealtime clock. reportAdCreditIfMissing
     * uses it to drop an ad-submit snapshot once it is older than this, so an unrelated status
     * load much later cannot be compared against an old count.
     */
    private const val MAX_RECENT_LAUNCH_DELAY_MS = 300_000L

    /**
     * Injected lazily: each dependency is looked up in Koin on first use, not when the object is
     * created.
     */
    private val appPreferenceHelper: PreferenceHelper by inject()
    private val dailyCheckInPreferenceHelper: DailyCheckInPreferenceHelper by inject()
    private val remoteConfigInteractor: RemoteConfigInteractor by inject()
    /**
     * Internal rather than private, so the interactor, schedulers and resource manager are
     * reachable from the rest of the module, not only from this object.
     */
    internal val dailyCheckInInteractor: DailyCheckInInteractor by inject()
    internal val schedulersProvider: SchedulersProvider by inject()
    private val telegramApi: TelegramApi by inject()
    private val billingManager: PremiumBillingManager by inject()
    internal val resourceManager: ResourceManager by inject()
    private val reviewManager: AppReviewManager by inject()

    @JvmStatic
    val dailyCheckInLogger = TaggedTimber("DailyCheckIn")

    /**
     * Starts from the persisted value. The private setter writes to preferences before updating
     * the backing field, so the stored flag and the in-memory flag stay equal. Inside this object
     * it is assigned only by processRemoteConfig and onUserChanged.
     */
    @JvmStatic
    var isFeatureEnabled = dailyCheckInPreferenceHelper.isFeatureEnabled
        private set(value) {
            dailyCheckInPreferenceHelper.isFeatureEnabled = value
            field = value
        }

    /**
     * Displayed monthly price. It holds a fixed fallback text until loadMonthlyTariff delivers a
     * formatted store price, and loadMonthlyTariff falls back to the same text when every attempt
     * fails.
     */
    @JvmStatic
    var monthlyTariff = "~€4.49"
        internal set

    /**
     * Decides between ALERT mode (the bottom sheet in tryToShowDailyCheckInBottomSheet) and BANNER
     * mode (checkBannerConditions). The setter stores `rawName`, so the next launch rebuilds the
     * same mode through mapToDomain.
     */
    @JvmStatic
    var mode: DailyCheckInMode = DailyCheckInMode.mapToDomain(dailyCheckInPreferenceHelper.dailyCheckInMode)
        private set(value) {
            dailyCheckInPreferenceHelper.dailyCheckInMode = value.rawName
            field = value
        }

    /**
     * Value in minutes. checkBannerConditions converts it to milliseconds to keep a reminder
     * banner away for that long after the last ad. For example, 30 becomes 1,800,000 ms.
     */
    @JvmStatic
    var reminderDelayMinutes = dailyCheckInPreferenceHelper.dailyCheckInReminderDelay
        private set(value) {
            dailyCheckInPreferenceHelper.dailyCheckInReminderDelay = value
            field = value
        }

    /**
     * Remote switch read by shouldUseDirectAdFlow. When true and no ad has been watched today, the
     * banner starts an ad directly instead of opening the check-in screen.
     */
    private var isDirectAdViewEnabled = dailyCheckInPreferenceHelper.dailyCheckInDirectAdView
        set(value) {
            dailyCheckInPreferenceHelper.dailyCheckInDirectAdView = value
            field = value
        }

    /**
     * True while at least one UI tag is registered. It is written only under runningUiLock, by
     * recomputeIsRunningLocked and resetRunningUiState. showDailyCheckInFlow, openFromDeepLink and
     * openAdFromDeepLink return early while it is set.
     */
    @JvmStatic
    var isRunning = false
        private set(value) {
            field = value

            dailyCheckInLogger.d { "set isRunning $value" }
        }

    /**
     * Guards runningUiTags and every write of isRunning, so several threads opening and closing
     * screens still leave the flag consistent with the set.
     */
    private val runningUiLock = Any()

    /**
     * A set, so tags do not stack. If the same tag is opened twice and then closed once, the set
     * becomes empty and isRunning turns false. Insertion order is kept, which only affects log
     * output.
     */
    private val runningUiTags = linkedSetOf<String>()

    /**
     * Replaced rather than cleared after dispose(): a disposed CompositeDisposable immediately
     * disposes anything added to it later. onDestroy and onUserChanged therefore assign a fresh
     * instance.
     */
    internal var subscriptions = CompositeDisposable()

    /**
     * Starts out already disposed, so loadStatus can call dispose() without a null check before
     * the first load has ever run.
     */
    internal var statusLoadDisposable: Disposable = Disposables.disposed()

    /**
     * Turns tryToShowDailyCheckInBottomSheet into a one-shot. It is set as soon as
     * showDailyCheckInFlow passes its isRunning check, and it is cleared only by onDestroy,
     * resetAutoLaunch and onUserChanged.
     */
    private var isShowDailyCheckInFlowCalled = false

    /**
     * Set when the sheet could be shown but no status has arrived yet. The statusSubject
     * subscription made in onCreate or onUserChanged then calls tryToShowDailyCheckInBottomSheet
     * again on the next distinct status.
     */
    internal var pendingShowDailyCheckInFlow = false

    /**
     * Activity-level spinner used in ACTIVITY_DIALOG mode. The user can hide it while the ad keeps
     * loading, and `isHiddenByUser` tells later callbacks not to bring it back.
     */
    private val deepLinkAdSpinner = HideableAdLoadingDialog()
    /**
     * True from onDirectAdTrackedAndResumed until finishPostAdRefresh. While it is set, the ad
     * helper's onFinished callback leaves the loading state alone, so the forced status reload can
     * finish before the spinner goes away.
     */
    private var isRefreshingStatusAfterAd = false
    /**
     * Holds the last status and replays it to new subscribers. It is a var because onUserChanged
     * swaps in an empty subject so the previous account's status is not replayed. Streams already
     * built from the old subject keep observing that old subject.
     */
    private var statusSubject = BehaviorSubject.create<DailyCheckInStatusWithReward>()

    @Volatile
    private var awaitingCreditSnapshot: DailyCheckInStatus? = null

    /**
     * Time of that snapshot in elapsedRealtime milliseconds. This clock is monotonic, so changing
     * the wall clock cannot make the snapshot look fresh or stale.
     */
    @Volatile
    private var awaitingCreditSince = 0L

    /**
     * Applies each remote key on its own. A null value means the key is absent and leaves the
     * persisted setting untouched. The enabled flag is handled first and may start a status load;
     * the reset ID, mode, reminder delay and direct-ad switch follow in that order.
     */
    internal fun processRemoteConfig(data: RemoteConfigData) {
        val resetId = data.getString("android_daily_checkin_reset_id")
        val modeRaw = data.getString("android_daily_checkin_mode")
        val enabled = data.getBoolean("android_daily_checkin_enabled")
        val reminderDelay = data.getInteger("android_daily_checkin_reminder_delay")
        val directAdView = data.getBoolean("android_daily_checkin_direct_ad_view")
        if (enabled != null) {
            dailyCheckInLogger.d {
                "remote config obtained | enabled: $enabled configDirectAdView:$directAdView"
            }

            // Assigns only on a real change, so an unchanged flag causes no extra preference write
            // through the setter.
            if (isFeatureEnabled != enabled) {
                dailyCheckInLogger.d { "enabled status changed" }

                isFeatureEnabled = enabled
            }

            // Runs on every config delivery that contains enabled=true, even when the flag did not
            // change, so each delivery also refreshes the status.
            if (isFeatureEnabled) {
                loadStatus()
            }
        }
        // Reset-ID handling. The local ID is set to the remote one in all four branches; only one
        // branch also clears the dismissal counter. That branch needs a non-empty local ID that
        // differs from the remote ID, at least 3 checkbox dismissals, and a skip date for which
        // isDaysAgo(5L, …) holds. Example: local "a", remote "b", count 4, skip date passing that
        // check, so the count and skip date become 0 and local becomes "b".
        if (resetId != null) {
            dailyCheckInLogger.d {
                val dailyCheckInPreferenceHelperValue = dailyCheckInPreferenceHelper
                "remote config reset id obtained | remote resetId: $resetId " +
                    "localDailyCheckInResetId:${dailyCheckInPreferenceHelperValue.localDailyCheckInResetId} " +
                    "checkboxDismissalsCount:${dailyCheckInPreferenceHelperValue.checkboxDismissalsCount} " +
                    "dailyCheckInLastShowTime:${dailyCheckInPreferenceHelperValue.dailyCheckInLastShowTime}"
            }
            val remoteId = resetId
            // The remote ID is stored before the comparison, whatever branch follows.
            dailyCheckInPreferenceHelper.setRemoteDailyCheckInResetId(remoteId)
            val localId = dailyCheckInPreferenceHelper.localDailyCheckInResetId
            // An empty local ID means no reset ID was stored before, so the remote one is adopted
            // without touching any counters.
            if (localId.isEmpty() || remoteId == localId) {
                dailyCheckInPreferenceHelper.localDailyCheckInResetId = remoteId
                dailyCheckInLogger.d { "Local reset ID updated (normal flow) | resetId: $remoteId" }
            } else {
                val checkboxDismissalsCount = dailyCheckInPreferenceHelper.checkboxDismissalsCount
                // Below 3 dismissals there is no long suppression to undo, so the new ID is
                // adopted and the counter is kept.
                if (checkboxDismissalsCount < 3) {
                    dailyCheckInPreferenceHelper.localDailyCheckInResetId = remoteId
                    dailyCheckInLogger.d {
                        "Local reset ID updated (low dismissal count) | resetId: $remoteId, checkboxCount: $checkboxDismissalsCount"
                    }
                } else {
                    val dateWhenDailyCheckInWasSkipped = dailyCheckInPreferenceHelper.dateWhenDailyCheckInWasSkipped
                    // A skip date of 0 means no skip is recorded; resetAutoLaunch and
                    // resetDismissalCounter both write 0. Such a date never causes a reset.
                    val shouldReset = dateWhenDailyCheckInWasSkipped > 0 &&
                        isDaysAgo(5L, dateWhenDailyCheckInWasSkipped)

                    // Resets first, then records the ID, so a repeated delivery of the same remote
                    // ID finds local equal to remote and takes the plain branch.
                    if (shouldReset) {
                        dailyCheckInLogger.d {
                            "Resetting daily check-in due to remote reset ID change | remote: $remoteId, local: $localId, checkboxCount: $checkboxDismissalsCount, skipDate: $dateWhenDailyCheckInWasSkipped"
                        }
                        resetDismissalCounter()
                        dailyCheckInPreferenceHelper.localDailyCheckInResetId = remoteId
                    } else {
                        // The ID is adopted even though nothing was reset. A given reset-ID change
                        // can therefore trigger a reset only on the first delivery in which it
                        // differs from the local one.
                        dailyCheckInPreferenceHelper.localDailyCheckInResetId = remoteId
                        dailyCheckInLogger.d {
                            "Local reset ID updated (conditions not met) | resetId: $remoteId, skipDate: $dateWhenDailyCheckInWasSkipped, checkboxCount: $checkboxDismissalsCount"
                        }
                    }
                }
            }
        }
        // Assigned through the mode setter, so the mapped value is also persisted.
        if (modeRaw != null) {
            dailyCheckInLogger.d { "remote config mode obtained | mode: $modeRaw" }
            mode = DailyCheckInMode.mapToDomain(modeRaw)
        }
        if (reminderDelay != null) {
            dailyCheckInLogger.d { "remote config reminder delay obtained | delay: $reminderDelay" }
            reminderDelayMinutes = reminderDelay
        }
        // Persisted through the setter. It takes effect on the next shouldUseDirectAdFlow call and
        // does not affect a flow that is already running.
        if (directAdView != null) {
            dailyCheckInLogger.d { "remote config direct ad view obtained | isEnabled: $directAdView" }
            isDirectAdViewEnabled = directAdView
        }
    }

    /**
     * Registers a screen that belongs to the check-in flow. Several screens can overlap, and
     * isRunning stays true until every registered tag has been closed again.
     */
    @JvmStatic
    fun markUiOpened(tag: String) {
        synchronized(runningUiLock) {
            // Blank tags are ignored, so they can neither raise nor clear isRunning.
            if (tag.isBlank()) {
                dailyCheckInLogger.d { "markUiOpened ignored blank tag" }
                return
            }
            runningUiTags.add(tag)
            recomputeIsRunningLocked("opened", tag)
        }
    }

    /**
     * Removes the tag and recomputes isRunning. Removing a tag that is not registered changes
     * nothing apart from a recompute and a log line.
     */
    @JvmStatic
    fun markUiClosed(tag: String) {
        synchronized(runningUiLock) {
            if (tag.isBlank()) {
                dailyCheckInLogger.d { "markUiClosed ignored blank tag" }
                return
            }
            runningUiTags.remove(tag)
            recomputeIsRunningLocked("closed", tag)
        }
    }

    /**
     * The "Locked" suffix means the caller must already hold runningUiLock. Both callers call it
     * inside their synchronized block.
     */
    private fun recomputeIsRunningLocked(reason: String, tag: String) {
        val newValue = runningUiTags.isNotEmpty()
        val changed = isRunning != newValue
        isRunning = newValue
        dailyCheckInLogger.d {
            "recomputeIsRunningLocked reason:$reason tag:$tag changed:$changed isRunning:$isRunning activeUiCount:${runningUiTags.size}"
        }
    }

    /**
     * Sends at most one DailyBannerImpression per day, using isTheSameDay against the stored time.
     * Without a cached status it returns before recording anything, so the next call with a status
     * can still count the first impression.
     */
    @JvmStatic
    fun trackBannerImpressionIfNeeded() {
        val statusWithReward = currentStatus ?: return
        val dailyStatus = statusWithReward.dailyCheckInStatus ?: return
        val now = now()
        val lastImpression = dailyCheckInPreferenceHelper.lastDailyBannerImpressionTime

        // A stored time of 0 means no impression has been recorded yet.
        if (lastImpression > 0L && now.isTheSameDay(lastImpression)) {
            dailyCheckInLogger.d {
                "trackBannerImpressionIfNeeded skipped day:${dailyStatus.currentDay} lastImpressionTime:$lastImpression"
            }
            return
        }

        AnalyticsManager.trackEvent(AnalyticsEvent.DailyBannerImpression(dailyStatus.currentDay))
        // The time is stored after the event is sent, so a second call on the same day hits the
        // skip above.
        dailyCheckInPreferenceHelper.lastDailyBannerImpressionTime = now
        dailyCheckInLogger.d {
            "trackBannerImpressionIfNeeded tracked day:${dailyStatus.currentDay}"
        }
    }

    /**
     * Gate for the scheduled alert sheet. Checks run in this order: 4 or more checkbox dismissals,
     * feature on, not premium, first login passing isDayAgo, not already shown today, no active
     * skip window, and a status that allows ads with none watched today. A missing status gives
     * false.
     */
    @JvmStatic
    fun canShowDailyCheckInBottomSheet() : Boolean {
        // A dismissal count of 4 or more blocks the sheet regardless of dates, until
        // resetDismissalCounter or resetAutoLaunch sets the count back to 0.
        if (dailyCheckInPreferenceHelper.checkboxDismissalsCount >= 4) {
            dailyCheckInLogger.d {
                "canShowDailyCheckInBottomSheet return false because user dismissed 4 times with checkbox"
            }

            return false
        }

        // Inside `also`, each `return` leaves the whole function. When the base condition is true,
        // every path in the block returns explicitly, so the base expression itself reaches the
        // caller only when it is false.
        return (isFeatureEnabled && !ForkPremiumHelper.isPremium()
            && appPreferenceHelper.firstAppLoginTime.isDayAgo())
            .also {
                if (it) {
                    if (dailyCheckInPreferenceHelper.dailyCheckInLastShowTime > 0 &&
                        now().isTheSameDay(dailyCheckInPreferenceHelper.dailyCheckInLastShowTime)
                    ) {
                        dailyCheckInLogger.d {
                            "canShowDailyCheckInBottomSheet return false because it was shown today"
                        }

                        return false
                    }

                    // Skip logic: if skipDate is in the past and enough days have passed -> allow showing
                    val skipDate = dailyCheckInPreferenceHelper.dateWhenDailyCheckInWasSkipped
                    // The skip window runs from the skip day through skip day plus daysToSkip,
                    // both ends inclusive. Example: skipped on the 10th with daysToSkip 1 gives
                    // skipUntil on the 11th; the sheet is blocked on the 10th and 11th and allowed
                    // from the 12th.
                    if (skipDate > 0) {
                        val skipLocal = Instant.ofEpochMilli(skipDate)
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate()
                        // A dismissal count with no entry in the table falls back to a one-day
                        // window.
                        val daysToSkip =
                            AppConfiguration.DailyCheckIn.SKIP_DAYS_BY_DISMISSAL_COUNT[dailyCheckInPreferenceHelper.checkboxDismissalsCount] ?: 1L

                        // if skipDate is newer than daysToSkip -> suppress display
                        val skipUntil = skipLocal.plusDays(daysToSkip)
                        val today = TimeController.localDateNow()
                        // `isEqual` extends the block to the end day itself, so the window covers
                        // daysToSkip whole days after the skip day.
                        if (today.isBefore(skipUntil) || today.isEqual(skipUntil)) {
                            dailyCheckInLogger.d {
                                "canShowDailyCheckInBottomSheet return false because skip period is active (skipEndDate: $skipUntil, daysToSkip: $daysToSkip)"
                            }
                            return false
                        }
                    }

                    dailyCheckInLogger.d {
                        "canShowDailyCheckInBottomSheet status:${statusSubject.value}"
                    }

                    // Both reads go through statusSubject.value. With no status, each safe call
                    // yields null and the result is false.
                    return statusSubject.value?.dailyCheckInStatus?.canWatchAds == true &&
                        statusSubject.value?.dailyCheckInStatus?.adsTodayWatched == 0
                }

                dailyCheckInLogger.d {
                    "canShowDailyCheckInBottomSheet return false, isFeatureEnabled:$isFeatureEnabled, isPremium:${ForkPremiumHelper.isPremium()}, isDaysAgo:${appPreferenceHelper.firstAppLoginTime.isDayAgo()}"
                }
            }
    }

    /**
     * Decides banner visibility for one status. A reminder is due when some ads were watched
     * today, today is not complete, no reminder was shown today for the same watched-count and
     * day, and the reminder delay has passed. With isReminderOnly, or outside BANNER mode, the
     * result is the reminder decision alone, after the feature and premium checks.
     */
    private fun checkBannerConditions(
        statusWithReward: DailyCheckInStatusWithReward,
        isReminderOnly: Boolean
    ) : Boolean {
        if (!isFeatureEnabled) {
            dailyCheckInLogger.d {
                "checkBannerConditions false isFeatureEnabled:$isFeatureEnabled"
            }

            return false
        }

        val statusValue = statusWithReward.dailyCheckInStatus
        // Example: 30 minutes gives 1,800,000 ms. If the last ad was 10 minutes ago, 600,000 <
        // 1,800,000, so no reminder is due yet.
        val reminderDelay = TimeUnit.MINUTES.toMillis(reminderDelayMinutes.toLong())
        // A stored last-ad time of 0 means no ad has been recorded, so the delay never holds a
        // reminder back.
        val isWithinReminderDelay =
            lastAdWatchTime != 0L && now() - lastAdWatchTime < reminderDelay
        val shouldShowReminder = statusValue.adsTodayWatched > 0 &&
            !statusValue.isTodayCompleted &&
            !isReminderAlreadyShownForCurrentState(statusValue) &&
            !isWithinReminderDelay

        // Premium users lose the banner only on day 1 with an intact streak and no reminder due. A
        // premium user in the middle of a streak, or with a broken one, can still see it.
        if (ForkPremiumHelper.isPremium() &&
            !shouldShowReminder &&
            !statusValue.isStreakBroken &&
            statusValue.currentDay == 1) {
            dailyCheckInLogger.d {
                "checkBannerConditions false isPremium and not reminder/streakBroken"
            }

            return false
        }

        // Non-reminder banner checks apply only in BANNER mode. The order is dismissal cap,
        // account age, shown today, and then the skip window.
        if (!isReminderOnly && mode == DailyCheckInMode.BANNER) {
            return when {
                dailyCheckInPreferenceHelper.checkboxDismissalsCount >= 4 -> {
                    dailyCheckInLogger.d {
                        "checkBannerConditions false checkboxDismissalsCount:${dailyCheckInPreferenceHelper.checkboxDismissalsCount}"
                    }

                    false
                }
                !appPreferenceHelper.firstAppLoginTime.isDayAgo() -> {
                    dailyCheckInLogger.d {
                        "checkBannerConditions false, isDayAgo(firstAppLoginTime):${appPreferenceHelper.firstAppLoginTime.isDayAgo()}"
                    }

                    false
                }
                // The shown-today block is skipped when a reminder is due, so a reminder can
                // appear on the same day as the first banner.
                !shouldShowReminder &&
                    dailyCheckInPreferenceHelper.dailyCheckInLastShowTime > 0 &&
                    now().isTheSameDay(dailyCheckInPreferenceHelper.dailyCheckInLastShowTime) -> {
                    dailyCheckInLogger.d {
                        "checkBannerConditions false, dailyCheckInLastShowTime:${dailyCheckInPreferenceHelper.dailyCheckInLastShowTime}, isTheSameDay:${now().isTheSameDay(dailyCheckInPreferenceHelper.dailyCheckInLastShowTime)}"
                    }

                    false
                }
                else -> {
                    // Skip logic: if skipDate is in the past and enough days have passed -> allow showing
                    val skipDate = dailyCheckInPreferenceHelper.dateWhenDailyCheckInWasSkipped
                    val checkboxCount = dailyCheckInPreferenceHelper.checkboxDismissalsCount

                    dailyCheckInLogger.d {
                        "checkBannerConditions skip check start: skipDate=$skipDate checkboxDismissalsCount=$checkboxCount"
                    }

                    // Same window arithmetic as in canShowDailyCheckInBottomSheet. An active
                    // window returns false even when a reminder is due, because this return comes
                    // before the final expression.
                    if (skipDate > 0) {
                        val skipLocal = Instant.ofEpochMilli(skipDate)
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate()
                        val daysToSkip = AppConfiguration.DailyCheckIn.SKIP_DAYS_BY_DISMISSAL_COUNT[
                            checkboxCount
                        ] ?: 1L

                        // if skipDate is newer than daysToSkip -> suppress display
                        val skipUntil = skipLocal.plusDays(daysToSkip)
                        val today = TimeController.localDateNow()

                        dailyCheckInLogger.d {
                            "checkBannerConditions skip check: skipLocalDate=$skipLocal daysToSkip=$daysToSkip skipEndDate=$skipUntil today=$today isBefore=${today.isBefore(
                                skipUntil
                            )} isEqual=${today.isEqual(skipUntil)}"
                        }

                        if (today.isBefore(skipUntil) || today.isEqual(skipUntil)) {
                            dailyCheckInLogger.d {
                                "checkBannerConditions false: skip period active"
                            }

                            return false
                        }
                    }

                    // `&&` binds tighter than `||`, so this reads as (canWatchAds &&
                    // adsTodayWatched == 0) || shouldShowReminder.
                    return statusValue.canWatchAds &&
                        statusValue.adsTodayWatched == 0 || shouldShowReminder
                }
            }
        }

        // Reached for reminder-only checks and for non-BANNER modes.
        return shouldShowReminder
    }

    /**
     * Maps every status emission to a Boolean and drops repeats, so subscribers see only changes.
     * The BehaviorSubject hands a new subscriber the current status right away if one exists.
     * Time- and preference-based rules are checked again only when a new status is emitted.
     */
    @JvmStatic
    fun observeCanShowDailyCheckInBanner(isReminderOnly: Boolean = false): Observable<Boolean> {
        dailyCheckInLogger.d {
            "observeCanShowDailyCheckInBanner called | hasValue: ${statusSubject.hasValue()}, value: ${statusSubject.value}"
        }

        // Built from the subject as it is at call time; after onUserChanged replaces
        // statusSubject, callers must subscribe again to follow the new one.
        return statusSubject
            .map { status -> checkBannerConditions(status, isReminderOnly) }
            .doOnNext { canShow ->
                dailyCheckInLogger.d {
                    "observeCanShowDailyCheckInBanner doOnNext: $canShow reminderOnly=$isReminderOnly"
                }
            }
            .distinctUntilChanged()
    }

    /**
     * The last emitted status. It is null before the first load and after onUserChanged.
     */
    @JvmStatic
    val currentStatus: DailyCheckInStatusWithReward? get() = statusSubject.value

    /**
     * Stores the (watched count, day) pair together with today's time.
     * isReminderAlreadyShownForCurrentState matches against that pair, so watching one more ad
     * makes a reminder eligible again on the same day. Example: marked at 1 ad on day 3, then 2
     * ads on day 3 no longer matches.
     */
    @JvmStatic
    fun markReminderBannerShown(dailyStatus: DailyCheckInStatus) {
        dailyCheckInPreferenceHelper.lastReminderBannerAdsWatched = dailyStatus.adsTodayWatched
        dailyCheckInPreferenceHelper.lastReminderBannerCurrentDay = dailyStatus.currentDay
        dailyCheckInPreferenceHelper.lastReminderBannerDate = now()
    }

    /**
     * A reminder counts as shown only if it was marked today and both stored values match the
     * current status.
     */
    private fun isReminderAlreadyShownForCurrentState(status: DailyCheckInStatus): Boolean {
        val lastShown = dailyCheckInPreferenceHelper.lastReminderBannerDate
        if (lastShown == 0L || !now().isTheSameDay(lastShown)) return false

        return dailyCheckInPreferenceHelper.lastReminderBannerAdsWatched == status.adsTodayWatched &&
            dailyCheckInPreferenceHelper.lastReminderBannerCurrentDay == status.currentDay
    }

    /**
     * Read from preferences on every access. It is 0 after resetAutoLaunch.
     */
    @JvmStatic
    val lastAdWatchTime: Long get() = dailyCheckInPreferenceHelper.lastAdWatchTime

    /**
     * Partial progress wins over a broken streak. A status with 1 ad watched, today incomplete and
     * a broken streak reports PROGRESS.
     */
    @JvmStatic
    fun getBannerClosedAnalyticsType(dailyStatus: DailyCheckInStatus): AnalyticsEvent.DailyBannerClosed.Type =
        when {
            // Ads watched while today is still incomplete means the user has started but not
            // finished the day.
            dailyStatus.adsTodayWatched > 0 && !dailyStatus.isTodayCompleted ->
                AnalyticsEvent.DailyBannerClosed.Type.PROGRESS
            dailyStatus.isStreakBroken -> AnalyticsEvent.DailyBannerClosed.Type.STREAK
            else -> AnalyticsEvent.DailyBannerClosed.Type.START
        }

    /**
     * Shows one loading indicator, on the given button or else through the activity's loading
     * dialog, then loads the sticker and emoji packs. With a known reward, it only fetches the
     * reward list to show next to it. Without one, it lists and rolls a new reward on the server.
     * Every failure path clears loading the same way and shows the error on the UI thread.
     */
    @JvmStatic
    fun openRollingGift(
        fragment: BaseFragment,
        view: ButtonWithCounterView?,
        context: Context,
        currentAccount: Int,
        resourceProvider: Theme.ResourcesProvider? = null,
        reward: DailyCheckInReward? = null,
        imagePacks: ImagePacksConfig
    ) {
        // The activity-level dialog is the fallback when no button is passed; the hide calls
        // further down use the same pattern so they match.
        view?.setLoading(true) ?: LaunchActivity.instance?.showLoadingDialog(true) {}
        loadStickerPacks(
            stickerPackName = imagePacks.stickerPackName,
            emojiPackName = imagePacks.emojiPackName,
            onSuccess = { stickerPack, emojiPack ->
                if (reward != null) {
                    // A passed reward was already rolled, so only the full list is needed to
                    // display it; the final sheet argument is true on this path and false on the
                    // roll path.
                    getRewards(
                        onSuccess = { rewards ->
                            view?.setLoading(false)
                                ?: LaunchActivity.instance?.hideLoadingDialog()

                            val uniqueRewards = filterUniqueRewards(rewards!!, reward)

                            StarGiftSheet(
                                context,
                                currentAccount,
                                0,
                                resourceProvider,
                                null,
                                true,
                                uniqueRewards,
                                reward,
                                stickerPack,
                                emojiPack,
                                true
                            ).show()
                        },
                        onError = { error ->
                            view?.setLoading(false)
                                ?: LaunchActivity.instance?.hideLoadingDialog()

                            runOnUI {
                                fragment.showForkErrorBulletin(error!!)
                            }
                        }
                    )
                } else {
                    // The roll happens on the server only after the reward list has loaded; see
                    // getRewardsAndRoll.
                    getRewardsAndRoll(
                        onSuccess = { rewards, rolledReward ->
                            view?.setLoading(false)
                                ?: LaunchActivity.instance?.hideLoadingDialog()

                            val uniqueRewards = filterUniqueRewards(rewards!!, rolledReward)

                            StarGiftSheet(
                                context,
                                currentAccount,
                                0,
                                resourceProvider,
                                null,
                                true,
                                uniqueRewards,
                                rolledReward,
                                stickerPack,
                                emojiPack,
                                false
                            ).show()
                        },
                        onError = { error ->
                            view?.setLoading(false)
                                ?: LaunchActivity.instance?.hideLoadingDialog()

                            runOnUI {
                                fragment.showForkErrorBulletin(error!!)
                            }
                        },
                    )
                }
            },
            onError = { error ->
                view?.setLoading(false) ?: LaunchActivity.instance?.hideLoadingDialog()

                runOnUI {
                    fragment.showForkErrorBulletin(error!!)
                }
            }
        )
    }

    // Keeps one reward per name, preferring the selected reward inside its own name group
    private fun filterUniqueRewards(
        rewards: List<DailyCheckInReward>,
        selectedReward: DailyCheckInReward
    ): List<DailyCheckInReward> = rewards
        .groupBy { it.name }
        .mapNotNull { (_, rewardsWithSameName) ->
            selectedReward
                .takeIf { it in rewardsWithSameName }
                ?: rewardsWithSameName.firstOrNull()
        }

    /**
     * Shows the scheduled alert sheet only in ALERT mode when no other modal flow is active:
     * passcode, premium welcome, auth dialog, review, news, first-help or any visible dialog. With
     * a status that passes canShowDailyCheckInBottomSheet, the flow opens on the last fragment.
     * With no status yet, it only sets the pending flag. With a status that fails the gate, it
     * does nothing.
     */
    @JvmStatic
    fun tryToShowDailyCheckInBottomSheet() {
        val status = statusSubject.value
        // isShowDailyCheckInFlowCalled makes this a one-shot per lifecycle, and requiring at least
        // one activated account keeps it from running before any login.
        val isCanShowBottomSheet = isFeatureEnabled &&
            mode == DailyCheckInMode.ALERT &&
            !ForkPremiumHelper.isPremium() &&
            !PremiumOfferHelper.isWelcomeFlowRunning &&
            !SharedConfig.isWaitingForPasscodeEnter &&
            !AndroidUtilities.needShowPasscode() &&
            !LaunchActivity.instance.isForkPremiumInStack() &&
            LaunchActivity.instance.visibleDialog == null &&
            !AdsManager.isAuthDialogShown &&
            !isShowDailyCheckInFlowCalled &&
            !reviewManager.isReviewShowing &&
            !NewsAndUserActivityHelper.isNewsFetching() &&
            !NewsAndUserActivityHelper.getShouldShowNews() &&
            !NewsAndUserActivityHelper.isNewsDialogPendingOrShown() &&
            !StableConnectionFirstHelpHelper.isShowing() &&
            UserConfig.getActivatedAccountsCount() > 0

        dailyCheckInLogger.d {
            "tryToShowDailyCheckInBottomSheet status:$status" +
                " getMode: $mode" +
                " canShowDialog:$isCanShowBottomSheet" +
                " CONDITIONS: isFeatureEnabled:$isFeatureEnabled" +
                " isPremium:${ForkPremiumHelper.isPremium()}" +
                " isWelcomeFlowRunning:${PremiumOfferHelper.isWelcomeFlowRunning}" +
                " isWaitingForPasscodeEnter:${SharedConfig.isWaitingForPasscodeEnter}" +
                " needShowPasscode:${AndroidUtilities.needShowPasscode()}" +
                " isForkPremiumInStack:${LaunchActivity.instance.isForkPremiumInStack()}" +
                " visibleDialog:${LaunchActivity.instance.visibleDialog}" +
                " isAuthDialogShown:${AdsManager.isAuthDialogShown}" +
                " isShowDailyCheckInFlowCalled:$isShowDailyCheckInFlowCalled" +
                " isReviewShowing:${reviewManager.isReviewShowing}" +
                " isNewsFetching:${NewsAndUserActivityHelper.isNewsFetching()}" +
                " shouldShowNews:${NewsAndUserActivityHelper.getShouldShowNews()}" +
                " isNewsDialogPendingOrShown:${NewsAndUserActivityHelper.isNewsDialogPendingOrShown()}" +
                " isFirstHelpShowing:${StableConnectionFirstHelpHelper.isShowing()}" +
                " activatedAccountsCount:${UserConfig.getActivatedAccountsCount()}" +
                " canShowDailyCheckInBottomSheet:${canShowDailyCheckInBottomSheet()}" +
                " pendingShowDailyCheckInFlow:$pendingShowDailyCheckInFlow"
        }

        // The log message above also calls canShowDailyCheckInBottomSheet; that call only logs and
        // changes no state.
        if (isCanShowBottomSheet) {
            if (status != null && canShowDailyCheckInBottomSheet()) {
                showDailyCheckInFlow(status, LaunchActivity.getSafeLastFragment())
            } else if (status == null) {
                // The pending flag is consumed by the statusSubject subscriber, which calls this
                // method again when a distinct status arrives.
                pendingShowDailyCheckInFlow = true
            }
        }
    }

    /**
     * Checks that the last accepted ad submit actually advanced progress. The snapshot is cleared
     * before any test, so each submit is judged at most once. It counts as credited if the day
     * changed, today completed, or the watched count rose. Example: before 1 ad on day 2, after 1
     * ad on day 2 with today incomplete, so a Sentry issue is sent.
     */
    private fun reportAdCreditIfMissing(status: DailyCheckInStatus) {
        val before = awaitingCreditSnapshot ?: return
        // Cleared before the staleness check, so a stale snapshot is also thrown away rather than
        // compared later.
        awaitingCreditSnapshot = null
        val elapsed = SystemClock.elapsedRealtime() - awaitingCreditSince
        // Older than five minutes: the reload is too far from the submit to be judged.
        if (elapsed > MAX_RECENT_LAUNCH_DELAY_MS) {
            dailyCheckInLogger.d { "ad credit check skipped, snapshot is stale" }
            return
        }

        // Any one of the three signs is enough; a day rollover counts because adsTodayWatched may
        // have restarted.
        val counted = status.currentDay != before.currentDay ||
            status.isTodayCompleted ||
            status.adsTodayWatched > before.adsTodayWatched

        if (!counted) {
            dailyCheckInLogger.e {
                "ad watch not credited | adsTodayWatched before:${before.adsTodayWatched} after:${status.adsTodayWatched} day:${status.currentDay}"
            }

            // The event key groups these reports, and the values map records before and after
            // counts for diagnosis.
            SentryHelper.captureIssue(
                "daily_checkin_ad_not_counted",
                "Reward submit succeeded but daily check-in progress did not advance",
                mapOf(
                    "ads_today_watched_before" to before.adsTodayWatched.toString(),
                    "ads_today_watched_after" to status.adsTodayWatched.toString(),
                    "ads_today_required" to status.adsTodayRequired.toString(),
                    "current_day" to status.currentDay.toString(),
                    "is_today_completed" to status.isTodayCompleted.toString(),
                )
            )
        }
    }

    /**
     * Order matters. A completed cycle beats a completed day, which beats a cooldown, which beats
     * the canWatchAds check. Example: secondsUntilNextView 120 with canWatchAds false gives
     * CooldownActive(120), not PremiumUserNoAdsRequired.
     */
    @JvmStatic
    fun getDailyCheckInVerdict(status: DailyCheckInStatus): DailyCheckInVerdict =
        when {
            // A status that has both the cycle and today completed reports AlreadyCompleted.
            status.isCycleCompleted -> DailyCheckInVerdict.AlreadyCompleted
            status.isTodayCompleted -> DailyCheckInVerdict.AllAdsWatched
            // Any positive cooldown wins over the ad-type choice, even when ads are otherwise
            // allowed.
            status.secondsUntilNextView > 0 ->
                DailyCheckInVerdict.CooldownActive(status.secondsUntilNextView)
            !status.canWatchAds -> DailyCheckInVerdict.PremiumUserNoAdsRequired
            else -> DailyCheckInVerdict.CanWatchAd(
                when (status.nextExpectedAdType) {
                    DailyCheckInAdType.INTERSTITIAL -> AdRewardedType.INTERSTITIAL
                    // A missing expected ad type falls back to a rewarded ad.
                    DailyCheckInAdType.REWARDED, null -> AdRewardedType.REWARDED
                }
            )
        }

    /**
     * Banner entry point. It uses the cached status with BANNER loading, so loading is reported
     * through onLoadingStateChanged. It does not require a ready ad: the direct ad starts only
     * when shouldUseDirectAdFlow allows it, and otherwise the normal flow opens.
     */
    @JvmStatic
    fun executeDirectAdFlow(
        fragment: BaseFragment,
        openSource: AnalyticsEvent.DailyLineAlertOpened.Source,
        fromDeepLink: Boolean = false,
        onLoadingStateChanged: ((Boolean) -> Unit)? = null,
    ) {
        executeDirectAdFlow(
            fragment,
            openSource,
            fromDeepLink,
            currentStatus,
            DirectAdFlowLoadingMode.BANNER,
            false,
            onLoadingStateChanged
        )
    }

    /**
     * Shared flow for the banner and the deep link. When the ad may not start,
     * handleDirectAdFlowFallback shows the regular UI. Otherwise it records the claim click,
     * enters loading, records the offer as accepted and starts the rewarded ad. The loading
     * callbacks take over from there until onDirectAdTrackedAndResumed or an error.
     */
    private fun executeDirectAdFlow(
        fragment: BaseFragment,
        openSource: AnalyticsEvent.DailyLineAlertOpened.Source,
        fromDeepLink: Boolean,
        statusWithReward: DailyCheckInStatusWithReward?,
        mode: DirectAdFlowLoadingMode,
        requireAutoStart: Boolean,
        onLoadingStateChanged: ((Boolean) -> Unit)? = null,
    ) {
        dailyCheckInLogger.d { "executeDirectAdFlow openSource:$openSource status:${statusWithReward}" }

        // In banner mode shouldUseDirectAdFlow counts a null status as zero ads watched, so a null
        // status can get past this check; the next line then returns before any loading state is
        // set.
        if (!canAutoStartDirectAdFlow(statusWithReward, requireAutoStart)) {
            handleDirectAdFlowFallback(
                fragment = fragment,
                openSource = openSource,
                fromDeepLink = fromDeepLink,
                statusWithReward = statusWithReward,
                mode = mode,
            )
            return
        }

        val dailyStatus = statusWithReward?.dailyCheckInStatus ?: return
        val rewardedType = dailyStatus.nextExpectedAdType
        val launchActivity = LaunchActivity.instance ?: return

        AnalyticsManager.trackEvent(
            AnalyticsEvent.DailyLineAlertClaimClicked(
                openSource,
                dailyStatus.currentDay,
                rewardedType,
            )
        )

        // Cleared at every start, so a true value left from an earlier run cannot stop onFinished
        // from cleaning up this one.
        isRefreshingStatusAfterAd = false
        updateDirectAdFlowLoadingState(true, mode, onLoadingStateChanged)
        // The acceptance is recorded before the ad flow starts, so it is counted even when loading
        // the ad fails later.
        AdsRewardHelper.trackRewardedOfferAccepted(AdPlacement.DAILY_CHECK_IN)
        // The error callback clears loading first; the error is shown as a bulletin if the
        // activity is resumed, or as a toast otherwise, since a bulletin needs visible UI.
        AdsRewardHelper.startShowingRewardedFlow(
            AdPlacement.DAILY_CHECK_IN,
            true,
            { error ->
                dailyCheckInLogger.d { "executeDirectAdFlow errorCallback $error" }

                finishPostAdRefresh(mode, launchActivity, onLoadingStateChanged)

                if (LaunchActivity.isResumed) {
                    fragment.showForkErrorBulletin(error!!)
                } else {
                    error!!.showLooperToast(true)
                }
            },
            rewardedType.toAdRewardedType(),
            createDirectAdLoadingCallbacks(
                fragment = fragment,
                openSource = openSource,
                mode = mode,
                launchActivity = launchActivity,
                onLoadingStateChanged = onLoadingStateChanged,
            ),
            launchActivity,
        )
    }

    /**
     * Used when no direct ad starts. In ACTIVITY_DIALOG mode it hides the spinner and, if a
     * cooldown is active, shows a "try again in N seconds" bulletin instead of the flow. Otherwise
     * it opens the regular flow with the given status, or with the cached status through the
     * three-argument overload, which does nothing when none is cached.
     */
    private fun handleDirectAdFlowFallback(
        fragment: BaseFragment,
        openSource: AnalyticsEvent.DailyLineAlertOpened.Source,
        fromDeepLink: Boolean,
        statusWithReward: DailyCheckInStatusWithReward?,
        mode: DirectAdFlowLoadingMode,
    ) {
        if (mode == DirectAdFlowLoadingMode.ACTIVITY_DIALOG) {
            hideDeepLinkAdSpinner()
        }
        updateDirectAdFlowLoadingState(false, mode, null)

        // The safe cast yields null for every verdict except a cooldown, and also when there is no
        // status.
        val cooldown = statusWithReward?.dailyCheckInStatus
            ?.let { getDailyCheckInVerdict(it) } as? DailyCheckInVerdict.CooldownActive

        // The cooldown bulletin applies only to the deep-link ad path; banner callers get the
        // regular flow, which handles cooldown by opening the sheet or the boosts screen.
        if (mode == DirectAdFlowLoadingMode.ACTIVITY_DIALOG && cooldown != null) {
            dailyCheckInLogger.d {
                "handleDirectAdFlowFallback cooldown active, show bulletin instead of flow | secondsRemaining:${cooldown.secondsRemaining}"
            }
            fragment.showForkInfoBulletin(
                LocaleController.formatPluralStringInternal(
                    R.string.plural_daily_checkin_try_again_in,
                    cooldown.secondsRemaining
                )
            )
            return
        }

        if (statusWithReward != null) {
            showDailyCheckInFlow(statusWithReward, fragment, fromDeepLink, openSource)
            return
        }
        showDailyCheckInFlow(fragment, fromDeepLink, openSource)
    }

    /**
     * Turns the ad helper's lifecycle into UI for each mode. ACTIVITY_DIALOG drives
     * deepLinkAdSpinner, and BANNER forwards true or false to onLoadingStateChanged. Only
     * ACTIVITY_DIALOG has a cancel handler, since only that spinner can be dismissed by the user.
     */
    private fun createDirectAdLoadingCallbacks(
        fragment: BaseFragment,
        openSource: AnalyticsEvent.DailyLineAlertOpened.Source,
        mode: DirectAdFlowLoadingMode,
        launchActivity: LaunchActivity,
        onLoadingStateChanged: ((Boolean) -> Unit)?,
    ): AdsLoadingCallbacks {
        val showLoading = when (mode) {
            DirectAdFlowLoadingMode.ACTIVITY_DIALOG -> Callbacks.Callback {
                // Once the user has hidden the spinner, later show requests do nothing, so it does
                // not pop up again during the same run.
                if (deepLinkAdSpinner.isHiddenByUser) {
                    dailyCheckInLogger.d { "executeDirectAdFlow showLoading skipped, hidden by user" }
                    return@Callback
                }
                dailyCheckInLogger.d { "executeDirectAdFlow showLoading" }
                showDeepLinkAdSpinner(launchActivity)
            }

            DirectAdFlowLoadingMode.BANNER -> Callbacks.Callback {
                dailyCheckInLogger.d { "executeDirectAdFlow showLoading" }
                updateDirectAdFlowLoadingState(true, mode, onLoadingStateChanged)
            }
        }
        // Hiding in ACTIVITY_DIALOG mode affects only the spinner. The banner state is cleared
        // separately by the cancel handler and finishPostAdRefresh.
        val hideLoading = when (mode) {
            DirectAdFlowLoadingMode.ACTIVITY_DIALOG -> Callbacks.Callback {
                dailyCheckInLogger.d { "executeDirectAdFlow hideLoading" }
                hideDeepLinkAdSpinner()
            }

            DirectAdFlowLoadingMode.BANNER -> Callbacks.Callback {
                dailyCheckInLogger.d { "executeDirectAdFlow hideLoading" }
                updateDirectAdFlowLoadingState(false, mode, onLoadingStateChanged)
            }
        }
        // Cancelling clears only the banner-side state; updateDirectAdFlowLoadingState does
        // nothing in ACTIVITY_DIALOG mode.
        val onLoadingCancelled = when (mode) {
            DirectAdFlowLoadingMode.ACTIVITY_DIALOG -> Callbacks.Callback {
                dailyCheckInLogger.d { "executeDirectAdFlow loading cancelled by user" }
                updateDirectAdFlowLoadingState(false, mode, onLoadingStateChanged)
            }

            DirectAdFlowLoadingMode.BANNER -> null
        }
        // Once the reward submit starts, loading is shown again so the gap between the ad closing
        // and the status refresh is covered.
        val startLoadingAfterAd = when (mode) {
            DirectAdFlowLoadingMode.ACTIVITY_DIALOG -> Callbacks.Callback {
                dailyCheckInLogger.d { "executeDirectAdFlow onRewardSubmitStarted" }
                updateDirectAdFlowLoadingState(true, mode, onLoadingStateChanged)
                showPostAdRefreshLoadingIfNeeded(mode, launchActivity)
            }
            DirectAdFlowLoadingMode.BANNER -> Callbacks.Callback {
                dailyCheckInLogger.d { "executeDirectAdFlow onRewardSubmitStarted" }
                updateDirectAdFlowLoadingState(true, mode, onLoadingStateChanged)
            }
        }

        // onAdTrackedAndResumed starts the post-ad refresh; onNoAdsAvailable clears both kinds of
        // loading before showing the bulletin.
        return AdsLoadingCallbacks(
            showLoading = showLoading,
            hideLoading = hideLoading,
            onCancel = onLoadingCancelled,
            onAdTrackedAndResumed = Callbacks.Callback {
                onDirectAdTrackedAndResumed(
                    fragment = fragment,
                    openSource = openSource,
                    mode = mode,
                    launchActivity = launchActivity,
                    onLoadingStateChanged = onLoadingStateChanged,
                )
            },
            onNoAdsAvailable = Callbacks.Callback {
                // The post-ad spinner is hidden before the banner state is cleared.
                dailyCheckInLogger.d { "executeDirectAdFlow onNoAdsAvailable" }
                hidePostAdRefreshLoadingIfNeeded(mode, launchActivity)
                updateDirectAdFlowLoadingState(false, mode, onLoadingStateChanged)
                fragment.showForkErrorBulletin(forkString(R.string.ads_no_available))
            },
            onFinished = Callbacks.Callback1 { _ ->
                if (!isRefreshingStatusAfterAd) {
                    // Skipped while the forced status reload is running; the getStatus callbacks
                    // in onDirectAdTrackedAndResumed call finishPostAdRefresh themselves.
                    finishPostAdRefresh(mode, launchActivity, onLoadingStateChanged)
                }
            },
            onRewardSubmitStarted = startLoadingAfterAd,
        )
    }

    /**
     * Runs after the ad has been tracked and the app is back in front. It marks the refresh as
     * running, registers a UI tag so isRunning blocks other entry points, and forces a status
     * reload. Because the reload goes through updateStatus with credit reporting, it also checks
     * the ad-credit snapshot. Every result path calls finishPostAdRefresh before any UI work.
     */
    private fun onDirectAdTrackedAndResumed(
        fragment: BaseFragment,
        openSource: AnalyticsEvent.DailyLineAlertOpened.Source,
        mode: DirectAdFlowLoadingMode,
        launchActivity: LaunchActivity,
        onLoadingStateChanged: ((Boolean) -> Unit)?,
    ) {
        dailyCheckInLogger.d { "executeDirectAdFlow onAdTrackedAndResumed" }

        // Set before anything else, so an onFinished that fires during the reload leaves the
        // loading state alone.
        isRefreshingStatusAfterAd = true
        // Closed again by finishPostAdRefresh with the same tag string; the two strings must match
        // or isRunning stays true.
        markUiOpened("DailyCheckInDirectFlow:post_ad_refresh")
        updateDirectAdFlowLoadingState(true, mode, onLoadingStateChanged)
        showPostAdRefreshLoadingIfNeeded(mode, launchActivity)

        // reloadIgnoringCache = true skips the cache and makes updateStatus run
        // reportAdCreditIfMissing.
        getStatus(
            reloadIgnoringCache = true,
            onSuccess = { statusWithReward ->
                dailyCheckInLogger.d { "executeDirectAdFlow onAdTrackedAndResumed getStatus success" }

                val currentActivity = LaunchActivity.instance
                if (currentActivity == null) {
                    // Without a live activity there is nowhere to show a result, so the loss is
                    // reported to Sentry.
                    finishPostAdRefresh(mode, launchActivity, onLoadingStateChanged)
                    reportUiLostAfterAd("direct_flow_no_activity")
                    return@getStatus
                }

                if (currentActivity.isFinishing || currentActivity.isDestroyed) {
                    // A finishing or destroyed activity cannot host the next screen; this case is
                    // only logged, not reported.
                    finishPostAdRefresh(mode, launchActivity, onLoadingStateChanged)
                    dailyCheckInLogger.d { "executeDirectAdFlow onAdTrackedAndResumed direct flow skipped because activity is finishing or destroyed" }
                    return@getStatus
                }

                val refreshedStatus = statusWithReward.dailyCheckInStatus

                val verdict = getDailyCheckInVerdict(refreshedStatus)
                updatePremiumStatusIfNeeded(verdict)
                finishPostAdRefresh(mode, launchActivity, onLoadingStateChanged)
                handleDirectAdFlowSuccess(
                    fragment = fragment,
                    openSource = openSource,
                    statusWithReward = statusWithReward!!,
                    activity = currentActivity,
                )
            },
            onError = { error ->
                dailyCheckInLogger.d { "executeDirectAdFlow onAdTrackedAndResumed onError error:$error" }
                finishPostAdRefresh(mode, launchActivity, onLoadingStateChanged)
                fragment.showForkErrorBulletin(error!!)
            },
        )
    }

    /**
     * Common cleanup for a post-ad run: clear the refresh flag, close the UI tag, hide the spinner
     * and clear banner loading. It can be reached more than once per run, from an error,
     * onFinished or the reload callbacks; removing an already-absent tag only recomputes
     * isRunning.
     */
    private fun finishPostAdRefresh(
        mode: DirectAdFlowLoadingMode,
        launchActivity: LaunchActivity,
        onLoadingStateChanged: ((Boolean) -> Unit)?,
    ) {
        // Cleared first, so an onFinished arriving later runs its own cleanup instead of being
        // skipped.
        isRefreshingStatusAfterAd = false
        markUiClosed("DailyCheckInDirectFlow:post_ad_refresh")
        hidePostAdRefreshLoadingIfNeeded(mode, launchActivity)
        updateDirectAdFlowLoadingState(false, mode, onLoadingStateChanged)
    }

    /**
     * Only ACTIVITY_DIALOG uses the spinner; BANNER shows progress through the caller's callback.
     */
    private fun showPostAdRefreshLoadingIfNeeded(
        mode: DirectAdFlowLoadingMode,
        launchActivity: LaunchActivity,
    ) {
        if (mode == DirectAdFlowLoadingMode.ACTIVITY_DIALOG) {
            showDeepLinkAdSpinner(launchActivity)
        }
    }

    private fun hidePostAdRefreshLoadingIfNeeded(
        mode: DirectAdFlowLoadingMode,
        launchActivity: LaunchActivity,
    ) {
        if (mode == DirectAdFlowLoadingMode.ACTIVITY_DIALOG) {
            hideDeepLinkAdSpinner()
        }
    }

    /**
     * Picks the post-ad screen from the refreshed status. If more ads are possible it opens the
     * boosts screen. If today is complete but the cycle is not, it plays fireworks and shows a
     * bulletin. If the cycle is complete it opens the gift roll. Any other state is reported as
     * unhandled.
     */
    private fun handleDirectAdFlowSuccess(
        fragment: BaseFragment,
        openSource: AnalyticsEvent.DailyLineAlertOpened.Source,
        statusWithReward: DailyCheckInStatusWithReward,
        activity: LaunchActivity,
    ) {
        val refreshedStatus = statusWithReward.dailyCheckInStatus
        val verdict = getDailyCheckInVerdict(refreshedStatus)

        when {
            verdict.canWatchAd() -> {
                // The fourth argument is true when the current day equals maxDay. Example:
                // currentDay 7 with maxDay 7 gives true.
                val boostActivity = BoostsActivity(
                    refreshedStatus,
                    statusWithReward.imagePacks,
                    true,
                    refreshedStatus.currentDay == refreshedStatus.maxDay,
                    openSource,
                )
                fragment.presentFragment(boostActivity)
            }

            // A completed cycle is excluded here, so it falls through to the gift branch below.
            refreshedStatus.isTodayCompleted && !refreshedStatus.isCycleCompleted -> {
                activity.fireworksOverlay.start()
                fragment.showForkPremiumBulletin(
                    forkString(
                        if (!ForkPremiumHelper.isPremium()) R.string.daily_checkin_one_day_premium_congrats
                        else R.string.daily_checkin_finish_day_info_message
                    )
                )
            }

            // getNonClaimedReward passes an already rolled but unclaimed reward, so it is shown
            // instead of a new roll; null leads openRollingGift to roll.
            refreshedStatus.isCycleCompleted -> {
                val context = fragment.context
                // The fragment may have lost its context while the ad was on screen; this is
                // reported and the gift is not opened.
                if (context == null) {
                    reportUiLostAfterAd("direct_flow_gift_no_context")
                    return
                }
                openRollingGift(
                    fragment = fragment,
                    view = null,
                    context = context,
                    currentAccount = fragment.currentAccount,
                    resourceProvider = fragment.resourceProvider,
                    reward = getNonClaimedReward(statusWithReward.specialRewardStatus),
                    imagePacks = statusWithReward.imagePacks,
                )
            }

            else -> reportPostAdStateUnhandled(refreshedStatus, verdict, "direct_flow")
        }
    }

    /**
     * The deep link (requireAutoStart) needs the verdict to be exactly CanWatchAd, so a cooldown
     * falls back and shows the cooldown bulletin. The banner instead relies on the remote switch
     * and today's watched count.
     */
    private fun canAutoStartDirectAdFlow(
        statusWithReward: DailyCheckInStatusWithReward?,
        requireAutoStart: Boolean,
    ): Boolean {
        if (requireAutoStart) {
            val dailyStatus = statusWithReward?.dailyCheckInStatus ?: return false

            return getDailyCheckInVerdict(dailyStatus) is DailyCheckInVerdict.CanWatchAd
        }

        return shouldUseDirectAdFlow(statusWithReward)
    }

    /**
     * Example: switch on with 0 ads watched gives true; with 1 ad watched it gives false and the
     * regular flow opens. A null status counts as 0, so then only the switch decides.
     */
    @JvmStatic
    fun shouldUseDirectAdFlow(statusWithReward: DailyCheckInStatusWithReward?): Boolean {
        val adsTodayWatched = statusWithReward?.dailyCheckInStatus?.adsTodayWatched ?: 0

        return isDirectAdViewEnabled && adsTodayWatched == 0
    }

    @JvmStatic
    fun shouldUseDirectAdBannerFlow(statusWithReward: DailyCheckInStatusWithReward? = currentStatus): Boolean =
        shouldUseDirectAdFlow(statusWithReward)

    /**
     * Returns null when there is no status or the reward is already CLAIMED. Otherwise it returns
     * currentReward, which may itself be null.
     */
    @JvmStatic
    fun getNonClaimedReward(status: SpecialRewardStatus?): DailyCheckInReward? =
        status?.takeIf { it.status != SpecialRewardStatusType.CLAIMED }?.currentReward

    /**
     * After the day or the cycle is finished, a non-premium user gets a forced premium re-check.
     * Premium users and all other verdicts cause no call.
     */
    @JvmStatic
    fun updatePremiumStatusIfNeeded(verdict: DailyCheckInVerdict) {
        dailyCheckInLogger.d {
            "updatePremiumStatusIfNeeded $verdict isPremium:${ForkPremiumHelper.isPremium()}"
        }

        if (ForkPremiumHelper.isPremium()) return

        when (verdict) {
            is DailyCheckInVerdict.AllAdsWatched,
            is DailyCheckInVerdict.AlreadyCompleted -> {
                // The force flag is set before the check, which reads it through
                // checkPremiumStatusIfForce.
                ForkPremiumHelper.shouldForceCheckPremiumStatus = true
                ForkPremiumHelper.checkPremiumStatusIfForce()
            }
            else -> Unit
        }
    }

    /**
     * Called when a reward submit is accepted; it snapshots the cached status for the next forced
     * reload to compare against. With no cached status the snapshot is null and no credit check
     * happens later.
     */
    fun noteAdSubmitAccepted() {
        awaitingCreditSnapshot = currentStatus?.dailyCheckInStatus
        awaitingCreditSince = SystemClock.elapsedRealtime()

        dailyCheckInLogger.d {
            "noteAdSubmitAccepted adsTodayWatched:${awaitingCreditSnapshot?.adsTodayWatched}"
        }
    }

    /**
     * Reports an ad that was watched and followed by a refresh but led to no screen.
     * PremiumUserNoAdsRequired is sent as WARNING and every other verdict as ERROR.
     */
    @JvmStatic
    fun reportPostAdStateUnhandled(
        status: DailyCheckInStatus,
        verdict: DailyCheckInVerdict,
        source: String,
    ) {
        dailyCheckInLogger.e {
            "post ad state unhandled | source:$source verdict:$verdict status:$status"
        }

        SentryHelper.captureIssue(
            "daily_checkin_post_ad_state_unhandled",
            "Ad watched and status refreshed, but no post-ad branch matched — user got nothing",
            mapOf(
                "source" to source,
                "verdict" to verdict::class.java.simpleName,
                "ads_today_watched" to status.adsTodayWatched.toString(),
                "is_today_completed" to status.isTodayCompleted.toString(),
                "is_cycle_completed" to status.isCycleCompleted.toString(),
            ),
            null,
            if (verdict is DailyCheckInVerdict.PremiumUserNoAdsRequired) {
                // A premium verdict here means no ad was required, so the issue is reported at
                // lower severity.
                SentryLevel.WARNING
            } else {
                SentryLevel.ERROR
            },
        )
    }

    /**
     * Always sent at WARNING level; `point` tells which step gave up.
     */
    @JvmStatic
    fun reportUiLostAfterAd(point: String) {
        dailyCheckInLogger.e { "ui lost after ad | point:$point" }

        SentryHelper.captureIssue(
            "daily_checkin_ui_lost_after_ad",
            "Post-ad handling aborted, loading dialog may stay on screen",
            mapOf("point" to point),
            null,
            SentryLevel.WARNING,
        )
    }

    /**
     * Opens the check-in UI for a given status unless another check-in screen is open. A watchable
     * or cooldown verdict opens the boosts screen once progress has started today, and the bottom
     * sheet otherwise. AllAdsWatched and PremiumUserNoAdsRequired show bulletins, and
     * AlreadyCompleted goes to the special-reward handling.
     */
    @JvmStatic
    fun showDailyCheckInFlow(
        statusWithReward: DailyCheckInStatusWithReward,
        fragment: BaseFragment,
        fromDeepLink: Boolean = false,
        openSource : AnalyticsEvent.DailyLineAlertOpened.Source = AnalyticsEvent.DailyLineAlertOpened.Source.SCHEDULED
    ) {
        if (isRunning) {
            dailyCheckInLogger.d { "showDailyCheckInFlow ignored isRunning:$isRunning fragment:$fragment" }
            return
        }
        val status = statusWithReward.dailyCheckInStatus
        // Set before any branch runs, so even a bulletin-only outcome counts as the one scheduled
        // show.
        isShowDailyCheckInFlowCalled = true
        val verdict = getDailyCheckInVerdict(status)

        dailyCheckInLogger.d {
            "showDailyCheckInFlow statusWithReward:$statusWithReward verdict:$verdict fragment:$fragment"
        }

        when {
            verdict is DailyCheckInVerdict.CanWatchAd || verdict is DailyCheckInVerdict.CooldownActive -> {
                // With at least one ad watched today, the user goes straight to the progress
                // screen instead of the intro sheet.
                if (status.adsTodayWatched > 0) {
                    fragment.presentFragment(
                        BoostsActivity(
                            status,
                            statusWithReward.imagePacks,
                            true,
                            status.currentDay == status.maxDay,
                            openSource
                        )
                    )
                } else {
                    fragment.reliableShowDialog(
                        DailyCheckInBottomSheet.newInstance(
                            status,
                            fragment,
                            fromDeepLink,
                            openSource
                        )
                    )
                }
            }
            verdict is DailyCheckInVerdict.AllAdsWatched ->
                fragment.showForkInfoBulletin(forkString(R.string.daily_checkin_error_already_completed_today))
            // Four special-reward cases. If a roll is allowed and nothing is rolled yet, it rolls
            // a new reward. If a reward is rolled but not claimed, it shows that reward. If the
            // reward is claimed, it shows an info bulletin. Anything else shows an error. The last
            // two are skipped when the source is SCHEDULED, so the automatic launch never pops a
            // message by itself.
            verdict is DailyCheckInVerdict.AlreadyCompleted -> {
                val specialRewardStatus = statusWithReward.specialRewardStatus
                if (specialRewardStatus.canRoll &&
                    specialRewardStatus.status == null &&
                    specialRewardStatus.currentReward == null) {
                    openRollingGift(fragment, null, fragment.context, staticCurrentAccount, fragment.resourceProvider, imagePacks = statusWithReward.imagePacks)
                } else if (!specialRewardStatus.canRoll &&
                    specialRewardStatus.status == SpecialRewardStatusType.ROLLED &&
                    specialRewardStatus.currentReward != null) {
                    openRollingGift(fragment, null, fragment.context, staticCurrentAccount, fragment.resourceProvider, specialRewardStatus.currentReward, statusWithReward.imagePacks)
                } else if (openSource != AnalyticsEvent.DailyLineAlertOpened.Source.SCHEDULED &&
                    !specialRewardStatus.canRoll &&
                    specialRewardStatus.status == SpecialRewardStatusType.CLAIMED) {
                    fragment.showForkInfoBulletin(forkString(R.string.daily_checkin_error_already_completed_today))
                } else {
                    if (openSource != AnalyticsEvent.DailyLineAlertOpened.Source.SCHEDULED) {
                        fragment.showForkErrorBulletin(forkString(R.string.common_error_unexpected))
                    }
                }
            }
            verdict is DailyCheckInVerdict.PremiumUserNoAdsRequired ->
                fragment.showForkInfoBulletin(forkString(R.string.daily_checkin_error_premium_user))
        }
    }

    /**
     * Uses the cached status and does nothing when none is cached.
     */
    @JvmStatic
    fun showDailyCheckInFlow(
        fragment: BaseFragment,
        fromDeepLink: Boolean,
        openSource: AnalyticsEvent.DailyLineAlertOpened.Source
    ) {
        val status = statusSubject.value
        if (status != null) {
            showDailyCheckInFlow(status, fragment, fromDeepLink, openSource)
        }
    }

    /**
     * Deep-link entry that opens the check-in UI. It shows a cancellable loading dialog and forces
     * a status reload. If the user cancels, a local flag captured by both callbacks makes them
     * drop the late result. isRunning is checked again after the load, since a check-in screen may
     * have opened meanwhile.
     */
    @JvmStatic
    fun openFromDeepLink(
        launchActivity: LaunchActivity,
        openSource : AnalyticsEvent.DailyLineAlertOpened.Source = AnalyticsEvent.DailyLineAlertOpened.Source.DEEPLINK
    ) {
        dailyCheckInLogger.d { "openFromDeepLink ignored isRunning:$isRunning" }

        if (isRunning) {
            return
        }

        // Local to this call, so a cancel affects only this request.
        var isCanceled = false

        launchActivity.showLoadingDialog(true) {
            isCanceled = true
            dailyCheckInLogger.d { "openFromDeepLink cancelled by user" }
        }

        // Forces a reload so a deep link never acts on a cached status.
        getStatus(
            reloadIgnoringCache = true,
            onSuccess = { statusWithReward ->
                if (isCanceled) {
                    dailyCheckInLogger.d { "openFromDeepLink getStatus success ignored because request was cancelled" }
                    return@getStatus
                }

                if (isRunning) {
                    launchActivity.hideLoadingDialog()
                    dailyCheckInLogger.d { "openFromDeepLink getStatus success ignored because isRunning:$isRunning" }
                    return@getStatus
                }

                launchActivity.hideLoadingDialog()
                val fragment = resolveDeepLinkFragment()

                if (fragment != null) {
                    showDailyCheckInFlow(statusWithReward!!, fragment, true, openSource)
                } else {
                    dailyCheckInLogger.d { "openFromDeepLink getStatus success but fragment is null" }
                }
            },
            onError = { error ->
                if (isCanceled) {
                    dailyCheckInLogger.d { "openFromDeepLink getStatus error ignored because request was cancelled" }
                    return@getStatus
                }

                launchActivity.hideLoadingDialog()

                val fragment = resolveDeepLinkFragment()
                if (fragment != null) {
                    fragment.showForkErrorBulletin(error!!)
                } else {
                    dailyCheckInLogger.e { "openFromDeepLink getStatus error:$error and fragment is null" }
                }
            }
        )
    }

    /**
     * Deep-link entry that starts an ad directly. It clears the spinner's hidden-by-user state,
     * shows the spinner and forces a status reload. It then runs the direct ad flow in
     * ACTIVITY_DIALOG mode with requireAutoStart, so only a CanWatchAd verdict starts an ad; any
     * other verdict goes through handleDirectAdFlowFallback.
     */
    @JvmStatic
    fun openAdFromDeepLink(
        launchActivity: LaunchActivity,
        openSource: AnalyticsEvent.DailyLineAlertOpened.Source = AnalyticsEvent.DailyLineAlertOpened.Source.DEEPLINK
    ) {
        dailyCheckInLogger.d { "openAdFromDeepLink ignored isRunning:$isRunning" }

        if (isRunning) {
            return
        }

        // Without this reset, a spinner the user hid in an earlier run would stay suppressed.
        deepLinkAdSpinner.reset()
        showDeepLinkAdSpinner(launchActivity)

        getStatus(
            reloadIgnoringCache = true,
            onSuccess = { statusWithReward ->
                if (isRunning) {
                    hideDeepLinkAdSpinner()
                    dailyCheckInLogger.d { "openAdFromDeepLink getStatus success ignored because isRunning:$isRunning" }
                    return@getStatus
                }

                val fragment = resolveDeepLinkFragment()
                if (fragment != null) {
                    // Spinner ownership passes to the ad callbacks here, and they hide it on every
                    // exit path.
                    executeDirectAdFlow(
                        fragment = fragment,
                        openSource = openSource,
                        fromDeepLink = true,
                        statusWithReward = statusWithReward,
                        mode = DirectAdFlowLoadingMode.ACTIVITY_DIALOG,
                        requireAutoStart = true,
                    )
                } else {
                    hideDeepLinkAdSpinner()
                    dailyCheckInLogger.d { "openAdFromDeepLink getStatus success but fragment is null" }
                }
            },
            onError = { error ->
                hideDeepLinkAdSpinner()

                val fragment = resolveDeepLinkFragment()
                if (fragment != null) {
                    fragment.showForkErrorBulletin(error!!)
                } else {
                    dailyCheckInLogger.e { "openAdFromDeepLink getStatus error:$error and fragment is null" }
                }
            }
        )
    }

    // Prefers the visible tab of the main screen when it can host a bulletin
    private fun resolveDeepLinkFragment(): BaseFragment? {
        // Falls back to the last fragment of the main stack when there is no safe last fragment,
        // and returns null when neither exists.
        val fragment = LaunchActivity.getSafeLastFragment()
            ?: LaunchActivity.getLastMainStackFragment()
            ?: return null
        // When the main tabs screen is on top, its visible tab is tried first.
        val visibleFragment = (fragment as? MainTabsActivity)?.currentVisibleFragment

        // The tab is used only if it can host a bulletin; otherwise the tabs screen itself is
        // returned.
        return visibleFragment?.takeIf { BulletinFactory.canShowBulletin(it) } ?: fragment
    }

    /**
     * The lambda runs when the user hides the spinner; loading goes on in the background.
     */
    private fun showDeepLinkAdSpinner(launchActivity: LaunchActivity) {
        deepLinkAdSpinner.show(launchActivity) {
            dailyCheckInLogger.d { "deepLinkAdSpinner hidden by user, keep loading in background" }
        }
    }

    private fun hideDeepLinkAdSpinner() {
        deepLinkAdSpinner.hide()
    }

    /**
     * Only BANNER forwards state to the caller's callback. With ACTIVITY_DIALOG the call does
     * nothing, because that mode shows progress with the spinner.
     */
    private fun updateDirectAdFlowLoadingState(
        isLoading: Boolean,
        mode: DirectAdFlowLoadingMode,
        onLoadingStateChanged: ((Boolean) -> Unit)?,
    ) {
        if (mode == DirectAdFlowLoadingMode.BANNER) {
            onLoadingStateChanged?.invoke(isLoading)
        }
    }

    /**
     * Without forcing, a cached status is handed back synchronously on the caller's thread.
     * Otherwise it fetches with retryAdvanced (3 attempts, 1 s) and delivers results on the UI
     * scheduler. A Result.Error passes its message to onError; other Result kinds call neither
     * callback. The subscription belongs to `subscriptions`, so onDestroy and onUserChanged cancel
     * it and its callbacks never run.
     */
    @JvmStatic
    fun getStatus(
        reloadIgnoringCache: Boolean,
        onSuccess: Callbacks.Callback1<DailyCheckInStatusWithReward>?,
        onError: Callbacks.Callback1<String>?
    ) {
        val cachedStatus = statusSubject.value

        // A forced reload never reads the cache, even when a status is present.
        if (!reloadIgnoringCache && cachedStatus != null) {
            dailyCheckInLogger.d { "getStatus from cache $cachedStatus" }

            onSuccess?.invoke(cachedStatus)
            return
        }

        dailyCheckInInteractor.getDailyCheckInStatusWithReward()
            .retryAdvanced(3, 1L, TimeUnit.SECONDS, schedulersProvider.computation())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> {
                            // The subject is updated before the callback, so currentStatus already
                            // holds the new status inside onSuccess. Passing reloadIgnoringCache
                            // as reportCreditState means only forced reloads check ad credit.
                            updateStatus(result.data, reloadIgnoringCache)
                            onSuccess?.invoke(result.data)
                        }
                        is Result.Error -> onError?.invoke(result.error.message)
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * The single place where statuses enter statusSubject. The credit check runs before the
     * emission, so it compares the snapshot with the status that is about to become current.
     */
    internal fun updateStatus(dailyCheckInStatusWithReward: DailyCheckInStatusWithReward, reportCreditState: Boolean = false) {
        if (reportCreditState) {
            reportAdCreditIfMissing(dailyCheckInStatusWithReward.dailyCheckInStatus)
        }
        // Emitting updates banner observers and, through the pending-show subscription, can open
        // the scheduled sheet.
        statusSubject.onNext(dailyCheckInStatusWithReward)
    }

    /**
     * A single attempt with no retry, unlike getStatus; results arrive on the UI scheduler.
     */
    @JvmStatic
    fun getRewards(
        onSuccess: Callbacks.Callback1<List<DailyCheckInReward>>?,
        onError: Callbacks.Callback1<String>?
    ) {
        dailyCheckInInteractor.listRewards()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> onSuccess?.invoke(result.data)
                        is Result.Error -> onError?.invoke(result.error.message)
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Rolls only after the reward list has loaded. A list error becomes an empty list paired with
     * that error, so both failures reach the same onError. Any other list result becomes an empty
     * stream and calls neither callback.
     */
    @JvmStatic
    fun getRewardsAndRoll(
        onSuccess: Callbacks.Callback2<List<DailyCheckInReward>, DailyCheckInReward>?,
        onError: Callbacks.Callback1<String>?
    ) {
        dailyCheckInInteractor.listRewards()
            .flatMap { listResult ->
                when (listResult) {
                    is Result.Success -> {
                        dailyCheckInInteractor.rollSpecialReward()
                            .map { rollResult ->
                                Pair(listResult.data, rollResult)
                            }
                    }

                    is Result.Error -> {
                        // The error model is carried over, so onError gets the list error's
                        // message.
                        Observable.just(Pair(emptyList<DailyCheckInReward>(), Result.error<DailyCheckInReward>(listResult.error)))
                    }

                    else -> Observable.empty()
                }
            }
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { (rewards, rollResult) ->
                    when (rollResult) {
                        is Result.Success -> onSuccess?.invoke(rewards, rollResult.data)
                        is Result.Error -> onError?.invoke(rollResult.error.message)
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Changes progress on the server behind a loading dialog, then calls onSuccess. It does not
     * reload status, so currentStatus stays as it was until loadStatus or a forced getStatus runs.
     * The same holds for the six operations below.
     */
    @JvmStatic
    fun incrementCounter(
        type: DailyCheckInAdType,
        amount: Int,
        onSuccess: Callbacks.Callback?,
        onError: Callbacks.Callback1<String>?
    ) {
        dailyCheckInInteractor.incrementCounter(type, amount)
            .withLoadingDialog(LaunchActivity.instance)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> onSuccess?.invoke()
                        is Result.Error -> onError?.invoke(result.error.message)
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Same pattern as incrementCounter: loading dialog, UI-scheduler results, and no status reload
     * afterwards.
     */
    @JvmStatic
    fun fakeWatchAd(
        type: DailyCheckInAdType,
        onSuccess: Callbacks.Callback?,
        onError: Callbacks.Callback1<String>?
    ) {
        dailyCheckInInteractor.fakeWatchAd(type)
            .withLoadingDialog(LaunchActivity.instance)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> onSuccess?.invoke()
                        is Result.Error -> onError?.invoke(result.error.message)
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Resets the check-in on the server; the cached status is not cleared or reloaded here.
     */
    @JvmStatic
    fun reset(
        onSuccess: Callbacks.Callback?,
        onError: Callbacks.Callback1<String>?
    ) {
        dailyCheckInInteractor.resetFull()
            .withLoadingDialog(LaunchActivity.instance)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> onSuccess?.invoke()
                        is Result.Error -> onError?.invoke(result.error.message)
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Same pattern; a cached cooldown in currentStatus stays until the next reload.
     */
    @JvmStatic
    fun resetCooldown(
        onSuccess: Callbacks.Callback?,
        onError: Callbacks.Callback1<String>?
    ) {
        dailyCheckInInteractor.resetCooldown()
            .withLoadingDialog(LaunchActivity.instance)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> onSuccess?.invoke()
                        is Result.Error -> onError?.invoke(result.error.message)
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Same pattern; today's cached watched count is not refreshed here.
     */
    @JvmStatic
    fun resetTodayViews(
        onSuccess: Callbacks.Callback?,
        onError: Callbacks.Callback1<String>?
    ) {
        dailyCheckInInteractor.resetTodayViews()
            .withLoadingDialog(LaunchActivity.instance)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> onSuccess?.invoke()
                        is Result.Error -> onError?.invoke(result.error.message)
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Same pattern, passing the requested day to the interactor unchanged.
     */
    @JvmStatic
    fun setCurrentDay(
        day: Int,
        onSuccess: Callbacks.Callback?,
        onError: Callbacks.Callback1<String>?
    ) {
        dailyCheckInInteractor.setCurrentDay(day)
            .withLoadingDialog(LaunchActivity.instance)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> onSuccess?.invoke()
                        is Result.Error -> onError?.invoke(result.error.message)
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Same pattern; the day change shows up only after the next status load.
     */
    @JvmStatic
    fun simulateDayTransition(
        onSuccess: Callbacks.Callback?,
        onError: Callbacks.Callback1<String>?
    ) {
        dailyCheckInInteractor.simulateDayTransition()
            .withLoadingDialog(LaunchActivity.instance)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> onSuccess?.invoke()
                        is Result.Error -> onError?.invoke(result.error.message)
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Server answer true reloads the status with one retry and calls onSuccess right away, without
     * waiting for that reload. Answer false is mapped to a generic error message.
     */
    @JvmStatic
    fun claimSpecialReward(
        onSuccess: Callbacks.Callback?,
        onError: Callbacks.Callback1<String>?
    ) {
        dailyCheckInInteractor.claimSpecialReward()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> {
                            if (result.data) {
                                // Does not cancel an earlier load, unlike loadStatus; both may
                                // complete and emit.
                                loadStatusWithRetry(retryCount = 1)
                                onSuccess?.invoke()
                            } else {
                                onError?.invoke(forkString(R.string.common_error_unexpected))
                            }
                        }
                        is Result.Error -> {
                            val errorModel = result.error

                            onError?.invoke(errorModel.message)
                        }
                        else -> Unit
                    }
                },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Sets up the pending-show subscription, requests remote config, whose enabled flag starts the
     * first status load, and loads the monthly price. It must run before a status arrives for the
     * pending flag to be acted on.
     */
    @JvmStatic
    fun onCreate() {
        // distinctUntilChanged skips an emission equal to the previous one, so the same status
        // emitted twice does not retry the sheet.
        statusSubject.distinctUntilChanged()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { dailyCheckInStatusWithReward ->
                    dailyCheckInLogger.d { "received from statusSubject status:$dailyCheckInStatusWithReward" }

                    if (pendingShowDailyCheckInFlow) {
                        tryToShowDailyCheckInBottomSheet()
                    }
                },
                { error ->
                    dailyCheckInLogger.e { "statusSubject error: ${error.message}" }
                }
            )
            .autoDispose(subscriptions)

        // Only a config that getOrNull returns is processed; a failed result is ignored and no
        // status load starts from it.
        remoteConfigInteractor.getBulkConfig()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { data ->
                    data.getOrNull()?.let(::processRemoteConfig)
                },
                { error ->
                    dailyCheckInLogger.e { "getBulkConfig error: ${error.message}" }
                }
            )
            .autoDispose(subscriptions)

        loadMonthlyTariff()
    }

    /**
     * Builds a header and four feature rows. The last row wraps its link text in double asterisks
     * for AndroidUtilities.replaceTags and calls goToFeatures when the link is tapped.
     */
    @JvmStatic
    fun getBenefitItems(goToFeatures: Callbacks.Callback?): List<Any> = arrayListOf<Any>().apply {
        add(HeaderCellItem(forkString(R.string.daily_checkin_benefits_header), 16, 0))
        add(
            FeatureCellItem(
                R.drawable.fork_ic_ads_block_26,
                forkString(R.string.daily_checkin_benefit_ads_title),
                forkString(R.string.daily_checkin_benefit_ads_description)
            )
        )
        add(
            FeatureCellItem(
                R.drawable.fork_ic_shield_26,
                forkString(R.string.daily_checkin_benefit_security_title),
                forkString(R.string.daily_checkin_benefit_security_description)
            )
        )
        add(
            FeatureCellItem(
                R.drawable.fork_ic_ai_26,
                forkString(R.string.daily_checkin_benefit_ai_title),
                forkString(R.string.daily_checkin_benefit_ai_description)
            )
        )
        add(
            FeatureCellItem(
                R.drawable.fork_ic_ime_premium_26,
                forkString(R.string.daily_checkin_benefit_features_title),
                TextUtils.concat(
                    forkString(R.string.daily_checkin_benefit_features_description) + " ",
                    AndroidUtilities.replaceTags(
                        "*".repeat(2) + forkString(R.string.daily_checkin_see_features) + "*".repeat(2)
                    )
                ),
                forkString(R.string.daily_checkin_see_features),
                {
                    goToFeatures?.invoke()
                }
            )
        )
    }

    /**
     * Cancels a previous load before starting a new one, so a slower earlier request cannot
     * overwrite a newer status. One extra attempt is allowed on failure.
     */
    @JvmStatic
    fun loadStatus() {
        statusLoadDisposable.dispose()
        loadStatusWithRetry(retryCount = 1)
    }

    /**
     * Takes the first subscription list and picks the one-month product. A non-success result or a
     * missing price is turned into an error so that retryAdvanced (3 attempts, 1 s) tries again.
     * After that, onErrorReturn gives the same fallback text as the initial value, so
     * monthlyTariff is always assigned once the chain completes.
     */
    private fun loadMonthlyTariff() {
        billingManager.loadSubscriptions()
            .firstOrError()
            .flatMap { result ->
                if (result !is Result.Success) {
                    dailyCheckInLogger.d { "Pricing result not Success (will retry)" }
                    // A non-success result is turned into an error so that the retry covers it.
                    return@flatMap Single.error(IllegalStateException("RESULT_NOT_SUCCESS"))
                }

                // Only a product with monthsCount == 1 counts; other plans are ignored.
                val product = result.data
                    .firstOrNull { it.monthsCount == 1 }
                    ?.availableProduct

                val priceMicro = product?.priceMicro
                val currency = product?.currency

                // Both a price and a non-empty currency are needed for
                // BillingController.formatCurrency.
                if (priceMicro != null && !currency.isNullOrEmpty()) {
                    val formatted = BillingController.getInstance()
                        .formatCurrency(priceMicro, currency, true)

                    dailyCheckInLogger.d { "monthlyTariff loaded: $formatted" }
                    Single.just(formatted)
                } else {
                    dailyCheckInLogger.d { "Monthly product not available (will retry)" }
                    Single.error(NoSuchElementException("MONTHLY_PRODUCT_UNAVAILABLE"))
                }
            }
            .retryAdvanced(3, 1L, TimeUnit.SECONDS, schedulersProvider.computation())
            .onErrorReturn { error ->
                dailyCheckInLogger.d { "loadMonthlyTariff error: ${error.message}" }
                "~€4.49"
            }
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { tariff ->
                    monthlyTariff = tariff
                },
                { error ->
                    dailyCheckInLogger.d {
                        "loadMonthlyTariff final error, keeping fallback=$monthlyTariff. error=${error.message}"
                    }
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Loads both packs at once with zip, so onSuccess needs both. The first error from either
     * request goes to onError, and success calls with both sets on the UI scheduler.
     */
    @JvmStatic
    fun loadStickerPacks(
        stickerPackName: String,
        emojiPackName: String,
        onSuccess: Callbacks.Callback2<TLRPC.TL_messages_stickerSet, TLRPC.TL_messages_stickerSet>?,
        onError: Callbacks.Callback1<String>?
    ) {
        Observable.zip(
            telegramApi.getStickerPackByName(stickerPackName, true),
            telegramApi.getStickerPackByName(emojiPackName, true)
        ) { stickerPack, emojiPack -> Pair(stickerPack, emojiPack) }
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { (stickerPack, emojiPack) -> onSuccess?.invoke(stickerPack, emojiPack) },
                { error ->
                    onError?.invoke(error.message)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Clears the one-shot flag, hides the spinner, drops every UI tag, then disposes and replaces
     * the subscriptions. statusSubject is kept, so a cached status survives.
     */
    @JvmStatic
    fun onDestroy() {
        isShowDailyCheckInFlowCalled = false
        hideDeepLinkAdSpinner()
        // Done before disposing, so isRunning is false even if a post-ad refresh is cancelled
        // halfway and never reaches finishPostAdRefresh.
        resetRunningUiState("onDestroy")

        subscriptions.dispose()
        subscriptions = CompositeDisposable()
    }

    /**
     * Forces isRunning to false and clears every tag under the lock; it skips
     * recomputeIsRunningLocked because the result is known.
     */
    private fun resetRunningUiState(reason: String) {
        synchronized(runningUiLock) {
            val hadRunningUi = runningUiTags.isNotEmpty() || isRunning
            runningUiTags.clear()
            isRunning = false

            dailyCheckInLogger.d { "resetRunningUiState reason:$reason hadRunningUi:$hadRunningUi" }
        }
    }

    /**
     * Retries a Result.Error up to retryCount more times, then reports it through
     * reportStatusNotLoaded. A stream error is retried the same way but not reported at the end.
     * Example: loadStatus passes 1; the first failure calls with 0; a second Result.Error reports.
     * The status is pushed without the ad-credit check.
     */
    internal fun loadStatusWithRetry(retryCount: Int) {
        dailyCheckInInteractor.getDailyCheckInStatusWithReward()
            .observeOn(schedulersProvider.ui())
            .doOnSubscribe { d -> statusLoadDisposable = d }
            .subscribeWithErrorHandle(
                { result ->
                    when (result) {
                        is Result.Success -> updateStatus(result.data)
                        is Result.Error -> {
                            // Each retry subscribes again and overwrites statusLoadDisposable
                            // through doOnSubscribe, so loadStatus still cancels the newest
                            // attempt.
                            if (retryCount > 0) {
                                loadStatusWithRetry(retryCount - 1)
                            } else {
                                reportStatusNotLoaded(result.error)
                            }
                        }
                        else -> Unit
                    }
                },
                { _ ->
                    if (retryCount > 0) {
                        loadStatusWithRetry(retryCount - 1)
                    }
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Reports to Sentry only when a session exists and the failure was not a network problem. It
     * stays silent during auth and when not authorized.
     */
    internal fun reportStatusNotLoaded(errorModel: ErrorModel) {
        if (AuthHelper.isAuthProcessing() ||
            !AuthGateHelper.isAuthorized() ||
            errorModel.isNetworkIssue()
        ) return

        SentryHelper.captureIssue(
            "daily_checkin_status_not_loaded",
            "Daily check-in status did not load after retries although a session exists",
            mapOf("error_status" to errorModel.status.toString()),
            errorModel.originThrowable,
        )
    }

    /**
     * Clears every stored value that limits the automatic launch: last show time, skip date,
     * dismissal count, reminder marks and last ad time. Optionally it also sets the first login
     * time to 0.
     */
    @JvmStatic
    fun resetAutoLaunch(clearFirstAppLoginTime: Boolean = true) {
        isShowDailyCheckInFlowCalled = false

        if (clearFirstAppLoginTime) {
            appPreferenceHelper.firstAppLoginTime = 0L
        }

        dailyCheckInPreferenceHelper.dailyCheckInLastShowTime = 0L
        dailyCheckInPreferenceHelper.dateWhenDailyCheckInWasSkipped = 0L
        dailyCheckInPreferenceHelper.checkboxDismissalsCount = 0
        dailyCheckInPreferenceHelper.lastReminderBannerAdsWatched = 0
        dailyCheckInPreferenceHelper.lastReminderBannerCurrentDay = 0
        dailyCheckInPreferenceHelper.lastReminderBannerDate = 0L
        dailyCheckInPreferenceHelper.lastAdWatchTime = 0L
    }

    /**
     * Reloads the status once login completes, if the feature is on.
     */
    @JvmStatic
    fun onAuthSuccess() {
        if (isFeatureEnabled) {
            dailyCheckInLogger.d { "onAuthSuccess | reloading status" }
            loadStatus()
        }
    }

    /**
     * Moves state to a new account. It cancels every running request, swaps in an empty
     * statusSubject, clears flags, the credit snapshot and UI tags, and reapplies settings from
     * preferences. If the feature is on, it subscribes again for pending shows and loads the
     * status. The remote config and price subscriptions from onCreate are not recreated.
     */
    @JvmStatic
    fun onUserChanged(previousAccount: Int) {
        dailyCheckInLogger.d {
            "user changed | previousAccountIndex: $previousAccount, previousUserId: ${UserConfig.getInstance(previousAccount).clientUserId}, newAccountIndex: ${UserConfig.selectedAccount}"
        }

        // Disposed first, so a late result from the previous account cannot call back into the new
        // state.
        subscriptions.dispose()
        subscriptions = CompositeDisposable()

        statusSubject = BehaviorSubject.create()

        pendingShowDailyCheckInFlow = false
        isShowDailyCheckInFlowCalled = false
        awaitingCreditSnapshot = null

        resetRunningUiState("onUserChanged")

        // Assigned through the setters, which write the same values back to preferences.
        isFeatureEnabled = dailyCheckInPreferenceHelper.isFeatureEnabled
        mode = DailyCheckInMode.mapToDomain(dailyCheckInPreferenceHelper.dailyCheckInMode)
        reminderDelayMinutes = dailyCheckInPreferenceHelper.dailyCheckInReminderDelay
        isDirectAdViewEnabled = dailyCheckInPreferenceHelper.dailyCheckInDirectAdView

        // When the feature is off, no pending-show subscription exists until the next
        // onUserChanged or onCreate.
        if (isFeatureEnabled) {
            statusSubject
                .distinctUntilChanged()
                .observeOn(schedulersProvider.ui())
                .subscribeWithErrorHandle(
                    { dailyCheckInStatusWithReward ->
                        dailyCheckInLogger.d { "received from statusSubject status:$dailyCheckInStatusWithReward" }

                        if (pendingShowDailyCheckInFlow) {
                            tryToShowDailyCheckInBottomSheet()
                        }
                    },
                    { error ->
                        dailyCheckInLogger.e { "statusSubject error: ${error.message}" }
                    }
                )
                .autoDispose(subscriptions)

            loadStatus()
        }
    }

    /**
     * Starts a skip window from now and raises the dismissal count, which picks the window length
     * in SKIP_DAYS_BY_DISMISSAL_COUNT. Example: count 3 becomes 4, which blocks both the sheet and
     * the banner until the counter is reset.
     */
    @JvmStatic
    fun applySilentDismissal() {
        dailyCheckInPreferenceHelper.dateWhenDailyCheckInWasSkipped = now()
        dailyCheckInPreferenceHelper.checkboxDismissalsCount++
        AdsRewardHelper.notifyAdKeepsLoadingIfNeeded(AdPlacement.DAILY_CHECK_IN)
    }

    /**
     * Points the user to Settings after a dismissal, unless Settings is already on top or is the
     * visible tab. It runs on the UI thread.
     */
    @JvmStatic
    fun showDismissalSettingsBulletin() {
        runOnUI {
            LaunchActivity.getSafeLastFragment()?.let {
                if (it !is SettingsActivity &&
                    ((it as? MainTabsActivity)?.currentVisibleFragment !is SettingsActivity)
                ) {
                    it.bulletinFactory
                        .createForkInfoBulletinWithAction(
                            forkString(R.string.daily_checkin_dismiss_settings_info),
                            forkString(R.string.common_settings),
                            {
                                it.presentFragment(
                                    SettingsActivity()
                                )
                            }
                        )
                        .show()
                }
            }
        }
    }

    /**
     * Clears the count and the skip date together, so neither the cap of 4 nor an old skip window
     * blocks the next show.
     */
    @JvmStatic
    fun resetDismissalCounter() {
        dailyCheckInPreferenceHelper.checkboxDismissalsCount = 0
        dailyCheckInPreferenceHelper.dateWhenDailyCheckInWasSkipped = 0L
    }
}
