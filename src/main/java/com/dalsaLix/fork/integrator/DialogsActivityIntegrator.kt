/*
 * Extends the messenger's chat list screen so it acts as the view of DialogsPresenter. The
 * presenter picks a banner, and the screen draws it in one of two banner views or in the list's
 * hint cell, then carries out the banner's action. The lifecycle overrides feed AppRatingHelper on
 * resume, on destroy and on return from a chat opened through presentFragment. createView adds
 * both banner views before the presenter is attached. The presenter is detached and destroyed
 * before the parent's teardown. An instance built by newInstanceForAlbums skips the first banner
 * check and the rating helper hooks.
 */
package com.dalsaLix.fork.integrator

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dalsaLix.manager.MessagesControllerNavigationSource
import com.dalsaLix.manager.ads.own.OwnAdClickActionExecutor
import com.dalsaLix.model.dialogs.DialogsBanner
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.ui.dialogs.DialogsPresenter
import com.dalsaLix.ui.dialogs.DialogsView
import com.dalsaLix.ui.dialogs.banner.DialogsActionBannerView
import com.dalsaLix.ui.dialogs.rating.AppRatingBannerView
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.toast
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.helper.rating.AppRatingHelper
import com.dalsaLix.fork.ui.dialog.AppShareSheet
import com.dalsaLix.utils.helper.ConnectionHintHelper
import com.dalsaLix.utils.helper.StableConnectionUiHelper
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ChatActivity
import io.reactivex.disposables.Disposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.telegram.messenger.browser.Browser
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.DialogsActivity

/**
 * The chat list with the app's parts joined in: the banner over the list (the app's own banners
 * and the rating banner) driven by DialogsPresenter, and the rating helper's view of the main list.
 */
open class DialogsActivityIntegrator(args: Bundle?) : DialogsActivity(args), DialogsView, KoinComponent {

    /**
     * Built on first use, with its three constructor dependencies resolved from Koin by get().
     */
    private val presenter: DialogsPresenter by lazy { DialogsPresenter(get(), get(), get()) }

    /**
     * Null until createView runs, so the safe calls below do nothing when a banner arrives before
     * that.
     */
    private var actionBannerView: DialogsActionBannerView? = null
    private var ratingBannerView: AppRatingBannerView? = null

    /** A sheet was shown over the list since it was last resumed. */
    private var isSheetShown: Boolean = false

    /**
     * True unless the arguments set the albums flag to true. Null arguments or a missing key count
     * as the main list, and newInstanceForAlbums makes it false.
     */
    private val isMainList: Boolean
        get() = arguments?.getBoolean(ARG_ALBUMS_MODE) != true

    override fun createView(context: Context): View {
        // The parent's view is built first, so fragmentView is set before the banners are added
        // and before it is returned.
        super.createView(context)
        // Starts hidden. showBanner makes at most one of the two banner views visible.
        actionBannerView = DialogsActionBannerView(context).apply { gone() }
        // Taps and closes on the rating banner go to AppRatingHelper. sparkleHost is looked up at
        // call time, so it gets the current root view, or null when that root is not a ViewGroup.
        ratingBannerView = AppRatingBannerView(
            context,
            sparkleHost = { fragmentView as? ViewGroup },
            onRated = { rating -> AppRatingHelper.onStarTapped(this, rating) },
            onClosed = { AppRatingHelper.onBannerClosed() },
        ).apply { gone() }
        addBannerView(actionBannerView)
        addBannerView(ratingBannerView)
        // Attached only after both banner views exist, so a showBanner call from the presenter
        // finds them.
        presenter.attachView(this)
        // Albums mode never asks for banners here.
        if (isMainList) presenter.checkAllBanners()
        return fragmentView
    }

    override fun onResume() {
        super.onResume()
        // A sheet shown before this resume no longer counts for hasShownSheet.
        isSheetShown = false
        if (isMainList) AppRatingHelper.onMainListResumed(this)
        // Back from a chat: the rating helper decides whether its banner or review is due.
        if (isMainList && isChatOpened) {
            // Cleared before reporting, so one return from a chat is reported once.
            isChatOpened = false
            // decideOnChatReturn's answer is passed straight to onChatListReturned.
            AppRatingHelper.onChatListReturned(AppRatingHelper.decideOnChatReturn())
        }
    }

