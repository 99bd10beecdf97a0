/*
 * Shows the daily check-in offer as a bottom sheet: a list with a header, day-by-day progress,
 * reward and benefit rows, and a claim button pinned at the bottom. Pressing the button tracks the
 * click and starts the rewarded-ad flow for the status's next expected ad type. Ad callbacks drive
 * the button's loading state through two flags. After a tracked ad the status is reloaded, and the
 * sheet dismisses and routes to the boosts screen, a congratulation bulletin or the rolling gift.
 * User closes record analytics and the last-show time, and list scrolling moves a shared
 * scrollOffsetY that places the action bar, underlay, drawn background and status bar style.
 */
package com.dalsaLix.ui.daily_checkin

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.pxToDp
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.recycler.SimpleRecyclerListView
import com.dalsaLix.fork.recycler.item.DailyProgressItem
import com.dalsaLix.fork.recycler.item.HeaderWithLottieItem
import com.dalsaLix.fork.recycler.item.IconSectionItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.helper.reward.AdsLoadingCallbacks
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper
import com.dalsaLix.manager.ads.toAdRewardedType
import com.dalsaLix.model.daily_checkin.DailyCheckInVerdict
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.DailyLineAlertClaimClicked
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.DailyLineAlertClosed
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.DailyLineAlertOpened
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatus
import com.dalsaLix.storage.domain.storage.DailyCheckInPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.MvpBottomSheet
import com.dalsaLix.utils.extentions.common.identityTag
import com.dalsaLix.utils.extentions.common.showForkErrorBulletin
import com.dalsaLix.utils.extentions.common.showForkPremiumBulletin
import com.dalsaLix.utils.extentions.common.showLooperToast
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper

import kotlin.math.min

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.BoostsActivity
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.LaunchActivity
import org.telegram.ui.Stories.recorder.ButtonWithCounterView

import timber.log.Timber

/**
 * The constructor status is never reassigned: the list rows, the analytics day number and the
 * cooldown check in show all read it, while the post-ad refresh works on a freshly loaded status
 * instead.
 */
