package com.dalsaLix.utils.helper.rating

import android.os.SystemClock
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.isRuStoreEdition
import com.dalsaLix.fork.integrator.DialogsActivityIntegrator
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.appopen.AppOpenAdManager
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper
import com.dalsaLix.manager.dialogs.PromoBannerScheduler
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.manager.review.AppReviewManager
import com.dalsaLix.storage.data.manager.review.ReviewLaunchResult
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.rating.AppRatingConfig
import com.dalsaLix.storage.domain.model.rating.AppRatingSchedule
import com.dalsaLix.storage.domain.model.rating.AppRatingState
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.NewsAndUserActivityHelper
import com.dalsaLix.utils.helper.PremiumOfferHelper
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import java.lang.ref.WeakReference
import java.time.ZoneId
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.Emoji
import org.telegram.messenger.FileLog
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.UserConfig
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.LaunchActivity
import org.telegram.ui.ViewPagerActivity

/**
 * Owns the rating prompt flow: persisted state, show scheduling and actions.
 *
 * A check runs only while the user sits on the chats list, and always after a delay.
 */
object AppRatingHelper : KoinComponent {

    private val appReviewManager: AppReviewManager by inject()
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()
    private val preferenceHelper: PreferenceHelper by inject()
    private val json: Json by inject()

    private val taggedTimber = TaggedTimber("App Rating")
    /**
     * A weak reference keeps this object from holding a destroyed list alive.
     */
    private var mainListReference: WeakReference<DialogsActivityIntegrator?> = WeakReference(null)

    /** Start of the current session, for the long-session check. */
    private var sessionStartTime = 0L

    /** The banner is visible now, set synchronously the moment it is requested. */
    private var isBannerActive = false

    /** Shows that the current visibility started from an undone low rating, not from the schedule. */
    private var isBannerReturnedByChange = false

    /** The banner's appearance is already counted for this visibility session. */
    private var isBannerOpenedTracked = false

    /** A session is running. */
    private var isSessionActive = false

    /** A review launch after a high rating waits for the user to come back to the chats list. */
    private var isPositiveLaunchPending = false

    /** A thank-you to show once the chats list is settled. Zero means nothing is pending. */
    private var pendingThanksText: Int = 0

    /** A scheduled trigger check, fired once after a delay. */
    private var pendingTrigger: Runnable? = null

    /**
     * Kept as a single instance so cancelRunOnUIThread can remove a check posted earlier.
     */
    private val pendingResultsCheck = Runnable { showPendingResults() }

    @JvmStatic
    fun isBannerActive(): Boolean = isBannerActive

    /** Builds the schedule config from the remote settings. */
    private fun getConfig(): AppRatingConfig = AppRatingConfig.parse(
        promptDays = appConfigPreferenceHelper.ratingPromptDays,
        followupDays = appConfigPreferenceHelper.ratingFollowupDays,
        isDisabled = isPromptOff(),
        isFollowupEnabled = !isRuStoreEdition()
    )

    /**
     * Prompts are off when either the remote flag or the bot payment restriction applies.
     */
    private fun isPromptOff(): Boolean =
        appConfigPreferenceHelper.isStoreRatingPromptDisabled ||
            ForkPremiumHelper.isBotPaymentRestricted

    /** Anchors the rating schedule to the current time. */
    @JvmStatic
    fun ensureAnchor() = updateState { AppRatingSchedule.ensureAnchor(it, now()) }

    fun onSessionStart() {
        isSessionActive = true
        sessionStartTime = SystemClock.elapsedRealtime()
    }

    fun onSessionEnd() {
        isSessionActive = false
        // Per-visibility flags and any pending launch or trigger are reset, so nothing carries
        // into the next session.
        isBannerOpenedTracked = false
        isBannerReturnedByChange = false
        isPositiveLaunchPending = false
        cancelTrigger()
        if (isBannerActive) {
            isBannerActive = false
            mainListReference.get()?.dropAppRatingBanner()
        }
    }

