/*
 * Shows the stable-connection first-help bottom sheet on the main tabs screen once the manager
 * reports it due and the current account's client is activated. Each attempt walks an ordered list
 * of blockers. If one is up, the attempt reschedules itself on the UI thread, 300 ms later after a
 * transition and 2 s later otherwise, with at most 30 retries per outside call. A weak reference
 * to the shown sheet is the only "showing" state. On close, analytics are recorded and the manager
 * is told unless the action was the sentinel. A sheet shown via the launch path also triggers a
 * news fetch, followed by the daily check-in sheet on success.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.fork.ui.dialog.StableConnectionFirstHelpBottomSheet
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import java.lang.ref.WeakReference
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.UserConfig
import org.telegram.messenger.voip.VoIPService
import org.telegram.ui.DialogsActivity
import org.telegram.ui.GroupCallActivity
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity

/**
 * Decides when the stable connection first-help sheet may be shown and shows it, retrying on a
 * timer while something on screen blocks it.
 */
object StableConnectionFirstHelpHelper {

    private val taggedTimber = TaggedTimber("Stable Connection First Help")

    /** How many times a deferred show is retried on a timer. */
    private const val retriesAllowed = 30
    /**
     * Delay before the next retry for every blocker except "transition".
     */
    private const val retryDelayMs = 2_000L
    private const val retryDelayAfterTransitionMs = 300L

    /**
     * One shared Runnable instance lets cancelRunOnUIThread remove a pending retry before each new
     * attempt.
     */
    private val retryRunnable = Runnable { tryShow(source = "retry") }
    /**
     * Restored to retriesAllowed by every non-retry call and decremented once per scheduled retry.
     */
    private var retriesLeft = 0

    /**
     * Weak so a dismissed dialog is not kept alive here; set only after a successful show and
     * cleared in onClosed.
     */
    private var sheet: WeakReference<StableConnectionFirstHelpBottomSheet>? = null

    /** Whether the first-help sheet is currently on screen. */
    @JvmStatic
    fun isShowing(): Boolean = sheet?.get()?.isShowing == true

    /** Tries to show the sheet at launch; if it is shown, news is fetched once it closes. */
    @JvmStatic
    fun tryShowAtLaunch(): Boolean {
        tryShow(source = "launch")
        // This is true whenever the sheet is on screen after the attempt, including one shown
        // earlier. A deferred launch attempt returns false, so a later successful retry owes no
        // news.
        isNewsOwed = isShowing()
        return isNewsOwed
    }