    /** A chat was opened from the list and not yet returned from. */
    private var isChatOpened = false

    override fun presentFragment(fragment: BaseFragment?): Boolean {
        // Only a ChatActivity sets the flag. Other screens leave it as it was.
        if (fragment is ChatActivity) isChatOpened = true
        return super.presentFragment(fragment)
    }

    override fun onFragmentDestroy() {
        // Same condition as in onResume, so the helper only tracks main-list instances.
        if (isMainList) AppRatingHelper.onMainListDestroyed(this)
        // The presenter is let go before the parent's teardown, while the screen is still whole.
        presenter.detachView(this)
        presenter.onDestroy()
        super.onFragmentDestroy()
    }

    override fun showDialog(dialog: Dialog?): Dialog? {
        // A null dialog leaves the flag unchanged, and super still gets the call.
        if (dialog != null) isSheetShown = true
        return super.showDialog(dialog)
    }

    @JvmOverloads
    fun refreshBanners(forced: Boolean = false) {
        // forced becomes shouldShowAdsBannerImmediately. @JvmOverloads gives Java callers a
        // no-argument form that passes false.
        presenter.checkAllBanners(shouldShowAdsBannerImmediately = forced)
    }

    fun showAppRatingBanner() = presenter.showAppRatingBanner()

    /**
     * This and dropAppRatingBanner both go to the presenter's hideAppRatingBanner.
     */
    fun hideAppRatingBanner() = presenter.hideAppRatingBanner()

    /** Takes the banner away when the rating session ends. */
    fun dropAppRatingBanner() = presenter.hideAppRatingBanner()

    /**
     * True once a non-null dialog has gone through showDialog since the last onResume.
     */
    override fun hasShownSheet(): Boolean = isSheetShown

    override fun showBanner(banner: DialogsBanner) {
        // Clears the hint cell first, so a banner shown earlier as a hint does not stay beside the
        // new one.
        hideHint()
        // There are three routes. AppReview uses the rating view, a banner with null buttons uses
        // the hint cell, and any other banner uses the action banner view. Each route hides the
        // banner views it does not use.
        if (banner is DialogsBanner.AppReview) {
            actionBannerView?.gone()
            ratingBannerView?.apply {
                // The rating view is reset and rebound every time before it becomes visible.
                reset()
                bindTexts()
                visible()
            }
            // Only the AppReview route reports to AppRatingHelper.
            AppRatingHelper.onBannerVisible()
        } else if (banner.buttons == null) {
            // A banner without buttons shows in the list's hint cell: a tap is its action.
            ratingBannerView?.gone()
            actionBannerView?.gone()
            // Both the tap and the dismiss go to the presenter. The close button shows only when
            // showCloseButton is set.
            showHint(banner.title, banner.description, banner.showCloseButton,
                { presenter.onBannerClicked(banner, banner.clickMode) }, { presenter.onBannerDismissed(banner) })
        } else {
            ratingBannerView?.gone()
            actionBannerView?.apply {
                // isLoading is always false here. The secondary button dismisses with isLater =
                // true, and for a ConnectionHint it first tells ConnectionHintHelper. The close
                // button dismisses without isLater, and a loaded emoji redraws this banner view.
                bind(
                    banner,
                    isLoading = false,
                    onSecondaryClick = {
                        if (banner is DialogsBanner.ConnectionHint) ConnectionHintHelper.onNotNow()
                        presenter.onBannerDismissed(banner, isLater = true)
                    },
                    onPrimaryClick = { presenter.onBannerClicked(banner, banner.clickMode) },
                    onCloseClick = { presenter.onBannerDismissed(banner) },
                    onEmojiLoaded = { invalidate() },
                )
                visible()
            }
        }
        // Every route reports the banner as shown. It is reported as seen only while the top of
        // the list is on screen.
        presenter.onBannerShown(banner)
        // Seen once it is on screen: the top of the list shows.
        if (isForkBannerOnScreen()) {
            presenter.onBannerSeen(banner)
            // Only a ConnectionHint also reports its card as seen.
            if (banner is DialogsBanner.ConnectionHint) ConnectionHintHelper.onCardSeen()
        }
    }

