/*
 * Runs a banner attempt on the CAS SDK. load waits for CasAdsManager to report initialization,
 * then createAndLoad builds a CASBannerView sized to the screen width and forwards its events to
 * the current BannerListener. isLoaded separates the first load from later refreshes, choosing
 * onLoaded or onHeightChanged and onLoadFailed or onRefreshFailed. Autoload runs only while
 * desiredVisible and hostResumed are both true, and is recomputed on every pause, resume and
 * visibility change. destroy returns every field to its starting value, so the same handler can be
 * loaded again.
 */
package com.dalsaLix.manager.ads.helper.banner

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView
import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.manager.ads.CasImpressionParser
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import io.sentry.SentryLevel
import org.telegram.messenger.AndroidUtilities

/**
 * BannerAttemptHandler for CAS.
 * Pause/resume and visibility are applied through the SDK-managed autoload.
 *
 * @param managerIdProvider lazy provider so the CAS manager id is fetched after CAS is ready.
 */
class CasBannerHandler(
    private val managerIdProvider: () -> String,
) : BannerAttemptHandler {

    override val provider: AdsProvider = AdsProvider.AdsProviderCas

    private val taggedTimber = TaggedTimber("MiniAppBanner CAS")

    /**
     * Null until CAS initialization succeeds and createAndLoad runs, and null again after destroy.
     */
    private var adView: CASBannerView? = null
    private var listener: BannerListener? = null
    /**
     * False until the first onAdViewLoaded; it also blocks resizing in onConfigurationChanged.
     */
    private var isLoaded = false
    override var adSource: String? = null
        private set

    /**
     * This flag and hostResumed both start true and destroy restores them; their AND decides
     * autoload.
     */
    private var desiredVisible = true
    private var hostResumed = true
    /**
     * Activity from the latest load, kept so configuration changes can read the new screen width.
     */
    private var pendingActivity: Activity? = null
    /**
     * Width in dp that the current adaptive size was built for; 0 means no view has been built.
     */
    private var lastAdaptiveWidthDp = 0
    /**
     * Kept so destroy can unregister it from CasAdsManager.
     */
    private var casInitListener: CasAdsManager.Listener? = null

    override fun load(activity: Activity, listener: BannerListener) {
        // Tears down any earlier view and init listener, so repeated loads never leave two active.
        // This also resets the visibility and resume flags to true.
        destroy()
        adSource = null
        this.listener = listener
        this.pendingActivity = activity
        taggedTimber.d("load() | casInitialized=${CasAdsManager.isInitialized()}")

        val initListener = object : CasAdsManager.Listener {
            override fun onCasInitialized() {
                // Identity check against the captured listener: if load or destroy ran since, the
                // field no longer matches, and this late callback must not build a view for an
                // outdated request.
                if (this@CasBannerHandler.listener !== listener) {
                    taggedTimber.d("load() | stale listener after CAS init, ignoring")
                    return
                }

                createAndLoad(activity)
            }

            override fun onCasInitializationFailed(message: String?) {
                taggedTimber.e("load() | CAS init failed: $message")
                // The failure is reported only when this request's listener is still the current
                // one.
                if (this@CasBannerHandler.listener === listener) {
                    listener.onLoadFailed(null, message ?: "CAS init failed")
                }
            }
        }
        casInitListener = initListener
        CasAdsManager.ensureInitialized(activity, initListener)
    }

    private fun createAndLoad(activity: Activity) {
        // Runs only after CAS init, so the provider is read once CAS is ready; a blank id leaves
        // the view's CAS id unset.
        val managerId = managerIdProvider()

        // For example, a width of 411 dp asks CAS for an adaptive banner 411 dp wide.
        val screenWidthDp = activity.resources.configuration.screenWidthDp
        lastAdaptiveWidthDp = screenWidthDp
        taggedTimber.d("createAndLoad() | screenWidth: $screenWidthDp, managerId: $managerId")

        val view = CASBannerView(activity)
        if (managerId.isNotBlank()) {
            view.setCasId(managerId)
        }
        view.setPlacement("mini_app_banner")
        view.setSize(AdSize.getAdaptiveBanner(activity, screenWidthDp))
        // Refresh only while the banner is wanted visible and the host is resumed
        view.setAutoloadEnabled(desiredVisible && hostResumed)
        // Placeholder height of 50 dp in pixels until the SDK reports the real size; at density
        // 2.0 that is 100 px.
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            AndroidUtilities.dp(DEFAULT_HEIGHT_DP.toFloat())
        )
        view.setBackgroundColor(Color.TRANSPARENT)

        view.setAdListener(object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) {
                // Falls back to 50 when the SDK reports a height of zero or less.
                val actualHeight =
                    view.getSize().height.takeIf { it > 0 } ?: DEFAULT_HEIGHT_DP
                taggedTimber.d(
                    "onAdViewLoaded() | network: ${view.contentInfo?.sourceName}, height: $actualHeight"
                )
                if (!isLoaded) {
                    isLoaded = true
                    listener?.onLoaded(actualHeight)
                } else {
                    listener?.onHeightChanged(actualHeight)
                }
            }

            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
                val revenueInfo = CasImpressionParser.parseRevenue(view.contentInfo)
                taggedTimber.d(
                    "onAdViewPresented() | network: ${info.network}, revenue: ${revenueInfo?.amount}, precision: ${revenueInfo?.precision}"
                )
                // Prefers the parsed ad source and falls back to the network name; exposed through
                // the adSource property.
                adSource = revenueInfo?.adSource ?: info.network
                listener?.onImpression(revenueInfo)
            }

            override fun onAdViewFailed(view: CASBannerView, error: AdError) {
                // EXPIRED is logged as a warning without classification. Every error, EXPIRED
                // included, still reaches the listener below.
                if (error == AdError.EXPIRED) {
                    taggedTimber.w("onAdViewFailed() | code: ${error.code}, message: ${error.message}, loaded: $isLoaded")
                } else when (AdErrorClassifier.forCas(error.code)) {
                    AdErrorClass.NO_FILL,
                    AdErrorClass.NETWORK -> taggedTimber.w("onAdViewFailed() | code: ${error.code}, message: ${error.message}, loaded: $isLoaded")
                    // Configuration errors are also sent to Sentry at warning level, tagged with
                    // the CAS code and message.
                    AdErrorClass.CONFIG -> {
                        taggedTimber.e("onAdViewFailed() | code: ${error.code}, message: ${error.message}, loaded: $isLoaded")
                        SentryHelper.captureIssue(
                            type = "cas_load_config_error",
                            message = "CAS refused to load: SDK or ad unit is misconfigured",
                            tags = mapOf(
                                "cas_error_code" to error.code.toString(),
                                "cas_error" to error.message,
                            ),
                            level = SentryLevel.WARNING,
                        )
                    }
                    else -> taggedTimber.e("onAdViewFailed() | code: ${error.code}, message: ${error.message}, loaded: $isLoaded")
                }
                // Before any success this is a load failure; after one, the same error counts as a
                // refresh failure.
                if (!isLoaded) {
                    listener?.onLoadFailed(error.code, error.message)
                } else {
                    listener?.onRefreshFailed(error.code, error.message)
                }
            }

            override fun onAdViewClicked(view: CASBannerView) {
                listener?.onClicked()
            }
        })

        // Only logs; revenue reaches the listener through onAdViewPresented.
        view.setOnImpressionListener { info ->
            taggedTimber.d("onImpression() | network: ${info.sourceName}, revenue: ${info.revenue}, precision: ${info.revenuePrecision}")
        }

        view.load()
        // Stored after load() starts, so applyAutoload and onConfigurationChanged act on this view
        // from now on.
        adView = view
    }

    override fun onConfigurationChanged() {
        val currentView = adView ?: return
        val activity = pendingActivity ?: return

        // Nothing is resized before the first successful load.
        if (!isLoaded) return

        val screenWidthDp = activity.resources.configuration.screenWidthDp
        // A reload happens only when the width changes, for example a rotation from 411 to 731 dp;
        // the same width returns early.
        if (screenWidthDp == lastAdaptiveWidthDp) return
        lastAdaptiveWidthDp = screenWidthDp

        taggedTimber.d("onConfigurationChanged() | screenWidthDp: $screenWidthDp, reloading")
        currentView.setSize(AdSize.getAdaptiveBanner(activity, screenWidthDp))
        currentView.load()
    }

    override fun onHostPaused() {
        taggedTimber.d("onHostPaused()")
        hostResumed = false
        applyAutoload()
    }

    override fun onHostResumed() {
        taggedTimber.d("onHostResumed()")
        hostResumed = true
        applyAutoload()
    }

    override fun setVisible(visible: Boolean) {
        taggedTimber.d("setVisible($visible)")
        desiredVisible = visible
        applyAutoload()
    }

    override val view: View? get() = adView

    /**
     * Unregisters the init listener first, so a pending CAS init cannot build a view after
     * teardown. SDK listeners are detached before the view is destroyed, so no late callback
     * reaches the cleared listener.
     */
    override fun destroy() {
        casInitListener?.let { CasAdsManager.removeListener(it) }
        casInitListener = null
        adView?.run {
            disableAdRefresh()
            setAdListener(null)
            setOnImpressionListener(null)
            destroy()
        }
        adView = null
        this.listener = null
        isLoaded = false
        adSource = null
        pendingActivity = null
        lastAdaptiveWidthDp = 0
        hostResumed = true
        desiredVisible = true
    }

    private fun applyAutoload() {
        // Does nothing while adView is null; createAndLoad applies the same rule, so flag changes
        // made after load but before the view exists still take effect.
        adView?.setAutoloadEnabled(desiredVisible && hostResumed)
    }

    companion object {
        private const val DEFAULT_HEIGHT_DP = 50
    }
}