    @JvmStatic
    fun tryShow(source: String) {
        // Cancelling first keeps at most one retry queued, even when an outside call arrives while
        // a retry is pending.
        AndroidUtilities.cancelRunOnUIThread(retryRunnable)
        // These early exits leave retriesLeft untouched and schedule nothing.
        if (!isDue() || isShowing()) return

        if (source != "retry") {
            retriesLeft = retriesAllowed
        }

        val blocker = showNow()
        if (blocker == null) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} shown | source:$source")
            }
            return
        }
        // Retries that stay blocked are not logged again, only the first deferral of an outside
        // call.
        if (source != "retry") {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} deferred | source:$source, blocker:$blocker")
            }
        }

        // An outside call sets 30, and each blocked attempt decrements before scheduling. The 30th
        // retry therefore finds 0 and stops, which is about 60 s at the 2 s delay.
        if (retriesLeft <= 0) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} retries exhausted | blocker:$blocker")
            }
            return
        }

        retriesLeft--
        val delay = if (blocker == "transition") retryDelayAfterTransitionMs else retryDelayMs
        AndroidUtilities.runOnUIThread(retryRunnable, delay)
    }

    /**
     * Set by tryShowAtLaunch and consumed once in onClosed.
     */
    private var isNewsOwed = false

    private fun isDue(): Boolean {
        return StableConnectionManager.isFirstHelpDue() &&
            UserConfig.selectedAccount.userConfig().isClientActivated()
    }

    /** @return the blocker the sheet could not be shown behind, or `null` once it is on screen. */
    private fun showNow(): String? {
        // Anything other than MainTabsActivity as the last fragment defers the sheet.
        val mainScreen = LaunchActivity.getSafeLastFragment() as? MainTabsActivity
            ?: return "not_on_main_screen"

        findBlocker(mainScreen)?.let { return it }

        val dialog = StableConnectionFirstHelpBottomSheet(mainScreen, ::onClosed)
        // A null from showDialog, with no known blocker found, is reported to Sentry and returned
        // as a blocker, so it is retried like the others.
        if (mainScreen.showDialog(dialog) == null) {
            SentryHelper.captureIssue(
                type = "stable_connection_first_help_show_refused",
                message = "The main screen refused the first help sheet with none of the known blockers up",
            )
            return "show_refused"
        }
        sheet = WeakReference(dialog)

        AnalyticsManager.trackEvent(AnalyticsEvent.StableConnectionFirstHelpShown)

        return null
    }

    private fun onClosed(action: String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} closed | action:$action")
        }
        AnalyticsManager.trackEvent(AnalyticsEvent.StableConnectionFirstHelpClosed(action))

        // Any close action except the sentinel is passed to the manager; the sentinel action is
        // only tracked.
        if (action != FIRST_HELP_SENTINEL) {
            StableConnectionManager.onFirstHelpClosed()
        }

        // Clearing the reference lets a later tryShow run again if the manager still reports the
        // help as due.
        sheet = null

        // Cleared before fetching so the news fetch happens once per launch-shown sheet; the
        // check-in sheet is offered only on a successful fetch.
        if (isNewsOwed) {
            isNewsOwed = false
            NewsAndUserActivityHelper.fetchNews(success = DailyCheckInHelper::tryToShowDailyCheckInBottomSheet)
        }
    }

    /** @return the first reason the sheet cannot be shown now, or `null` if nothing blocks it. */
    private fun findBlocker(mainScreen: MainTabsActivity): String? {
        // Checks run in order and the first match wins. Because "transition" sits after pause and
        // passcode, it only gets the short retry delay when neither of those matched. A null
        // parent layout also counts as a transition.
        val activity = LaunchActivity.instance ?: return "no_activity"

        val parent = mainScreen.getParentLayout()
        val dialogsActivity = mainScreen.getDialogsActivity()

        if (ApplicationLoader.mainInterfacePaused || mainScreen.isPaused()) {
            return "paused"
        }

        if (SharedConfig.isWaitingForPasscodeEnter || AndroidUtilities.needShowPasscode()) {
            return "passcode"
        }

        if (parent == null
            || parent.isTransitionAnimationInProgress
            || parent.isSwipeInProgress
        ) {
            return "transition"
        }

        if (VoIPService.getSharedInstance() != null || GroupCallActivity.groupCallInstance != null) {
            return "call"
        }

        if (activity.visibleDialog != null || activity.isLanguageAlertPending) {
            return "activity_dialog"
        }

        if (activity.isForkPremiumInStack()) {
            return "premium_screen"
        }

        if (mainScreen.visibleDialog != null || mainScreen.hasShownSheet()) {
            return "main_screen_dialog"
        }

        if (mainScreen.isTabsManageHintVisible()) {
            return "tabs_hint"
        }

        // The sheet needs the chat list to be the visible tab.
        if (dialogsActivity == null || mainScreen.getCurrentVisibleFragment() != dialogsActivity) {
            return "not_on_chat_list"
        }

        // Even on the chat list, the fork banner must be on screen.
        if (!dialogsActivity.isForkBannerOnScreen()) {
            return "chat_list_busy"
        }

        if (AuthHelper.isAuthProcessing()) {
            return "auth"
        }
        if (PremiumOfferHelper.isWelcomeFlowRunning) {
            return "welcome_offer"
        }
        if (AdsManager.isAuthDialogShown) {
            return "auth_dialog"
        }
        if (AdsRewardHelper.hasActiveRewardedShow()) {
            return "rewarded_ad"
        }
        if (DailyCheckInHelper.isRunning) {
            return "daily_checkin"
        }
        // Any stage of the news flow, whether fetching, due or shown, blocks the sheet.
        if (NewsAndUserActivityHelper.isNewsFetching()
            || NewsAndUserActivityHelper.getShouldShowNews()
            || NewsAndUserActivityHelper.isNewsDialogPendingOrShown()
        ) {
            return "news"
        }

        // Window focus is checked last, after every other known blocker.
        if (!activity.hasWindowFocus()) {
            return "no_window_focus"
        }

        return null
    }

    /**
     * Compared against the close action in onClosed.
     */
    private const val FIRST_HELP_SENTINEL = "other"
}