    /** Remembers the main list and shows a pending result once it has settled. */
    fun onMainListResumed(list: DialogsActivityIntegrator) {
        mainListReference = WeakReference(list)
        // Nothing is pending, so no check is posted. Only the list reference is refreshed.
        if (!isPositiveLaunchPending && pendingThanksText == 0) return
        AndroidUtilities.cancelRunOnUIThread(pendingResultsCheck)
        // A pending launch waits 500 ms and a pending thank-you 300 ms. Any earlier check is
        // cancelled first, so repeated resumes leave just one queued check.
        AndroidUtilities.runOnUIThread(pendingResultsCheck, if (isPositiveLaunchPending) 500L else 300L)
    }

    fun onMainListDestroyed(list: DialogsActivityIntegrator) {
        // Only the list currently remembered may clear the reference. Destroying an older list
        // leaves a newer one registered.
        if (mainListReference.get() !== list) return
        mainListReference = WeakReference(null)
        cancelTrigger()
    }

    /** Decides which rating action is due when the user returns from a chat. */
    fun decideOnChatReturn(): AppRatingSchedule.Action {
        // No schedule evaluation runs in a short session or while the banner is already up.
        if (!isLongSession() || isBannerActive) return AppRatingSchedule.Action.None
        val action = AppRatingSchedule.evaluate(readState(), getConfig(), now(), ZoneId.systemDefault())
        // A due banner still yields None when the promo scheduler won't allow a rating banner now.
        if (action is AppRatingSchedule.Action.Banner && !PromoBannerScheduler.canRaiseRating()) {
            return AppRatingSchedule.Action.None
        }
        return action
    }

    /** A session worth a trigger: at least one minute in the app. */
    fun isLongSession(): Boolean =
        isSessionActive && SystemClock.elapsedRealtime() - sessionStartTime >= 60_000L

    fun onChatListReturned(action: AppRatingSchedule.Action) {
        scheduleTrigger(action, refreshOnSkip = true)
    }

    /** A chat in the tablet's right pane was closed: re-evaluates the rating trigger. */
    @JvmStatic
    fun onChatDestroyed(chat: ChatActivity) {
        val activity = LaunchActivity.instance ?: return
        val rightLayout = activity.rightActionBarLayout ?: return
        if (!AndroidUtilities.isTablet()) return
        if (chat.isInPreviewMode()) return
        if (chat.getParentLayout() !== rightLayout) return
        if (chat.getCurrentAccount() != UserConfig.selectedAccount) return
        val action = decideOnChatReturn()
        scheduleTrigger(action, refreshOnSkip = false)
        // When no rating banner is due, the other banners get a forced refresh instead, but only
        // in a long session.
        if (action !is AppRatingSchedule.Action.Banner && isLongSession()) {
            mainListReference.get()?.refreshBanners(forced = true)
        }
    }

    /** Prompts were switched off: drops a visible banner and a pending launch. */
    fun onPromptDisabled() {
        // A pending launch is dropped even when no banner is visible.
        isPositiveLaunchPending = false
        if (isBannerActive) {
            isBannerActive = false
            isBannerReturnedByChange = false
            mainListReference.get()?.hideAppRatingBanner()
        }
    }

    /** Counts the banner's appearance once per visibility session. */
    fun onBannerVisible() {
        PromoBannerScheduler.onRatingSeen()
        if (!isBannerOpenedTracked) {
            isBannerOpenedTracked = true
            AnalyticsManager.trackEvent(AnalyticsEvent.ReviewBannerShown(day = bannerDay(readState())))
        }
    }

    fun onBannerClosed() {
        // Ignored when no banner is up, so a close can't be counted twice or complete the schedule
        // twice.
        if (!isBannerActive) return
        logDebug { "banner closed" }
        AnalyticsManager.trackEvent(AnalyticsEvent.ReviewBannerClosed(day = bannerDay(readState()), source = bannerSource()))
        isBannerReturnedByChange = false
        // A null rating marks the banner as closed without a rating.
        updateState { AppRatingSchedule.onBannerCompleted(it, rating = null, nowMillis = now()) }
        isBannerActive = false
    }