class DailyCheckInBottomSheet(
    private val dailyCheckInStatus: DailyCheckInStatus,
    private val fragment: BaseFragment,
    private val needShowConfirmationForExit: Boolean,
    private val openSource: DailyLineAlertOpened.Source,
) :
    MvpBottomSheet(fragment.parentActivity, true),
    AdapterDelegate,
    KoinComponent {

    companion object {
        /**
         * Passes its four arguments unchanged to the constructor.
         */
        fun newInstance(
            dailyCheckInStatus: DailyCheckInStatus,
            fragment: BaseFragment,
            needShowConfirmationForExit: Boolean,
            openSource : DailyLineAlertOpened.Source
        ): DailyCheckInBottomSheet = DailyCheckInBottomSheet(dailyCheckInStatus, fragment, needShowConfirmationForExit, openSource)
    }

    private val dailyCheckInPreferenceHelper by inject<DailyCheckInPreferenceHelper>()
    private val resourceManager by inject<ResourceManager>()

    /**
     * These views come from their init functions through resettableLazy; setupColors in init reads
     * underlay, bottomButtonContainer and actionBar, so those are created before rootView adds
     * them.
     */
    private val actionBar by resettableLazy { initActionBar() }
    private val underlay by resettableLazy { initUnderlay() }
    private val listView by resettableLazy { initListView() }
    private val bottomButtonContainer by resettableLazy { initBottomButtonContainer() }
    private val buttonAction by resettableLazy { initButtonAction() }
    /**
     * Pixels; init converts it to dp because LayoutHelper margins and heights are given in dp.
     */
    private val actionBarHeight by resettableLazy { ActionBar.getCurrentActionBarHeight() }

    /**
     * Set while RootView changes padding inside onMeasure, so RootView.requestLayout drops the
     * layout request those padding changes would cause during measuring.
     */
    private var ignoreLayout = false
    /**
     * Stays true until updateLayout first sees the first item below the top (top > 0); while true,
     * isLightStatusBar is false, so the status bar starts transparent without the light style.
     */
    private var isInitialLayout = true

    /**
     * Pixel top of the first list item inside listView, or 0 once that item is scrolled off;
     * shared by setScrollOffsetY, touch interception, onDraw and the status bar rule.
     */
    private var scrollOffsetY = 0
    /**
     * Lets applySilentDismissalOnce run its body only once, since clickToClose, dismiss and
     * onDismissWithTouchOutside can each call it while the sheet closes.
     */
    private var isSilentDismissalApplied = false
    /**
     * Registered with DailyCheckInHelper in show and unregistered by the dismiss listener;
     * postAdRefreshTag is built from it.
     */
    private val runningTag: String = identityTag()

    init {
        val dailyCheckInLogger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            dailyCheckInLogger.timber.d("${dailyCheckInLogger.tagPrefix} DailyCheckInBottomSheet init $this")
        }

        // Full width with no top or left background padding; setupColors then builds the rounded
        // background before any child is added.
        fullWidth = true
        backgroundPaddingTop = 0
        backgroundPaddingLeft = 0
        setupColors()

        // Both the underlay and the list get this as their top margin, so they start under the
        // action bar, which is exactly this tall.
        val actionHeightDp = actionBarHeight.toFloat().pxToDp()
        val rootView = RootView().apply {
            setWillNotDraw(false)
            clipToOutline = true
            // Underlay paints the gray background behind the list and is moved by setScrollOffsetY
            // together with the action bar.
            addView(
                underlay,
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT,
                    Gravity.TOP,
                    0f, actionHeightDp, 0f, 0f
                )
            )
            // The 72dp bottom margin equals the button container's height: 16dp top padding + 48dp
            // button + 8dp bottom padding = 72dp, so the last row is not hidden behind the button.
            addView(
                listView,
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT,
                    Gravity.TOP,
                    0f, actionHeightDp, 0f, 72f
                )
            )
            addView(
                bottomButtonContainer,
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT,
                    Gravity.BOTTOM,
                )
            )
            // Added last so it draws over the list while both move with scrollOffsetY.
            addView(
                actionBar,
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    actionHeightDp,
                    Gravity.TOP
                )
            )
        }
        containerView = rootView
        // Listeners attach before loadData fills the list; updateStatusBar does nothing while
        // window is null and runs again in show.
        setupListeners()
        loadData()
        updateStatusBar()
        // Unregisters runningTag when the dismiss listener fires, pairing with markUiOpened in
        // show.
        setOnDismissListener { ui -> DailyCheckInHelper.markUiClosed(runningTag) }
    }

    /**
     * The flag is set before the helper calls, so a second call, even one made during them, does
     * nothing; the silent dismissal and its settings bulletin happen at most once per sheet.
     */
    private fun applySilentDismissalOnce() {
        if (!isSilentDismissalApplied) {
            isSilentDismissalApplied = true
            val dailyCheckInLogger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                dailyCheckInLogger.timber.d("${dailyCheckInLogger.tagPrefix} DailyCheckInBottomSheet applySilentDismissalOnce applied")
            }
            DailyCheckInHelper.applySilentDismissal()
            DailyCheckInHelper.showDismissalSettingsBulletin()
        }
    }

    /**
     * The close menu item, back press and a tap above the list all end here: silent dismissal
     * first, then the close analytics and last-show time, then the dismiss itself.
     */
    private fun clickToClose() {
        val dailyCheckInLogger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            dailyCheckInLogger.timber.d("${dailyCheckInLogger.tagPrefix} DailyCheckInBottomSheet clickToClose dailyCheckInOpenSource:$openSource")
        }
        applySilentDismissalOnce()
        onDismissByUser()
        dismiss()
    }

    /**
     * Tracks the close with the day from the constructor status, stores now() as the last show
     * time so the next showing can be timed from it, and notifies AdsRewardHelper for the
     * DAILY_CHECK_IN placement.
     */
    private fun onDismissByUser() {
        val dailyCheckInLogger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            dailyCheckInLogger.timber.d("${dailyCheckInLogger.tagPrefix} DailyCheckInBottomSheet onDismissByUser dailyCheckInOpenSource:$openSource")
        }
        AnalyticsManager.trackEvent(
            DailyLineAlertClosed(
                dailyCheckInOpenSource = openSource,
                dayNumber = dailyCheckInStatus.currentDay
            )
        )
        dailyCheckInPreferenceHelper.dailyCheckInLastShowTime = now()
        AdsRewardHelper.notifyAdKeepsLoadingIfNeeded(AdPlacement.DAILY_CHECK_IN)
    }

    /**
     * Starts the flow with needShowLoadingDialog false, so the button's own loading state is the
     * only progress shown. isAwaitingRewardResult runs from onRewardSubmitStarted to
     * finishRewardWaiting, isRefreshingStatusAfterAd from the post-ad refresh start to
     * finishRewardWaiting; together they decide which callback may stop the spinner.
     */
    private fun showRewardedAds(adRewardedType: AdRewardedType) {
        val dailyCheckInLogger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            dailyCheckInLogger.timber.d("${dailyCheckInLogger.tagPrefix} before call startShowingRewardedFlow")
        }
        AdsRewardHelper.trackRewardedOfferAccepted(AdPlacement.DAILY_CHECK_IN)
        AdsRewardHelper.startShowingRewardedFlow(
            placement = AdPlacement.DAILY_CHECK_IN,
            needShowLoadingDialog = false,
            errorCallback = { reason ->
                val errorLogger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    errorLogger.timber.d(
                        "${errorLogger.tagPrefix} DailyCheckInBottomSheet RewardedFlow showRewardedAds errorCallback $reason" +
                            " LaunchActivity.isResumed:${LaunchActivity.isResumed}" + " isDissmised:${isDismissed}"
                    )
                }
                showAdErrorMessage(reason)
            },
            loadingCallbacks = AdsLoadingCallbacks(
                showLoading = {
                    setButtonLoading(true)
                },
                hideLoading = {
                    if (!isAwaitingRewardResult) {
                        // After onRewardSubmitStarted the spinner survives hideLoading and stays
                        // on until finishRewardWaiting runs.
                        setButtonLoading(false)
                    }
                },
                onNoAdsAvailable = {
                    showAdErrorMessage(forkString(R.string.ads_no_available))
                },
                onRewardSubmitStarted = {
                    isAwaitingRewardResult = true
                    setButtonLoading(true)
                },
                onFinished = { reason ->
                    if (!isRefreshingStatusAfterAd) {
                        // With no refresh running, the end of the flow clears both flags and the
                        // spinner here; otherwise the refresh callbacks do it.
                        finishRewardWaiting()
                    }
                },
                onAdTrackedAndResumed = {
                    val safeActivity: Activity? = LaunchActivity.instance
                    val resumedLogger = DailyCheckInHelper.dailyCheckInLogger
                    if (StorageGateway.isLogsEnabled) {
                        resumedLogger.timber.d("${resumedLogger.tagPrefix} DailyCheckInBottomSheet onAdTrackedAndResumed called $safeActivity")
                    }
                    if (safeActivity == null) {
                        // Without an activity no status reload is made; only the lost-UI report is
                        // sent.
                        DailyCheckInHelper.reportUiLostAfterAd("bottom_sheet_no_activity")
                    } else {
                        // Marks a status refresh as in flight. onFinished checks this
                        // flag so that it leaves the button loading while the refresh runs.
                        isRefreshingStatusAfterAd = true
                        setButtonLoading(true)
                        // The refresh is registered under postAdRefreshTag rather than runningTag,
                        // and both getStatus callbacks unregister it first, so the registration
                        // covers just this request while the sheet itself is dismissed inside
                        // those callbacks.
                        DailyCheckInHelper.markUiOpened(postAdRefreshTag)
                        // Asks for a reload instead of a cached status, since the branch below
                        // depends on the reward the ad just earned.
                        DailyCheckInHelper.getStatus(
                            reloadIgnoringCache = true,
                            onSuccess = { dailyCheckInStatusWithReward ->
                                DailyCheckInHelper.markUiClosed(postAdRefreshTag)
                                val newStatus = dailyCheckInStatusWithReward.dailyCheckInStatus
                                val successActivity: Activity? = LaunchActivity.instance
                                if (successActivity == null) {
                                    DailyCheckInHelper.reportUiLostAfterAd("bottom_sheet_success_no_activity")
                                } else if (!successActivity.isFinishing && !successActivity.isDestroyed) {
                                    // Cleared before dismiss: once the sheet is dismissed,
                                    // setButtonLoading returns early and the button could no
                                    // longer be reset.
                                    finishRewardWaiting()
                                    // The verdict computed from the new status picks the
                                    // follow-up; the premium status is updated from it before any
                                    // branch runs.
                                    val verdict = DailyCheckInHelper.getDailyCheckInVerdict(newStatus)
                                    DailyCheckInHelper.updatePremiumStatusIfNeeded(verdict)

                                    // The sheet is dismissed before every branch below, so the
                                    // follow-up UI goes on the last fragment, not on this sheet.
                                    dismiss()
                                    // Example: with currentDay 7 and maxDay 7 the boosts screen
                                    // gets isLastAd true; with currentDay 3 it gets false.
                                    if (verdict.canWatchAd()) {
                                        // Can still watch more ads - go to Boosts Screen
                                        LaunchActivity.getSafeLastFragment()
                                            .presentFragment(
                                                BoostsActivity(
                                                    /* dailyCheckInStatus = */ newStatus,
                                                    /* imagePacks = */ dailyCheckInStatusWithReward.imagePacks,
                                                    /* isFromStart = */ true,
                                                    /* isLastAd = */ newStatus.currentDay == newStatus.maxDay,
                                                    /* openSource = */ openSource
                                                )
                                            )
                                    } else if (newStatus.isTodayCompleted && !newStatus.isCycleCompleted) {
                                        // Watched all ads for today (but not full cycle)
                                        // Celebration and congratulations bulletin
                                        LaunchActivity.instance.fireworksOverlay.start()
                                        // Non-premium users see the one-day premium
                                        // congratulation, premium users the finished-day message.
                                        val successMessageRes = if (!ForkPremiumHelper.isPremium()) R.string.daily_checkin_one_day_premium_congrats
                                                                else R.string.daily_checkin_finish_day_info_message
                                        val successMessage = forkString(successMessageRes)
                                        LaunchActivity.getSafeLastFragment().showForkPremiumBulletin(successMessage)

                                    } else if (newStatus.isCycleCompleted) {
                                        // Full cycle completed - opening special reward screen "Rolling Gift"
                                        DailyCheckInHelper.openRollingGift(
                                            fragment = LaunchActivity.getSafeLastFragment(),
                                            view = null,
                                            context = context,
                                            currentAccount = currentAccount,
                                            resourceProvider = resourcesProvider,
                                            reward = DailyCheckInHelper.getNonClaimedReward(dailyCheckInStatusWithReward.specialRewardStatus),
                                            imagePacks = dailyCheckInStatusWithReward.imagePacks
                                        )
                                    } else {
                                        // Unhandled state after successful ad
                                        DailyCheckInHelper.reportPostAdStateUnhandled(
                                            status = newStatus,
                                            verdict = verdict,
                                            source = "bottom_sheet"
                                        )
                                    }
                                } else {
                                    // The activity is finishing or destroyed, so no follow-up UI
                                    // is opened; only this line is logged.
                                    if (StorageGateway.isLogsEnabled) {
                                        Timber.d("DailyCheckIn onAdTrackedAndResumed activity is finishing or destroyed")
                                    }
                                }
                            },
                            onError = { errorMessage ->
                                DailyCheckInHelper.markUiClosed(postAdRefreshTag)
                                val errorActivity: Activity? = LaunchActivity.instance
                                val errorLogger = DailyCheckInHelper.dailyCheckInLogger
                                if (StorageGateway.isLogsEnabled) {
                                    errorLogger.timber.d("${errorLogger.tagPrefix} DailyCheckInBottomSheet error after show ads $errorActivity")
                                }
                                if (errorActivity == null) {
                                    DailyCheckInHelper.reportUiLostAfterAd("bottom_sheet_error_no_activity")
                                } else {
                                    // Same order as the success path: clear waiting state,
                                    // dismiss, then show the error on the last fragment when the
                                    // app is resumed, otherwise as a long toast.
                                    finishRewardWaiting()
                                    dismiss()
                                    if (LaunchActivity.isResumed) {
                                        LaunchActivity.getSafeLastFragment()
                                            .showForkErrorBulletin(errorMessage)
                                    } else {
                                        errorMessage.showLooperToast(isLong = true)
                                    }
                                }
                            }
                        )
                    }
                },
            ),
            adRewardedType = adRewardedType,
        )
    }

    /**
     * super.show comes first so the window exists for the flag and status bar calls below; the
     * registration, opened analytics and offer-shown tracking follow.
     */
    override fun show() {
        super.show()
        DailyCheckInHelper.markUiOpened(runningTag)
        AnalyticsManager.trackEvent(
            DailyLineAlertOpened(
                dailyCheckInOpenSource = openSource,
                dayNumber = dailyCheckInStatus.currentDay
            )
        )
        AdsRewardHelper.trackRewardedOfferShown(AdPlacement.DAILY_CHECK_IN)
        // Portrait lock, released by unlockOrientation at the start of dismiss.
        AndroidUtilities.lockOrientation(LaunchActivity.instance, Configuration.ORIENTATION_PORTRAIT)
        val dailyCheckInLogger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            dailyCheckInLogger.timber.d("${dailyCheckInLogger.tagPrefix} DailyCheckInBottomSheet show $this")
        }
        // Needed for the window.statusBarColor set in updateStatusBar to be drawn.
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        updateStatusBar()

        // Keep the button disabled until the cooldown ends
        val verdict = DailyCheckInHelper.getDailyCheckInVerdict(dailyCheckInStatus)
        // Example: with secondsRemaining 120 the button is disabled and unclickable, setTimer gets
        // 120, and its callback restores both; the click handler also checks isTimerActive.
        if (verdict is DailyCheckInVerdict.CooldownActive) {
            buttonAction.apply {
                isEnabled = false
                isClickable = false
                setTimer(verdict.secondsRemaining) {
                    isEnabled = true
                    isClickable = true
                }
            }
        }
    }

    /**
     * Orientation is unlocked on every dismiss. When shouldUseFastDismiss holds, this dismiss also
     * counts as a user close; the once guard keeps the silent dismissal single if clickToClose
     * already applied it.
     */
    override fun dismiss() {
        AndroidUtilities.unlockOrientation(LaunchActivity.instance)
        if (shouldUseFastDismiss()) {
            applySilentDismissalOnce()
            onDismissByUser()
        }
        super.dismiss()
    }

    /**
     * Uses the same rule as the window's status bar so both agree.
     */
    override fun isAttachedLightStatusBar(): Boolean = isLightStatusBar()

    /**
     * Rows in order: title header with animation, the days header, progress from currentDay of
     * maxDay, the special reward row naming maxDay, an info text, the benefit rows, and a closing
     * info text.
     */
    override fun fillItems(dataContainer: MutableList<SimpleItem>) {
        dataContainer.apply {
            add(
                HeaderWithLottieItem(
                    title = forkString(R.string.daily_checkin_title),
                    subtitle = AndroidUtilities.replaceTags(
                        LocaleController.formatStringInternal(
                            R.string.daily_checkin_subtitle,
                            DailyCheckInHelper.monthlyTariff
                        )
                    ),
                    animationResId = R.raw.fork_ai_credits_balance,
                )
            )
            add(HeaderCellItem(forkString(R.string.daily_checkin_days_in_line), 0, 0))
            add(
                DailyProgressItem(
                    currentDay = dailyCheckInStatus.currentDay,
                    totalDays = dailyCheckInStatus.maxDay
                )
            )
            add(
                IconSectionItem(
                    iconResId = R.drawable.fork_filter_icon_gift,
                    text = AndroidUtilities.replaceTags(
                        resourceManager.getString(
                            R.string.daily_checkin_special_reward_info,
                            dailyCheckInStatus.maxDay
                        )
                    ),
                    tintColorKey = Theme.key_featuredStickers_addButton,
                    topExtraPaddingInDp = 16,
                    bottomExtraPaddingInDp = 16
                )
            )
            add(
                TextInfoPrivacyCellItem(text = forkString(R.string.daily_checkin_info_for_days))
            )
            // Benefit rows that are not SimpleItem are dropped by filterIsInstance. The features
            // action forces the dark status bar, dismisses, then pushes the benefits fragment,
            // handing it this sheet.
            addAll(DailyCheckInHelper.getBenefitItems(goToFeatures = {
                updateStatusBar(true)
                dismiss()
                fragment.presentFragment(
                    DailyCheckInBenefitsFragment(
                        bottomSheet = this@DailyCheckInBottomSheet
                    )
                )
            }).filterIsInstance<SimpleItem>())

            add(
                TextInfoPrivacyCellItem(text = forkString(R.string.daily_checkin_info_for_features))
            )
        }
    }

    /**
     * Back press takes the same close path as the close item instead of the default handling.
     */
    override fun onBackPressed() {
        clickToClose()
    }
    /**
     * Records the user close before the base class handles the outside tap.
     */
    override fun onDismissWithTouchOutside() {
        applySilentDismissalOnce()
        onDismissByUser()
        super.onDismissWithTouchOutside()
    }

    /**
     * Swiping cannot close or go back, so users close through back, the close item, the area above
     * the list or an outside tap.
     */
    override fun canDismissWithSwipe() = false
    override fun canSwipeToBack(event: MotionEvent?) = false

    /**
     * True from onRewardSubmitStarted until finishRewardWaiting; read by hideLoading.
     */
    private var isAwaitingRewardResult: Boolean = false
    /**
     * True from the post-ad status refresh start until finishRewardWaiting; read by onFinished.
     */
    private var isRefreshingStatusAfterAd: Boolean = false
    private val postAdRefreshTag = "$runningTag:post_ad_refresh"

    /**
     * Every loading change of the ad flow passes through here.
     */
    private fun setButtonLoading(loading: Boolean) {
        // Ad callbacks may still fire after the sheet has been dismissed
        if (isDismissed) return
        buttonAction.setLoading(loading)
    }

    /**
     * Both flags are cleared even after dismissal; only the button update is skipped then.
     */
    private fun finishRewardWaiting() {
        isAwaitingRewardResult = false
        isRefreshingStatusAfterAd = false
        setButtonLoading(false)
    }

    /**
     * Routing: app resumed and sheet open → bulletin on the sheet; app resumed, sheet dismissed,
     * last fragment present and not paused → bulletin on that fragment; any other case → long
     * toast.
     */
    private fun showAdErrorMessage(errorMessage: String) {
        finishRewardWaiting()
        val safeFragment = LaunchActivity.getSafeLastFragment()
        if (LaunchActivity.isResumed) {
            if (!isDismissed) {
                showErrorBulletin(errorMessage)
            } else if (safeFragment != null && !safeFragment.isPaused) {
                safeFragment.showForkErrorBulletin(errorMessage)
            } else {
                errorMessage.showLooperToast(isLong = true)
            }
        } else {
            errorMessage.showLooperToast(isLong = true)
        }
    }

    /**
     * The list was created with this sheet as its AdapterDelegate, so fillItems supplies the rows.
     */
    private fun loadData() {
        listView.updateItems()
    }

    /**
     * The same nextExpectedAdType goes to analytics and, through toAdRewardedType, to the ad flow,
     * so both report one type.
     */
    private fun claimDailyReward() {
        // Track the claim click
        val adType = dailyCheckInStatus.nextExpectedAdType
        AnalyticsManager.trackEvent(
            DailyLineAlertClaimClicked(
                dailyCheckInOpenSource = openSource,
                dayNumber = dailyCheckInStatus.currentDay,
                adType = adType
            )
        )

        showRewardedAds(adType.toAdRewardedType())
    }

    private fun setupListeners() {
        actionBar.setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
            override fun onItemClick(id: Int) {
                if (id == IdFabric.CustomType.ICON_MENU_CLOSE) {
                    clickToClose()
                }
            }
        })
        // Clicks are throttled to one per 5000 ms and ignored while the cooldown timer runs or the
        // button is loading, so a running ad flow is not started twice.
        buttonAction.safeThrottledClick(5000) {
            if (!buttonAction.isTimerActive && !buttonAction.isLoading) {
                claimDailyReward()
            }
        }
        // Each scroll step recomputes scrollOffsetY and the views it moves.
        listView.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateLayout()
            }
        })
    }

    /**
     * No title, back button or shadow; the close icon is its only menu item, and its ID is matched
     * in setupListeners. occupyStatusBar is false because RootView pads its top by the status bar
     * height.
     */
    private fun initActionBar(): ActionBar {
        return ActionBar(context).apply {
            occupyStatusBar = false
            setDrawBackButton(false)
            setTitle("")
            setTitleColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText))
            setBackgroundColor(toThemedColor(Theme.key_dialogBackgroundGray))
            setCastShadows(false)
            createMenu().addItem(
                /* itemId = */ IdFabric.CustomType.ICON_MENU_CLOSE,
                /* iconResId = */ R.drawable.fork_ic_close_24
            ).apply {
                setIconColor(toThemedColor(Theme.key_dialogTextGray4))
                setCircleRippleBackground()
            }
        }
    }

    /**
     * clipToPadding false lets rows draw inside the top padding RootView sets, so the first row
     * can scroll up through that gap.
     */
    private fun initListView(): SimpleRecyclerListView {
        return SimpleRecyclerListView(context, this).apply {
            isVerticalScrollBarEnabled = false
            clipToPadding = false
            setGlowColor(
                /* color = */ getThemedColor(Theme.key_dialogScrollGlow)
            )
        }
    }

    /**
     * Gray layer behind the list; setupColors repaints it on theme change.
     */
    private fun initUnderlay(): FrameLayout {
        return FrameLayout(context).apply {
            setBackgroundColor(getThemedColor(Theme.key_dialogBackgroundGray))
        }
    }

    /**
     * Padding 16dp on top and sides, 8dp at the bottom, holding the 48dp button; together 72dp,
     * matching the list's bottom margin.
     */
    private fun initBottomButtonContainer(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.dpToPx(), 16.dpToPx(), 16.dpToPx(), 8.dpToPx())
            clipChildren = false
            clipToPadding = false
            setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite))
            addView(
                buttonAction,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT, 48,
                )
            )
        }
    }

    /**
     * Round button with flickering loading and a counter text resource for the cooldown;
     * setCountFilled(false) draws the counter unfilled.
     */
    private fun initButtonAction(): ButtonWithCounterView {
        return ButtonWithCounterView(context, null).setRound().apply {
            setText(forkString(R.string.daily_checkin_claim_free), false)
            safeThrottledClick { claimDailyReward() }
            setFlickeringLoading(true)
            setCounterResId(R.string.plural_daily_checkin_until_view)
            setCountFilled(false)
        }
    }

    /**
     * Empty list: offset becomes the list's top padding. Otherwise the first child's top is used
     * only if it is adapter position 0 and not above the top, else 0. Example: item 0 at top 268
     * gives offset 268; scrolled until item 0 leaves the screen gives 0. Layout is requested only
     * for a nonzero offset, and the status bar is restyled on each change.
     */
    private fun updateLayout() {
        if (listView.childCount <= 0) {
            setScrollOffsetY(listView.paddingTop)
            return
        }
        val child = listView.getChildAt(0)
        val holder = listView.findContainingViewHolder(child)
        var top = child.top
        if (top < 0 || holder == null || holder.adapterPosition != 0) {
            top = 0
        }
        if (scrollOffsetY != top) {
            setScrollOffsetY(top)
            if (isInitialLayout && top > 0) {
                isInitialLayout = false
            }
            if (top != 0) {
                containerView.requestLayout()
            }
            updateStatusBar()
        }
    }

    /**
     * forceDark overrides the light rule: no light style and a transparent color; otherwise white
     * with light style when isLightStatusBar holds.
     */
    private fun updateStatusBar(forceDark: Boolean = false) {
        window?.let { window ->
            AndroidUtilities.setLightStatusBar(window, !forceDark && isLightStatusBar())
            val statusBarColor = if (isLightStatusBar()  && !forceDark) {
                Color.WHITE
            } else {
                Color.TRANSPARENT
            }
            @Suppress("DEPRECATION")
            window.statusBarColor = statusBarColor
        }
    }

    /**
     * Light only after the first layout pass, when the sheet's top is at most the status bar
     * height from the top and the gray background is bright (luminance above 0.7); dark themes
     * fail the last check.
     */
    private fun isLightStatusBar(): Boolean {
        return !isInitialLayout &&
                scrollOffsetY <= AndroidUtilities.statusBarHeight &&
                ColorUtils.calculateLuminance(getThemedColor(Theme.key_dialogBackgroundGray)) > 0.7f
    }

    /**
     * Moves the underlay and action bar down by the offset and invalidates so onDraw redraws the
     * background from the new top.
     */
    private fun setScrollOffsetY(offset: Int) {
        scrollOffsetY = offset
        listView.setTopGlowOffset(offset)
        underlay.translationY = offset.toFloat()
        actionBar.translationY = offset.toFloat()
        containerView.invalidate()
    }

    /**
     * The first entry's delegate reapplies setupColors and rebuilds the rows on theme change; the
     * second repaints the button container background.
     */
    override fun getThemeDescriptions(): ArrayList<ThemeDescription> = arrayListOf(
        ThemeDescription(
            /* view = */ containerView,
            /* flags = */ ThemeDescription.FLAG_BACKGROUND,
            /* delegate = */ ThemeDescription.ThemeDescriptionDelegate { setupColors(); listView.updateItems() },
            /* key = */ Theme.key_dialogBackgroundGray
        ),
        ThemeDescription(
            /* view = */ bottomButtonContainer,
            /* flags = */ ThemeDescription.FLAG_BACKGROUND,
            /* classes = */ null,
            /* thDesc = */ null,
            /* key = */ null,
            /* cellDelegate = */ null,
            /* defaultKey = */ Theme.key_windowBackgroundWhite,
        )
    )

    /**
     * GradientDrawable corner pairs go top-left, top-right, bottom-right, bottom-left, so only the
     * top corners get the 12dp radius.
     */
    private fun setupColors() {
        shadowDrawable = GradientDrawable().apply {
            setColor(toThemedColor(Theme.key_dialogBackgroundGray))
            cornerRadii = floatArrayOf(
                12.dpToPx().toFloat(),
                12.dpToPx().toFloat(),
                12.dpToPx().toFloat(),
                12.dpToPx().toFloat(),
                0f, 0f, 0f, 0f
            )
        }
        underlay.setBackgroundColor(toThemedColor(Theme.key_dialogBackgroundGray))
        bottomButtonContainer.setBackgroundColor(toThemedColor(Theme.key_windowBackgroundWhite))
        actionBar.setBackgroundColor(toThemedColor(Theme.key_dialogBackgroundGray))
        actionBar.setTitleColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        updateStatusBar()
    }

    /**
     * Root container: sizes the sheet in onMeasure, forwards scroll to updateLayout on layout,
     * closes on taps above the sheet, and draws the rounded background, grab handle and status bar
     * fill itself.
     */
    private inner class RootView : FrameLayout(context) {
        private var lastNotifyWidth = 0
        private val rect = RectF()
        private var isFullHeight = false

        /**
         * Skips requests made while ignoreLayout is set during onMeasure's padding changes.
         */
        override fun requestLayout() {
            if (ignoreLayout) return
            super.requestLayout()
        }

        /**
         * Top padding keeps children below the status bar.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            ignoreLayout = true
            setPadding(0, AndroidUtilities.statusBarHeight, 0, 0)
            ignoreLayout = false

            val adapter = requireNotNull(listView.adapter)
            // Each row is counted as 90dp whatever its real height, plus 174dp for the rest of the
            // sheet.
            val itemsHeight = 90.dpToPx() * adapter.itemCount
            val extra = 174.dpToPx()
            val underlayHeight = itemsHeight + extra + backgroundPaddingTop
            val dialogHeight = underlayHeight + AndroidUtilities.statusBarHeight
            val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
            val smallHeight = maxHeight / 5

            // Example at 1 px per dp with backgroundPaddingTop 0 and a 24px status bar: 15 rows
            // give 1350 + 174 + 24 = 1548; with maxHeight 2000, smallHeight is 400 and 1548 ≥
            // 1280, so the offset starts at 800 - 80 = 720. With 8 rows (918 < 1280) the offset is
            // 0.
            var buttonOffset = if (dialogHeight < smallHeight * 3.2) {
                0
            } else {
                smallHeight * 2 - 80.dpToPx()
            }
            // Continuing: 720 - (2000 - 1548) = 268 becomes the list's top padding, leaving room
            // above the first row.
            if (buttonOffset != 0 && dialogHeight < maxHeight) {
                buttonOffset -= maxHeight - dialogHeight
            }
            if (buttonOffset < 0) {
                buttonOffset = 0
            }
            // A zero offset falls back to backgroundPaddingTop, 0 here.
            if (buttonOffset == 0) {
                buttonOffset = backgroundPaddingTop
            }
            // Padding changes only when the value differs, with layout requests suppressed
            // meanwhile.
            if (listView.paddingTop != buttonOffset) {
                ignoreLayout = true
                listView.setPadding(0, buttonOffset, 0, 0)
                ignoreLayout = false
            }
            // The sheet is measured at the smaller of its estimated height and the available
            // height; 1548 of 2000 in the example, so isFullHeight is false.
            isFullHeight = dialogHeight >= maxHeight
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                    min(dialogHeight, maxHeight),
                    MeasureSpec.EXACTLY
                )
            )
        }

        /**
         * A press above the first row's top, in the gap left by the list padding, closes the sheet
         * and consumes the event.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (ev.action == MotionEvent.ACTION_DOWN && scrollOffsetY != 0 &&
                ev.y < scrollOffsetY) {
                    clickToClose()
                    return true
            }
            return super.onInterceptTouchEvent(ev)
        }

        /**
         * Touches are not handled once the sheet is dismissed.
         */
        override fun onTouchEvent(e: MotionEvent): Boolean {
            return if (isDismissed) {
                false
            } else super.onTouchEvent(e)
        }

        /**
         * A width change rebuilds the rows, since row layout depends on width; updateLayout runs
         * after children are placed so it reads their final positions.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            if (lastNotifyWidth != right - left) {
                lastNotifyWidth = right - left
                listView.updateItems()
            }
            super.onLayout(changed, left, top, right, bottom)
            updateLayout()
        }

        /**
         * Draws, in order, the background drawable, a rounded cap while its corners fade, the grab
         * handle, then a status bar fill when the sheet reaches the top.
         */
        override fun onDraw(canvas: Canvas) {
            val backgroundColor = toThemedColor(Theme.key_dialogBackgroundGray)
            val top = scrollOffsetY - backgroundPaddingTop + 6.dpToPx()
            val statusBarTop = scrollOffsetY - backgroundPaddingTop - 13.dpToPx()
            val bottom = measuredHeight + 15.dpToPx() + backgroundPaddingTop
            val statusBarExtraHeight = AndroidUtilities.statusBarHeight

            var dialogTop = statusBarTop + statusBarExtraHeight
            val drawAboveShadow = top + statusBarExtraHeight
            var dialogBottom = bottom - statusBarExtraHeight
            var statusBarAlpha = 1f
            var statusBarHeight = 0

            // Example at 1 px per dp, 24px status bar, padding 0, scrollOffsetY 30: dialogTop = 17
            // + 24 = 41 < 48, so diff = min(24, 7) = 7, dialogTop becomes 34 and statusBarAlpha =
            // 1 - 14/24 ≈ 0.42. With scrollOffsetY 0, dialogTop starts at 11, diff is 24, alpha 0.
            if (isFullHeight) {
                if (dialogTop + backgroundPaddingTop < statusBarExtraHeight * 2) {
                    val diff = min(statusBarExtraHeight, statusBarExtraHeight * 2 - dialogTop - backgroundPaddingTop)
                    dialogTop -= diff
                    dialogBottom += diff
                    statusBarAlpha = 1f - min(1f, diff * 2f / AndroidUtilities.statusBarHeight)
                }
                // In the offset 0 example dialogTop is now -13 < 24, so statusBarHeight = min(24,
                // 37) = 24 and the fill is drawn fully opaque.
                if (dialogTop + backgroundPaddingTop < statusBarExtraHeight) {
                    statusBarHeight = min(statusBarExtraHeight, statusBarExtraHeight - dialogTop - backgroundPaddingTop)
                }
            }

            (shadowDrawable as? GradientDrawable)?.setColor(backgroundColor)
            shadowDrawable.setBounds(0, dialogTop, measuredWidth, dialogBottom)
            shadowDrawable.draw(canvas)

            var radProgress = 1f
            // Drawn only while the corners are partly faded; the also call copies statusBarAlpha
            // into radProgress, so both radii are 12dp times it, about 5dp at alpha 0.42.
            if (statusBarAlpha != 1f && statusBarAlpha > 0) {
                Theme.dialogs_onlineCirclePaint.color = backgroundColor
                rect.set(
                    0f,
                    dialogTop.toFloat() + backgroundPaddingTop,
                    measuredWidth.toFloat(),
                    (dialogTop + backgroundPaddingTop + 24.dpToPx()).toFloat()
                )
                canvas.drawRoundRect(
                    rect,
                    12.dpToPx().toFloat() * statusBarAlpha.also { radProgress = it },
                    12.dpToPx().toFloat() * radProgress,
                    Theme.dialogs_onlineCirclePaint
                )
            }

            // Grab handle 36dp wide and 4dp tall, centered, at drawAboveShadow, so it follows
            // scrollOffsetY.
            val width = 36.dpToPx()
            rect.set(
                (measuredWidth - width) / 2f,
                drawAboveShadow.toFloat(),
                (measuredWidth + width) / 2f,
                (drawAboveShadow + 4.dpToPx()).toFloat()
            )
            Theme.dialogs_onlineCirclePaint.color = getThemedColor(Theme.key_sheet_scrollUp)
            canvas.drawRoundRect(
                rect,
                2.dpToPx().toFloat(),
                2.dpToPx().toFloat(),
                Theme.dialogs_onlineCirclePaint
            )

            // Fill alpha grows with statusBarHeight; 12px of a 24px bar gives alpha 127.
            if (statusBarHeight > 0 && isFullHeight) {
                val progress = min(1f, statusBarHeight / AndroidUtilities.statusBarHeight.toFloat())
                Theme.dialogs_onlineCirclePaint.color = ColorUtils.setAlphaComponent(
                    backgroundColor,
                    (255 * progress).toInt()
                )
                canvas.drawRect(
                    0f,
                    0f,
                    measuredWidth.toFloat(),
                    statusBarHeight.toFloat(),
                    Theme.dialogs_onlineCirclePaint
                )
            }
        }
    }
}
