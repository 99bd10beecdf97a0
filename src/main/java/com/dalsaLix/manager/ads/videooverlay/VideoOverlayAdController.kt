/*
 * Shows one ad card at a time over the viewer's full-screen video. It chooses when each card
 * appears by play time rather than wall time. onMediaChanged opens or ends a Session for each
 * eligible video. updateCounting decides whether the slot clock runs, and reschedule posts a
 * single tick for the next due slot. onTick hands the due slot to runSlot, which either waits for
 * the ad pool through adLoaded notifications or picks an ad and wraps it in a Bulletin. Every path
 * that hides a card schedules the next slot one between-delay away and releases the ad only after
 * its view leaves the window.
 */
package com.dalsaLix.manager.ads.videooverlay

import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.manager.MessagesControllerNavigationSource
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.AdsPlacementVisibility
import com.dalsaLix.manager.ads.ResolvedSlotBlock
import com.dalsaLix.manager.ads.config.VideoOverlayTiming
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.ads.AdVideoOverlayView
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import java.util.concurrent.TimeUnit
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.DialogObject
import org.telegram.messenger.FileLog
import org.telegram.messenger.MessageObject
import org.telegram.messenger.NotificationCenter
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.LaunchActivity

/**
 * The video overlay ad behaviour.
 *
 * One instance drives the whole viewer. A session is a single video: it rolls the
 * slot clock, waits for the ad pool to fill, shows a creative and schedules the
 * next roll. Ending the session cancels all of it.
 */