    /**
     * Records a star rating from the banner, then leads a high rating to the review
     * window and shows a note with an undo button for a low one.
     */
    fun onStarTapped(list: DialogsActivityIntegrator, rating: Int) {
        if (!isBannerActive) return
        // Ratings of 4 and above go to the review flow. Anything below gets the sorry note with an
        // undo button.
        val isPositive = rating >= 4
        logDebug { "star tapped | rating: $rating" }

        val current = readState()
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ReviewBannerRated(rating = rating, day = bannerDay(current), source = bannerSource())
        )
        isBannerReturnedByChange = false
        val completed = AppRatingSchedule.onBannerCompleted(
            state = current,
            rating = rating,
            nowMillis = now()
        )
        // Writes the exact value kept in completed, so the undo can later compare the stored state
        // with it by equality.
        updateState { completed }

        // Only a weak reference is held by the delayed block, so a list destroyed in the meantime
        // isn't kept alive.
        val listReference = WeakReference(list)
        // The banner leaves after a short delay
        AndroidUtilities.runOnUIThread(
            {
                // Timing for a high rating: the banner hides 1600 ms after the tap and the review
                // launch follows 500 ms later, about 2100 ms in all. For a low rating, the
                // bulletin comes 600 ms after the tap.
                isBannerActive = false
                listReference.get()?.hideAppRatingBanner()
                if (isPositive) {
                    AndroidUtilities.runOnUIThread({ launchAfterPositiveRating() }, 500L)
                } else {
                    // Passes the state from before the tap together with the written one, so the
                    // undo can restore the first after checking the second.
                    showLowRatingBulletin(listReference.get(), current, completed)
                }
            },
            if (isPositive) 1600L else 600L
        )
    }

    /**
     * Undoes a low rating from the bulletin: restores the state from before the tap
     * and brings the banner back.
     */
    private fun onLowRatingChanged(previous: AppRatingState, completed: AppRatingState) {
        if (isBannerActive || isPromptOff()) return
        // Only if nothing changed the state since the tap
        if (readState() != completed) return
        logDebug { "low rating taken back" }
        updateState { previous }
        // Bring the banner back
        isBannerActive = true
        isBannerReturnedByChange = true
        isBannerOpenedTracked = false
        mainListReference.get()?.showAppRatingBanner()
    }

    private fun launchAfterPositiveRating() {
        // Prompts could have been disabled while the banner was on its way out
        if (isPromptOff()) return
        // The app is in the background: retry once the chats list is back
        if (ApplicationLoader.mainInterfacePaused) {
            // A retry is armed only while a session is running. onSessionEnd clears the flag, so a
            // retry never crosses sessions.
            isPositiveLaunchPending = isSessionActive
            return
        }
        if (isRuStoreEdition()) {
            openStoreAfterPositiveRating()
            return
        }
        appReviewManager.launchInAppReview { result ->
            when (result) {
                ReviewLaunchResult.Shown -> {
                    AnalyticsManager.trackEvent(AnalyticsEvent.ReviewAfterRateInAppShown)
                    pendingThanksText = R.string.app_rating_thanks_positive
                }

                is ReviewLaunchResult.NotShown -> {
                    reportNotShown(result, phase = "after_rate")
                    if (result.reason == ReviewLaunchResult.Reason.INTERRUPTED) {
                        // The user left while the window was up: retry on return
                        isPositiveLaunchPending = isSessionActive
                    } else if (!isPromptOff()) {
                        openStoreAfterPositiveRating()
                    }
                }
            }
        }
    }

    /** Opens the store listing after a high rating. */
    private fun openStoreAfterPositiveRating() {
        // Without an activity, nothing is opened and no thanks are queued.
        val activity = LaunchActivity.instance?: return

        val result = if (isRuStoreEdition())
            appReviewManager.openRuStorePage(activity)
        else
            appReviewManager.openStorePage(activity)
        if (result.isSuccess) {
            AppOpenAdManager.onExternalScreenOpened()
            AnalyticsManager.trackEvent(AnalyticsEvent.ReviewAfterRateStoreOpened)
            // The thanks are shown by showPendingResults once the chats list is resumed and on
            // top.
            pendingThanksText = R.string.app_rating_thanks_positive
        }

        // When opening fails, the thanks are still shown right away instead of waiting for a
        // return to the list.
        result.exceptionOrNull()?.let { error ->
            SentryHelper.captureIssue(
                type = "app_rating_store_open_failed",
                message = "Neither the store app nor its web page could be opened",
                throwable = error
            )
            // Thank the user on the chats list anyway
            showThanks(mainListReference.get(), R.string.app_rating_thanks_positive)
        }
    }

    /**
     * After a low rating, shows a short note with an undo button.
     */
    private fun showLowRatingBulletin(
        fragment: BaseFragment?,
        previous: AppRatingState,
        completed: AppRatingState
    ) {
        fragment ?: return
        if (!BulletinFactory.canShowBulletin(fragment)) return
        val context = fragment.context ?: return
        val bulletin = Bulletin.SimpleLayout(context, fragment.resourceProvider).apply {
            setTimer()
            textView.setSingleLine(false)
            textView.maxLines = 2
            textView.text = Emoji.replaceWithRestrictedEmoji(
                forkString(R.string.app_rating_low_rating_sorry),
                textView,
                null
            )
            setButton(
                Bulletin.UndoButton(context, true, true, fragment.resourceProvider)
                    .setText(LocaleController.getString(R.string.Change))
                    .setUndoAction {
                        onLowRatingChanged(previous, completed)
                    }
            )
        }
        // The note stays for 5000 ms, which is the window for the undo.
        Bulletin.make(fragment, bulletin, 5000).show()
    }

    /**
     * Consumes a pending result once the chats list is settled on top.
     */
    private fun showPendingResults() {
        val list = mainListReference.get()?: return
        if (!isListOnTop(list)) return
        // A pending launch goes before a pending thank-you. The thanks stay stored and are shown
        // by a later check once no launch is pending.
        if (isPositiveLaunchPending) {
            // Wait until nothing covers the list
            if (!canShowWindowOver(list)) return
            // The flag is cleared before the launch because launchAfterPositiveRating may set it
            // again if the app is paused by then.
            isPositiveLaunchPending = false
            launchAfterPositiveRating()
            return
        }
        if (pendingThanksText == 0) return
        showThanks(list, pendingThanksText)
        pendingThanksText = 0
    }

    private fun showThanks(fragment: BaseFragment?, textRes: Int) {
        fragment ?: return
        if (!BulletinFactory.canShowBulletin(fragment)) return
        BulletinFactory.of(fragment)
            .createSimpleBulletin(R.raw.contact_check, forkString(textRes))
            .apply {
                (layout as? Bulletin.LottieLayout)?.textView?.let { textView ->
                    textView.text = Emoji.replaceWithRestrictedEmoji(forkString(textRes), textView, null)
                }
            }
            .show()
    }

    /**
     * Arms a single delayed trigger check; a newer one replaces the previous.
     */
    private fun scheduleTrigger(action: AppRatingSchedule.Action, refreshOnSkip: Boolean) {
        // Any earlier trigger is dropped even when the new action is None.
        cancelTrigger()
        if (action == AppRatingSchedule.Action.None) return
        pendingTrigger = Runnable {
            // Clears itself before running, so a cancelTrigger during onTrigger doesn't touch a
            // newer trigger. The list is looked up when the trigger fires, not when it is armed.
            pendingTrigger = null
            mainListReference.get()?.let { onTrigger(it, action, refreshOnSkip) }
        }
        // The check runs 1000 ms after the return, once navigation has settled.
        AndroidUtilities.runOnUIThread(pendingTrigger, 1000L)
    }

    private fun cancelTrigger() {
        pendingTrigger?.let { AndroidUtilities.cancelRunOnUIThread(it) }
        pendingTrigger = null
    }

    /**
     * Shows the decided action once the chats list is on top and nothing else is active.
     */
    private fun onTrigger(list: DialogsActivityIntegrator, action: AppRatingSchedule.Action, refreshOnSkip: Boolean) {
        if (ApplicationLoader.mainInterfacePaused ||
            !isListOnTop(list) ||
            hasChatInRightPane() ||
            isBannerActive ||
            appReviewManager.isReviewShowing ||
            isPromptOff()
        ) {
            logDebug { "trigger skipped | $action, banner: $isBannerActive" }
            // Only the chat-return path asks for a refresh here. onChatDestroyed passes false
            // because it refreshes the banners itself when no rating banner is due.
            if (refreshOnSkip && action is AppRatingSchedule.Action.Banner && !list.isPaused) {
                list.refreshBanners()
            }
            return
        }
        when (action) {
            is AppRatingSchedule.Action.Banner -> {
                logDebug { "show banner | step: ${action.step}" }
                // Set before the call so a burst of triggers shows just one
                isBannerActive = true
                isBannerOpenedTracked = false
                list.showAppRatingBanner()
            }
            is AppRatingSchedule.Action.Followup -> launchFollowup(list, action)
            // Never reached from scheduleTrigger, which arms nothing for None. The branch keeps
            // the when exhaustive.
            AppRatingSchedule.Action.None -> Unit
        }
    }

    /**
     * True when a system window can open over the chats list: no dialog, sheet,
     * passcode or other fork flow is on screen or running.
     */
    private fun canShowWindowOver(list: DialogsActivityIntegrator): Boolean {
        val activity = LaunchActivity.instance ?: return false
        val topFragment = list.parentLayout?.lastFragment
        return !ApplicationLoader.mainInterfacePaused &&
            activity.hasWindowFocus() &&
            list.visibleDialog == null &&
            !list.hasShownSheet() &&
            (topFragment == null || (topFragment.visibleDialog == null && !topFragment.hasShownSheet())) &&
            activity.visibleDialog == null &&
            activity.isForkPremiumInStack() != true &&
            !NewsAndUserActivityHelper.isNewsFetching() &&
            !NewsAndUserActivityHelper.getShouldShowNews() &&
            !NewsAndUserActivityHelper.isNewsDialogPendingOrShown() &&
            !DailyCheckInHelper.isRunning &&
            !PremiumOfferHelper.isWelcomeFlowRunning &&
            !AdsManager.isAuthDialogShown &&
            !AdsRewardHelper.hasActiveRewardedFlow() &&
            !SharedConfig.isWaitingForPasscodeEnter &&
            !AndroidUtilities.needShowPasscode()
    }

    private fun launchFollowup(list: DialogsActivityIntegrator, action: AppRatingSchedule.Action.Followup) {
        if (!canShowWindowOver(list)) {
            logDebug { "follow-up skipped: something is on screen" }
            return
        }
        logDebug { "launch follow-up | $action" }
        // Read before the state update. It is null when the index is outside the configured
        // follow-up days.
        val followupDay = getConfig().followupDays.getOrNull(action.index)
        // The start is recorded before the window is requested, whatever its result.
        // onFollowupShown runs only when the window actually showed.
        updateState { AppRatingSchedule.onFollowupStarted(state = it, config = getConfig(), action = action, nowMillis = now()) }
        appReviewManager.launchInAppReview { result ->
            when (result) {
                ReviewLaunchResult.Shown -> {
                    AnalyticsManager.trackEvent(AnalyticsEvent.ReviewFollowupInAppShown(followupDay))
                    updateState { AppRatingSchedule.onFollowupShown(state = it, config = getConfig(), action = action) }
                }

                is ReviewLaunchResult.NotShown -> reportNotShown(result, phase = "followup")
            }
        }
    }

    /**
     * Reports a review window that didn't show to analytics and, depending on the
     * reason, to the log or Sentry.
     */
    private fun reportNotShown(result: ReviewLaunchResult.NotShown, phase: String) {
        logDebug { "window not shown | phase: $phase, $result" }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ReviewInAppNotShown(reason = result.reason.name.lowercase(), phase = phase)
        )
        when (result.reason) {
            ReviewLaunchResult.Reason.REQUEST_TIMEOUT,
            ReviewLaunchResult.Reason.INTERRUPTED,
            ReviewLaunchResult.Reason.NO_OP,
            ReviewLaunchResult.Reason.NOT_PAUSED,
            ReviewLaunchResult.Reason.BUSY -> Unit

            // Logged only when a cause is attached.
            ReviewLaunchResult.Reason.REQUEST_FAILED -> result.cause?.let { FileLog.e(it, false) }

            ReviewLaunchResult.Reason.LAUNCH_FAILED,
            ReviewLaunchResult.Reason.NO_ACTIVITY -> SentryHelper.captureIssue(
                type = "app_rating_review_launch_failed",
                message = "Google review window couldn't be launched",
                tags = buildMap {
                    put("phase", phase)
                    put("reason", result.reason.name.lowercase())
                    // Added only when the result carries an activity state.
                    result.activityState?.let { put("activity_state", it) }
                },
                throwable = result.cause
            )
        }
    }

    /**
     * True when a tablet shows a chat in the right pane.
     */
    private fun hasChatInRightPane(): Boolean {
        if (!AndroidUtilities.isTablet()) return false
        val fragments = LaunchActivity.instance?.rightActionBarLayout?.fragmentStack
            ?: return false
        return fragments.any { it is ChatActivity }
    }

    /**
     * True while the user looks at the chats list rather than a chat on top of it.
     */
    private fun isListOnTop(list: DialogsActivityIntegrator): Boolean {
        val actionBarLayout = list.parentLayout?: return false
        // A paused list, or one in the middle of a transition, doesn't count as on top.
        if (list.isPaused || actionBarLayout.isTransitionAnimationInProgress) return false
        val lastFragment = actionBarLayout.lastFragment
        // The list may be on top directly or as the visible page of a ViewPagerActivity.
        return lastFragment === list ||
            (lastFragment is ViewPagerActivity &&
                lastFragment.currentVisibleFragment === list)
    }

    /**
     * Reads the persisted state under the object's lock. A missing value yields a fresh default
     * state. A value that no longer decodes is reported, erased from preferences and replaced by a
     * fresh default, so the next read doesn't fail again.
     */
    private fun readState(): AppRatingState = synchronized(this) {
        val stored = preferenceHelper.getAppRatingStateJson() ?: return AppRatingState()
        try {
            json.decodeFromString(AppRatingState.Companion.serializer(), stored)
        } catch (error: Exception) {
            SentryHelper.captureIssue(
                type = "app_rating_state_corrupted",
                message = "Stored rating state can't be decoded, starting over",
                throwable = error
            )
            preferenceHelper.setAppRatingStateJson(null)
            AppRatingState()
        }
    }

    /**
     * Read, transform and write all happen under one lock, so two updates can't both start from
     * the same old state and lose one change. The nested readState takes the same monitor again,
     * which the JVM allows. Nothing is written when the transform returns an equal state.
     */
    private fun updateState(transform: (AppRatingState) -> AppRatingState) = synchronized(this) {
        val current = readState()
        val updated = transform(current)
        if (updated != current) {
            preferenceHelper.setAppRatingStateJson(
                json.encodeToString(AppRatingState.Companion.serializer(), updated)
            )
        }
    }

    /** The configured prompt day of the current banner step, for analytics. */
    private fun bannerDay(state: AppRatingState): Int? =
        getConfig().promptDays.getOrNull(state.promptStep)

    /**
     * "change" marks a banner brought back by undoing a low rating.
     */
    private fun bannerSource(): String = if (isBannerReturnedByChange) "change" else "banner"

    /**
     * Inline with a lambda, so the message string is built only when logs are enabled.
     */
    private inline fun logDebug(message: () -> String) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} ${message()}")
        }
    }

    /** Current rating state, for the debug settings page. */
    val debugState: AppRatingState get() = readState()

    /** Current schedule tuple, for the debug settings page. */
    val debugConfig: AppRatingConfig get() = getConfig()

    /** Seconds elapsed since the current session start, for the debug settings page. */
    val debugSessionSeconds: Long get() = (SystemClock.elapsedRealtime() - sessionStartTime) / 1000

    /** Shifts the stored schedule by the given number of days, for the debug settings page. */
    fun debugShiftDays(days: Int) {
        updateState { AppRatingSchedule.shiftDays(it, days) }
    }

    fun debugReset() {
        updateState { AppRatingState() }
        ensureAnchor()
        isBannerActive = false
    }

    /** Bypasses schedule and skip-conditions, for visual checks in the debug settings page. */
    fun debugShowBanner() {
        // The flag is set without any schedule or skip checks, so normal triggers skip while this
        // banner is up.
        isBannerActive = true
        mainListReference.get()?.showAppRatingBanner()
    }

    /** Runs the Google flow right from the debug page, schedule steps untouched. */
    fun debugLaunchReview(onResult: (ReviewLaunchResult) -> Unit) {
        // The rating state is not touched, so the schedule stays where it was.
        appReviewManager.launchInAppReview(onResult)
    }
}