    override fun hideBanner() {
        // Each view gets onHidden before it is hidden, and the hint cell is cleared too, so
        // nothing from any route stays on screen.
        actionBannerView?.apply { onHidden(); gone() }
        ratingBannerView?.apply { onHidden(); gone() }
        hideHint()
    }

    override fun executeBannerAction(banner: DialogsBanner) {
        // Without a parent activity no action runs for any banner type.
        val activity = parentActivity ?: return
        when (banner) {
            is DialogsBanner.LinksVerification -> activity.startActivity(
                Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, Uri.parse("package:${activity.packageName}"))
            )
            is DialogsBanner.PremiumGift -> presentFragment(ForkPremiumFragment("dialogs_banner"))
            is DialogsBanner.ConnectionHint -> ConnectionHintHelper.onTurnOn()
            is DialogsBanner.StableConnectionShare -> StableConnectionUiHelper.showInviteSheet(this)
            is DialogsBanner.AppShare -> showDialog(AppShareSheet(activity, resourceProvider))
            is DialogsBanner.DailyCheckIn -> if (DailyCheckInHelper.shouldUseDirectAdBannerFlow()) {
                // shouldUseDirectAdBannerFlow picks the direct ad flow or the full check-in flow.
                // Both record SCHEDULED as the source.
                DailyCheckInHelper.executeDirectAdFlow(this, AnalyticsEvent.DailyLineAlertOpened.Source.SCHEDULED)
            } else {
                DailyCheckInHelper.showDailyCheckInFlow(this, false, AnalyticsEvent.DailyLineAlertOpened.Source.SCHEDULED)
            }
            // The rating banner has its own view; an ad's tap goes through the presenter.
            is DialogsBanner.AppReview, is DialogsBanner.Ads -> Unit
        }
    }

    /**
     * Built on the first ad click.
     */
    private val ownAdClickActionExecutor by lazy { OwnAdClickActionExecutor() }

    /** Runs the ad's own action; a failed one falls back through the presenter. */
    override fun executeAdClickAction(viewKey: String, clickAction: AdvertisementClickActionData, fallbackUrl: String) {
        // If the executor reports an error, the error and the fallback URL go to the presenter.
        ownAdClickActionExecutor.execute(viewKey, clickAction, MessagesControllerNavigationSource.fromFragment(this)) { error ->
            presenter.onAdClickActionFailed(error, fallbackUrl)
        }
    }

    /**
     * Resolved and fallback URLs both open through Browser.openUrl with the parent activity.
     */
    override fun openAdResolvedUrl(url: String) = Browser.openUrl(parentActivity, url)

    override fun openAdFallbackUrl(url: String) = Browser.openUrl(parentActivity, url)

    override fun showStableConnectionEnabled() {
        StableConnectionUiHelper.showEnabledBulletin(this)
    }

    override fun showToast(text: String) = toast(text)

    override fun showErrorBulletin(message: String) {
        BulletinFactory.of(this).createErrorBulletin(message).show()
    }

    private var loadingDisposable: Disposable? = null

    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        // Keeps the disposable while show is true, and null when it is false.
        loadingDisposable = if (show) disposable else null
    }

    companion object {
        /**
         * Read by isMainList. Written only by newInstanceForAlbums.
         */
        private const val ARG_ALBUMS_MODE = "albumsMode"
        private const val ARG_ALBUMS_SOURCE = "albumsSource"

        /** The list of the account's albums (channels kept as photo albums). */
        @JvmStatic
        fun newInstanceForAlbums(source: AnalyticsEvent.CloudAlbums.SectionSource): DialogsActivityIntegrator =
            DialogsActivityIntegrator(Bundle().apply {
                putBoolean(ARG_ALBUMS_MODE, true)
                // The source is stored by its enum name.
                putString(ARG_ALBUMS_SOURCE, source.name)
            })
    }
}