class VideoOverlayAdController(
    private val host: Host,
) {

    /** What the controller needs from the photo viewer. */
    interface Host {
        /** The viewer's root container: where the card appears and its window check. */
        val containerView: FrameLayout?

        val resourcesProvider: Theme.ResourcesProvider?

        /** The viewer layers cards only over a full-screen video. */
        val isFullscreenShown: Boolean

        /** True while the player sits in picture-in-picture instead of the viewer. */
        val isInPictureInPicture: Boolean

        val isVideoPlaying: Boolean

        /**
         * Passed to slot resolution and ad picking; while it is true, requestLoadIfNeeded never
         * asks for a load.
         */
        val isTelegramAdPresent: Boolean

        /**
         * Pauses the viewer's video while the card's menu is open.
         *
         * @return true if this call is the one that paused the video, so that only
         * then it is resumed afterwards
         */
        fun pauseVideoForMenu(): Boolean

        /**
         * Called only from onMenuHidden, and only when pauseVideoForMenu returned true for the
         * menu that is closing.
         */
        fun resumeVideoAfterMenu()

        /** A creative asked to open a deep link: close the viewer so it can run. */
        fun closeViewer()
    }

    private val taggedTimber = TaggedTimber("Ads VIDEO_OVERLAY")

    /**
     * Fed with elapsedRealtime, which keeps running through deep sleep, while card display times
     * use uptimeMillis.
     */
    private val clock = VideoOverlaySlotClock(SystemClock::elapsedRealtime)

    /**
     * Null whenever no eligible video is open; nearly every entry point returns early on null.
     */
    private var session: Session? = null
    /**
     * Non-null only while a card is on screen; during that time the clock is stopped and no tick
     * is posted.
     */
    private var card: ShownCard? = null

    /** The ad most recently shown, kept so the picker does not repeat it. */
    private var lastShownAd: AdHolder? = null

    /**
     * A single instance, so cancelRunOnUIThread can remove any pending post before a new one is
     * made.
     */
    private val tickRunnable = Runnable { onTick() }
    private val autoHideRunnable = Runnable {
        // Hide but keep counting, so the slot schedule is not kept waiting.
        hideCard(animated = true, reason = "max_display")
        // The card is gone by now, so this restarts counting toward the next slot if playback
        // still allows it.
        updateCounting()
    }

    /** Re-checks the counting whenever the container is laid out again. */
    private val containerLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        updateCounting()
    }

    /**
     * Kept so the listener is removed from the view it was added to, even if the host later
     * returns another container.
     */
    private var observedContainer: View? = null

    /**
     * The last picture-in-picture state seen. It is seeded at session start, so a session that
     * begins in picture-in-picture does not count as entering it.
     */
    private var wasInPictureInPicture = false

    /** Whether the card's menu paused the viewer's video. */
    private var isVideoPausedForMenu = false

    /**
     * Reacts only to adLoaded events whose first argument is the VIDEO_OVERLAY placement; missing
     * arguments give a null placement and are ignored.
     */
    private val poolObserver = NotificationCenter.NotificationCenterDelegate { id, _, args ->
        if (id == NotificationCenter.adLoaded) {
            val placement = args?.getOrNull(0) as? AdPlacement

            if (placement == AdPlacement.VIDEO_OVERLAY) {
                onPoolFilled()
            }
        }
    }

    /**
     * Non-null exactly while poolObserver is registered, which keeps observePool from adding it
     * twice.
     */
    private var observedNotificationCenter: NotificationCenter? = null

    /**
     * Called when the viewer switches to another media. Decides whether a new
     * session starts.
     */
    fun onMediaChanged(messageObject: MessageObject?) {
        // A null media gives a null reason and a null eligible value, so the current session
        // simply ends; for example, a round video gives "round video", and any session is ended.
        val reason = messageObject?.let { ineligibilityReason(it) }
        val eligible = messageObject?.takeIf { reason == null }

        // Log why a video gets no overlay.
        if (messageObject != null && reason != null && isVideoLike(messageObject)) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} " +
                    "onMediaChanged() | not eligible: $reason" +
                    " | dialogId: ${messageObject.dialogId}, messageId: ${messageObject.id}")
            }
        }

        val current = session

        // The same dialog and message keep the running session untouched, so re-selecting the
        // playing video does not reset its clock. Any other case ends the current session (a no-op
        // when none exists) and starts a new one only for eligible media.
        if (eligible == null || current == null || !current.isFor(eligible)) {
            endSession(animated = true, reason = "media_changed")

            if (eligible != null) {
                startSession(eligible)
            }
        }
    }

    fun onPlaybackChanged() {
        // Play and pause only change whether the clock counts; they never start or end a session.
        updateCounting()
    }

    /** Called when the viewer hides itself without a media change. */
    fun onViewerHidden() {
        // Not animated, since the viewer itself is going away.
        endSession(animated = false, reason = "viewer_hidden")
    }

    /**
     * Read on each call, so a config change applies to the next delay or check computed.
     */
    private fun getTiming(): VideoOverlayTiming =
        AdsManager.getAdsConfig().videoOverlayTiming

    /** Returns why the media gets no overlay, or null if it is eligible. */
    private fun ineligibilityReason(messageObject: MessageObject): String? {
        // The first matching check names the reason, so a disabled placement is reported before
        // any media type. Duration is compared in seconds; for example, 12.7 s against a minimum
        // of 15 yields "duration 12 < 15". The subscription check runs last.
        return when {
            !AdsManager.isPlacementEnabled(AdPlacement.VIDEO_OVERLAY) -> "placement disabled"
            messageObject.isRoundVideo -> "round video"
            messageObject.isLivePhoto -> "live photo"
            messageObject.isGif -> "gif"
            !messageObject.isVideo -> "not a video"
            messageObject.isStory -> "story"
            messageObject.isSponsored -> "sponsored"
            DialogObject.isEncryptedDialog(messageObject.dialogId) -> "secret chat"
            messageObject.duration < getTiming().minVideoDurationSeconds ->
                "duration ${messageObject.duration.toInt()} < ${getTiming().minVideoDurationSeconds}"
            ForkPremiumHelper.hasAnySubscription() -> "subscription"
            else -> null
        }
    }

    /**
     * Used only to decide whether an ineligible media is worth logging.
     */
    private fun isVideoLike(messageObject: MessageObject) =
        messageObject.isVideo || messageObject.isRoundVideo ||
            messageObject.isGif || messageObject.isLivePhoto

    /* region Session */

    private fun startSession(messageObject: MessageObject) {
        // A new Session starts with zero pool retries, no waiting slot and no load requested.
        val newSession = Session(messageObject.dialogId, messageObject.id)

        session = newSession
        // Each video waits out the start delay first.
        clock.reset(TimeUnit.SECONDS.toMillis(getTiming().startDelaySeconds.toLong()))
        // Records the current picture-in-picture state, so updateCounting only reacts to later
        // changes.
        wasInPictureInPicture = host.isInPictureInPicture
        AdsPlacementVisibility.onVideoOverlayOpened(newSession.dialogId)
        // From here on, every relayout of the container re-runs updateCounting.
        observeContainer()

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} " +
                    "startSession() | dialogId: ${newSession.dialogId}" +
                    ", messageId: ${newSession.messageId}, duration: ${messageObject.duration}" +
                    ", cardsShown: ${cardTally.shownIn(newSession.dialogId, newSession.messageId)}" +
                    ", timing: ${getTiming()}"
            )
        }

        // Makes the first counting decision; when counting starts it also asks once for an ad
        // load.
        updateCounting()
    }

    private fun endSession(animated: Boolean, reason: String) {
        // Does nothing when no session is open, so repeated end calls have no effect.
        val current = session ?: return

        // Cleared before hideCard runs, so hideCard does not schedule a next slot for a session
        // that is ending.
        session = null
        isVideoPausedForMenu = false
        AndroidUtilities.cancelRunOnUIThread(tickRunnable)
        hideCard(animated, reason)
        // Reports a missed slot only if one was waiting for the pool.
        giveUpWaitingSlot(current)
        clock.setCounting(false)
        stopObservingContainer()
        // Cleared so the next video may show the same creative again.
        lastShownAd = null
        wasInPictureInPicture = false
        AdsPlacementVisibility.onVideoOverlayClosed()

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} " +
                    "endSession() | reason: $reason, dialogId: ${current.dialogId}" +
                    ", messageId: ${current.messageId}, playedMs: ${clock.playedMs()}"
            )
        }
    }

    /** A slot still waiting for the pool is reported as missed and the wait ends. */
    private fun giveUpWaitingSlot(current: Session) {
        // Nothing to report unless a slot is parked waiting for the pool.
        val slotBlock = current.waitingSlotBlock ?: return

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} " +
                    "giveUpWaitingSlot() | dialogId: ${current.dialogId}" +
                    ", retries: ${current.poolRetries}, slotBlock: $slotBlock"
            )
        }

        AdsManager.trackVideoOverlaySlotMissed(current.dialogId, slotBlock)
        AdsPlacementVisibility.onVideoOverlaySlotEnded()
        // Resets the retry count and stops listening for adLoaded.
        endPoolWait(current)
    }

    /* endregion */

    /* region Clock */

    private fun runSlot() {
        // Runs a slot that has come due: it either parks the slot until the pool has ads, or tries
        // to show one card and, failing that, schedules the next slot.
        val current = session ?: return

        val subscribed = ForkPremiumHelper.hasAnySubscription()

        // A subscription taken out mid-session ends the whole session instead of only skipping
        // this slot.
        if (subscribed) {
            endSession(animated = false, reason = "subscription")
            return
        }

        val telegramAdPresent = host.isTelegramAdPresent
        val placement = AdPlacement.VIDEO_OVERLAY
        val slotBlock = AdsManager.resolveSlotBlockReason(placement, current.dialogId, telegramAdPresent)

        // VideoOverlaySlotPolicy decides from the block reason and the retries so far whether the
        // slot waits for the pool instead of being resolved now.
        if (VideoOverlaySlotPolicy.isWorthRetrying(slotBlock, current.poolRetries)) {
            waitForPool(current, slotBlock)
            return
        }

        // Any earlier wait ends here, so a later empty pool starts counting retries from zero
        // again.
        endPoolWait(current)

        // lastShownAd is passed so the picker can avoid a repeat; the result may be null.
        val ad = AdsManager.getAdForPlacement(placement, lastShownAd, current.dialogId, telegramAdPresent)

        // The slot is reported as ended whether or not an ad was found.
        AdsPlacementVisibility.onVideoOverlaySlotEnded()

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} " +
                    "runSlot() | dialogId: ${current.dialogId}, playedMs: ${clock.playedMs()}" +
                    ", isTelegramAdPresent: $telegramAdPresent, slotBlock: $slotBlock, ad: $ad"
            )
        }

        // No card appeared: schedule the next slot and keep counting.
        if (ad == null || !showCard(current, ad)) {
            // When showCard succeeds, it has already stopped the clock, and the next slot is
            // scheduled when the card hides. Here the policy derives the delay from the block
            // reason, the between-delay and the placement's own time until it may show.
            clock.scheduleNextSlot(VideoOverlaySlotPolicy.nextSlotDelayMs(
                slotBlock = slotBlock,
                intervalGapMs = betweenDelayMs(),
                scheduledIntervalMs = AdsManager.getTimeUntilCanShowAdForPlacementMs(placement),
            ))

            // Skipped while a Telegram ad is present, matching the guard inside
            // requestLoadIfNeeded.
            if (!telegramAdPresent) {
                requestLoadIfNeeded(current)
            }

            updateCounting()
            // Counting may already be on, so updateCounting alone might not post a tick;
            // reschedule posts it for the new slot time.
            reschedule()
        }
    }

    /** Empty pool: keep the slot waiting instead of skipping it. */
    private fun waitForPool(current: Session, slotBlock: ResolvedSlotBlock) {
        // Counted per session and reset by endPoolWait once the slot resolves.
        current.poolRetries++
        current.waitingSlotBlock = slotBlock
        // Ask again after the retry delay.
        clock.scheduleNextSlot(TimeUnit.SECONDS.toMillis(getTiming().retryDelaySeconds.toLong()))

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} " +
                    "waitForPool() | pool empty, asking again | retry: ${current.poolRetries}" +
                    " of 6, dialogId: ${current.dialogId}" +
                    ", playedMs: ${clock.playedMs()}, nextSlotAtMs: ${clock.nextSlotAtMs}"
            )
        }

        // An adLoaded event for this placement can cut the retry delay short through onPoolFilled.
        observePool()
        reschedule()

        AdsManager.rememberCasPoolWaiter(AdPlacement.VIDEO_OVERLAY)

        // Only the first retry requests a load.
        if (current.poolRetries == 1) {
            requestLoadIfNeeded(current)
        }
    }

    /**
     * Always called when a wait ends, whether the slot was resolved or given up.
     */
    private fun endPoolWait(current: Session) {
        current.poolRetries = 0
        current.waitingSlotBlock = null
        stopObservingPool()
    }

    private fun onPoolFilled() {
        val current = session ?: return
        // Ignores loads that arrive when no slot is parked, such as a load that finishes after the
        // slot already ran.
        current.waitingSlotBlock ?: return

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} " +
                    "onPoolFilled() | slot due now | retry: ${current.poolRetries}" +
                    ", playedMs: ${clock.playedMs()}"
            )
        }

        // Makes the slot due at once; onTick still requires counting and no card, so if playback
        // is paused the slot runs as soon as counting resumes.
        clock.scheduleNextSlot(0)
        onTick()
    }

    private fun updateCounting() {
        // The single gate for the clock: it combines picture-in-picture, full-screen state,
        // playback and the per-video card limit.
        val current = session ?: return
        val isInPictureInPicture = host.isInPictureInPicture

        // Entering picture-in-picture drops the card and the waiting slot.
        if (isInPictureInPicture != wasInPictureInPicture) {
            wasInPictureInPicture = isInPictureInPicture

            if (isInPictureInPicture) {
                hideCard(animated = false, reason = "picture_in_picture")
                // Any parked slot is reported as missed and stops waiting for the pool.
                giveUpWaitingSlot(current)
                // Left in the clock, the first slot would come due the moment the
                // viewer comes back, with no start delay at all.
                clock.reset(TimeUnit.SECONDS.toMillis(getTiming().startDelaySeconds.toLong()))
            }
        }

        val allowed = host.isFullscreenShown && !isInPictureInPicture

        // A card left showing outside full screen, or in picture-in-picture, is removed without
        // animation.
        if (card != null && !allowed) {
            hideCard(animated = false, reason = "off_screen")
        }

        // For example, with maxCardsPerVideo at 2 and two cards already tallied for this chat and
        // message, this stays false for that video. The tally lives in the companion object, so it
        // also persists when the same video is opened again.
        val shouldCount = card == null && allowed
            && host.isVideoPlaying && !isCardLimitReached(current)
        // Asked once per session, early enough for the pool to fill before
        // the first slot needs it.
        if (shouldCount && !current.isLoadRequested) {
            current.isLoadRequested = true
            requestLoadIfNeeded(current)
        }

        // Acts only on a change, so an unchanged state does not repost the tick.
        if (shouldCount != clock.isCounting) {
            clock.setCounting(shouldCount)
            reschedule()
        }
    }

    /**
     * Compares the shared tally with the configured limit for this chat and message.
     */
    private fun isCardLimitReached(current: Session) =
        cardTally.shownIn(current.dialogId, current.messageId) >= getTiming().maxCardsPerVideo

    private fun reschedule() {
        // Cancelling first keeps at most one tick pending.
        AndroidUtilities.cancelRunOnUIThread(tickRunnable)

        if (session != null && card == null && clock.isCounting) {
            AndroidUtilities.runOnUIThread(tickRunnable, clock.msUntilNextSlot())
        }
    }

    private fun onTick() {
        // A tick posted before a card appeared, or before counting stopped, does nothing.
        if (session == null || card != null || !clock.isCounting) {
            return
        }

        // Re-checks state first, since playback or full-screen may have changed without a
        // callback.
        updateCounting()

        if (clock.isCounting) {
            // A tick that fires early, while time is still left, just posts itself again for the
            // remainder.
            if (clock.msUntilNextSlot() > 0L) {
                reschedule()
            } else {
                runSlot()
            }
        }
    }

    /* endregion */

    /* region Card */

    private fun showCard(current: Session, lastShownAd: AdHolder): Boolean {
        // The parameter shadows the field of the same name; the field this.lastShownAd is set only
        // once the card is up.
        val containerView = host.containerView

        // Without a window, the ad is released and false is returned, so runSlot schedules the
        // next slot instead.
        if (containerView == null || !containerView.isAttachedToWindow) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} " +
                    "showCard() | player has no window, slot dropped | ad: $lastShownAd")
            }

            releaseAd(lastShownAd)
            return false
        }

        val placement = AdPlacement.VIDEO_OVERLAY

        // Marks the ad as pending; releaseAd removes the mark on every exit path.
        AdsManager.markAdHolderAsPending(placement, lastShownAd)

        return try {
            val timing = getTiming()
            val card = AdVideoOverlayView(
                context = containerView.context,
                resourcesProvider = host.resourcesProvider,
                isLargeFormat = AdsManager.getAdsConfig().isVideoOverlayLargeFormat,
                listener = cardListener,
            )

            // bind returns the view that renderAd fills for this ad.
            val boundView = card.bind(lastShownAd, timing.minDisplaySeconds, timing.maxDisplaySeconds)
            boundView.navigationSource =
                MessagesControllerNavigationSource.fromFragment(LaunchActivity.getLastFragment())

            // A render failure hides the card only if the same ad is still on screen; failures for
            // older cards are ignored.
            AdsManager.renderAd(
                adPlacement = placement,
                adHolder = lastShownAd,
                adView = boundView,
                callback = { failedAd ->
                    val onScreen = this.card
                    if (onScreen?.ad?.isSameAd(failedAd) == true) {
                        hideCard(animated = true, reason = "show_failed")
                    }
                },
            )

            card.onRendered(lastShownAd)

            val bulletin = Bulletin.make(containerView, card, -1)
                .hideAfterBottomSheet(false)
                .skipShowAnimation()

            // Keeps the bulletin from hiding on its own as it is shown.
            bulletin.setCanHideOnShow = false

            val shownCard = ShownCard(
                ad = lastShownAd,
                view = card,
                bulletin = bulletin,
                maxDisplayMs = TimeUnit.SECONDS.toMillis(timing.maxDisplaySeconds.toLong()),
            )

            // Covers hides that do not go through hideCard, such as another bulletin replacing
            // this one.
            bulletin.setOnHideListener { onBulletinHidden(shownCard) }
            // Set before show, so the identity check in onBulletinHidden matches this card;
            // counting then stops and any pending tick is dropped.
            this.card = shownCard
            this.lastShownAd = lastShownAd
            clock.setCounting(false)
            AndroidUtilities.cancelRunOnUIThread(tickRunnable)

            bulletin.show()
            // For example, a maxDisplaySeconds of 10 hides the card after 10000 ms of unpaused
            // display.
            scheduleAutoHide(shownCard)

            // Counted only after the card is shown; this count feeds isCardLimitReached.
            val shownInVideo = cardTally.recordShown(current.dialogId, current.messageId)

            AdsManager.onVideoOverlayCardShown()

            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} " +
                        "showCard() | shown | cardsInVideo: $shownInVideo of ${timing.maxCardsPerVideo}, ad: $lastShownAd"
                )
            }

            true
        } catch (error: Throwable) {
            FileLog.e(error, false)

            SentryHelper.captureIssue(
                type = "video_overlay_ad_show_failed",
                message = "A creative taken for a video overlay slot could not be shown",
                tags = mapOf("ad_provider" to AdsManager.getProviderForAnalytics(lastShownAd)),
                throwable = error,
            )

            // The card field is non-null only if the failure came after this.card was assigned.
            card?.let {
                card = null
                it.bulletin.hide(false, 0)
            }

            releaseAd(lastShownAd)
            false
        }
    }

    private fun hideCard(animated: Boolean, reason: String) {
        // Returns when no card is showing, so repeated hides do nothing.
        val onScreen = card ?: return

        // Cleared first, so the hide listener that the bulletin fires sees a different card and
        // returns early.
        card = null
        AndroidUtilities.cancelRunOnUIThread(autoHideRunnable)
        onScreen.view.dismissMenu()
        onScreen.bulletin.hide(animated, if (animated) -1L else 0)
        // The ad is released once the card leaves the window.
        releaseWhenDetached(onScreen)

        // Schedules the next slot but does not restart counting; callers follow up with
        // updateCounting when they need it.
        if (session != null) {
            clock.scheduleNextSlot(betweenDelayMs())
        }

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} " +
                "hideCard() | reason: $reason, ad: ${onScreen.ad}")
        }
    }

    private fun onBulletinHidden(card: ShownCard) {
        // A card already hidden through hideCard() is no longer the current one.
        if (this.card !== card) {
            // Otherwise the release and slot scheduling would run a second time for this card.
            return
        }

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} " +
                "onBulletinHidden() | replaced by another bulletin | ad: ${card.ad}")
        }

        // Handles the same cleanup as hideCard for a card that was hidden from outside, then lets
        // counting resume.
        this.card = null
        AndroidUtilities.cancelRunOnUIThread(autoHideRunnable)
        releaseWhenDetached(card)

        if (session != null) {
            clock.scheduleNextSlot(betweenDelayMs())
        }

        updateCounting()
    }

    private val cardListener = object : AdVideoOverlayView.Listener {
        override fun onCloseClicked() {
            // A user close schedules the next slot one between-delay away, like any other hide.
            hideCard(animated = true, reason = "closed")
            updateCounting()
        }

        override fun onAdClicked(holder: AdHolder) {
            // Only own ads with a click action or an "ime:" link close the viewer; other clicks
            // leave it open.
            if (opensInsideApp(holder)) {
                // A deep link hands over to another screen: out of the viewer first.
                AndroidUtilities.runOnUIThread { host.closeViewer() }
            }
        }

        override fun onMenuShown() {
            // Freeze the auto-hide while the menu is open.
            card?.let { pauseDisplay(it) }

            isVideoPausedForMenu = host.pauseVideoForMenu()
        }

        override fun onMenuHidden() {
            card?.let { resumeDisplay(it) }

            // Resumes only a pause this controller caused, so a video the user had already paused
            // stays paused.
            if (isVideoPausedForMenu) {
                isVideoPausedForMenu = false
                host.resumeVideoAfterMenu()
            }
        }
    }

    private fun pauseDisplay(card: ShownCard) {
        // -1 means not paused, so a second pause keeps the first start time.
        if (card.pausedAtMs != -1L) {
            return
        }

        // Records when the pause began and stops the auto-hide, so the paused time does not count
        // toward the display limit.
        card.pausedAtMs = SystemClock.uptimeMillis()
        AndroidUtilities.cancelRunOnUIThread(autoHideRunnable)
        card.view.setTimerPaused(true)
    }

    private fun resumeDisplay(card: ShownCard) {
        if (card.pausedAtMs == -1L) {
            return
        }

        // For example, a card with a 10000 ms limit that was paused from 4000 to 7000 ms has 3000
        // ms added to pausedTotalMs; at 7000 ms, remainingDisplayMs gives 10000 - (7000 - 3000) =
        // 6000.
        card.pausedTotalMs += SystemClock.uptimeMillis() - card.pausedAtMs
        card.pausedAtMs = -1L
        card.view.setTimerPaused(false)
        scheduleAutoHide(card)
    }

    private fun opensInsideApp(holder: AdHolder): Boolean {
        // Ads that are not own ads, or that have no asset data, never count as in-app links.
        val data = holder.ownAd?.assets?.data ?: return false

        return data.clickAction != null || data.clickUrl.startsWith("ime:", ignoreCase = true)
    }

    private fun scheduleAutoHide(card: ShownCard) {
        AndroidUtilities.cancelRunOnUIThread(autoHideRunnable)
        // The delay is clamped at zero, so a card past its limit hides on the next run of the UI
        // loop.
        AndroidUtilities.runOnUIThread(
            autoHideRunnable,
            card.remainingDisplayMs().coerceAtLeast(0),
        )
    }

    /** Releases the card's ad once its view has left the window. */
    private fun releaseWhenDetached(card: ShownCard) {
        // Posted so the bulletin's hide has begun first. A view that is already detached is
        // released at once; otherwise release waits for the detach event.
        AndroidUtilities.runOnUIThread(
            {
                val view = card.view

                if (!view.isAttachedToWindow) {
                    // isReleased keeps the retire and release steps to once per card across both
                    // paths.
                    if (!card.isReleased) {
                        card.isReleased = true
                        retireShownAd(card)
                        releaseAd(card.ad)
                    }

                    return@runOnUIThread
                }

                view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {

                    override fun onViewAttachedToWindow(attachedView: View) {
                    }

                    override fun onViewDetachedFromWindow(detachedView: View) {
                        view.removeOnAttachStateChangeListener(this)

                        if (!card.isReleased) {
                            card.isReleased = true
                            retireShownAd(card)
                            releaseAd(card.ad)
                        }
                    }
                })
            }
        )

        // After 30 seconds, any card whose ad is still not released is reported.
        AndroidUtilities.runOnUIThread(
            { reportIfNotReleased(card) },
            30_000L,
        )
    }

    /** Reports a card whose ad was not released in time. */
    private fun reportIfNotReleased(card: ShownCard) {
        // Released cards need no report.
        if (card.isReleased) {
            return
        }

        SentryHelper.captureIssue(
            type = "video_overlay_creative_not_released",
            message = "A creative of a hidden video overlay card was never released",
            tags = mapOf(
                "ad_provider" to AdsManager.getProviderForAnalytics(card.ad),
                "view_attached" to card.view.isAttachedToWindow.toString(),
            ),
        )
    }

    /**
     * Reports a card that stayed on screen while its network never reported the
     * impression, once per network.
     */
    internal fun retireShownAd(card: ShownCard) {
        // Includes paused time, so a card held open by its menu counts its full time on screen.
        val onScreenMs = card.onScreenMs()
        // Cards on screen for less than two seconds are left alone.
        if (onScreenMs < 2_000) return

        val shownAd = card.ad
        // Continues only when AdsManager reports that the ad was retired without a recorded
        // impression.
        if (!AdsManager.retireShownVideoOverlayAd(shownAd)) return

        // Ads without source info are grouped under "none".
        val networkName = shownAd.casContentInfo?.sourceName ?: "none"

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.w(
                "${taggedTimber.tagPrefix} " +
                    "retireShownAd() | impression not reported | " +
                    "network: $networkName, onScreenMs: $onScreenMs"
            )
        }

        // The set is shared by the whole process, so each network name is reported only once per
        // process.
        if (networksWithoutImpression.add(networkName)) {
            SentryHelper.captureIssue(
                type = "video_overlay_impression_not_reported",
                message = "A video overlay card stayed on screen, yet its network never reported the impression",
                tags = mapOf(
                    "ad_provider" to AdsManager.getProviderForAnalytics(shownAd),
                    "ad_network" to networkName,
                ),
            )
        }
    }

    /**
     * Tracks one shown card's display time in uptimeMillis, along with its pause state and whether
     * its ad has been released.
     */
    internal class ShownCard(
        val ad: AdHolder,
        val view: AdVideoOverlayView,
        val bulletin: Bulletin,
        private val maxDisplayMs: Long,
    ) {
        private val shownAtMs = SystemClock.uptimeMillis()

        var pausedTotalMs = 0L

        /**
         * -1 while not paused; otherwise the uptime at which the current pause began.
         */
        var pausedAtMs = -1L

        var isReleased = false

        /**
         * Subtracts only completed pauses; during an open pause, the auto-hide is cancelled, and
         * resumeDisplay reschedules it from the new total.
         */
        fun remainingDisplayMs() =
            maxDisplayMs - (SystemClock.uptimeMillis() - shownAtMs - pausedTotalMs)

        /** Time since the card was shown, pauses included. */
        fun onScreenMs() = SystemClock.uptimeMillis() - shownAtMs
    }

    /* endregion */

    internal fun releaseAd(holder: AdHolder) {
        // Removes the pending mark first, then releases expired own ads differently from other
        // ads.
        val placement = AdPlacement.VIDEO_OVERLAY

        AdsManager.deMarkAdHolderAsPending(placement, holder)

        if (AdsManager.isOwnAdExpired(holder)) {
            AdsManager.releaseExpiredOwnAd(placement, holder)
        } else {
            AdsManager.clearAd(placement, holder)
        }
    }

    /**
     * For example, a betweenDelaySeconds of 30 gives 30000 ms.
     */
    private fun betweenDelayMs() =
        TimeUnit.SECONDS.toMillis(getTiming().betweenDelaySeconds.toLong())

    private fun requestLoadIfNeeded(current: Session) {
        // Skipped while a Telegram ad is present, while a load is already running, or when the
        // placement may not load for this chat.
        if (host.isTelegramAdPresent) {
            return
        }

        val placement = AdPlacement.VIDEO_OVERLAY

        if (AdsManager.getLoadingAdState(placement)) {
            return
        }

        if (AdsManager.canLoadAdForPlacement(placement, current.dialogId)) {
            AdsManager.loadAd(placement, current.dialogId)
        }
    }

    /* region Pool observation */

    private fun observePool() {
        // Already observing, so a second registration is avoided.
        if (observedNotificationCenter != null) {
            return
        }

        // The center is kept so the observer is removed from that same instance later.
        val center = notificationCenter()
        center.addObserver(poolObserver, NotificationCenter.adLoaded)
        observedNotificationCenter = center
    }

    private fun stopObservingPool() {
        // Safe to call when not observing, since a null center skips the removal.
        observedNotificationCenter?.removeObserver(poolObserver, NotificationCenter.adLoaded)
        observedNotificationCenter = null
    }

    /* endregion */

    private fun observeContainer() {
        // Without a container, no relayout checks are made for this session.
        val container = host.containerView ?: return

        // The same container keeps its single listener, so it is not added twice.
        if (observedContainer === container) {
            return
        }

        stopObservingContainer()
        container.addOnLayoutChangeListener(containerLayoutListener)
        observedContainer = container
    }

    private fun stopObservingContainer() {
        observedContainer?.removeOnLayoutChangeListener(containerLayoutListener)
        observedContainer = null
    }

    /**
     * Identifies a session by chat and message id, and holds the per-video load and pool-wait
     * state.
     */
    private class Session(val dialogId: Long, val messageId: Int) {

        /**
         * Set once the first load request for this video has been made, so counting restarts do
         * not ask again.
         */
        var isLoadRequested = false

        var poolRetries = 0

        /**
         * Non-null while a due slot waits for the pool; it holds the block reason that triggered
         * the wait.
         */
        var waitingSlotBlock: ResolvedSlotBlock? = null

        fun isFor(messageObject: MessageObject) =
            dialogId == messageObject.dialogId && messageId == messageObject.id
    }

    /**
     * Shared by every controller instance in the process, so card counts and network reports
     * outlive a single viewer.
     */
    private companion object {
        /** Cards shown per video, keyed by chat and message. */
        val cardTally = VideoOverlayCardTally()

        /** Networks already reported for a missing impression, kept once per network. */
        val networksWithoutImpression = HashSet<String>()
    }
}
