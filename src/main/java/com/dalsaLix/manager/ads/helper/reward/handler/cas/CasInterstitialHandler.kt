/*
 * Runs one CAS interstitial as a rewarded attempt and turns its SDK callbacks into
 * RewardedAttemptListener events. load() clears any earlier attempt and registers an init listener
 * with CasAdsManager. Once the SDK is initialized, startLoad() builds a fresh CASInterstitial and
 * wires its content and impression callbacks to currentListener. show() presents that ad, and
 * cancel() and destroy() release it. The object whose identity sits in casInitListener, together
 * with currentListener and isLoadInFlight, is the shared state that keeps late callbacks from an
 * old attempt from acting on a new one.
 */
package com.dalsaLix.manager.ads.helper.reward.handler.cas

import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdError
import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.CasImpressionParser
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.cas.CasScreenAdDisposer
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedShowData
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptListener
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import io.sentry.SentryLevel
import org.telegram.ui.LaunchActivity

/**
 * managerIdProvider is read each time startLoad runs and cast with as String, so it must return a
 * non-null String at that moment.
 */
class CasInterstitialHandler(
    private val managerIdProvider: () -> Any?
) : RewardedAttemptHandler {

    private val key = RewardedAttemptKey(AdsProvider.AdsProviderCas, AdRewardedType.INTERSTITIAL)
    private val taggedTimber: TaggedTimber = TaggedTimber("RewardedFlow CasInterstitialHandler")

    /**
     * Non-null from the start of startLoad until destroy(). show() does nothing while it is null.
     */
    private var interstitialAd: CASInterstitial? = null
    private var casInitListener: CasAdsManager.Listener? = null
    /**
     * This is the sole receiver of every forwarded event. load() sets it, setSwapListener can
     * replace it, and destroy() nulls it, which silences any SDK callbacks that come later.
     */
    private var currentListener: RewardedAttemptListener? = null
    // Set in startLoad(), cleared on onAdLoaded / onAdFailedToLoad; passed to the disposer in destroy().
    private var isLoadInFlight: Boolean = false

    /**
     * adSource and creativeId are reset to null on each load() and filled only in onAdLoaded. They
     * describe the most recently loaded ad.
     */
    private var adSource: String? = null
    private var creativeId: String? = null

    override fun getAdSource(): String? = adSource

    override fun getCreativeId(): String? = creativeId

    /**
     * Returns null if no ad exists, if the SDK says it is not loaded, or if the revenue is
     * missing, NaN or infinite. For example, a revenue of 0.002 is returned as is, while NaN gives
     * null.
     */
    override fun getExpectedRevenue(): Double? {
        val ad = interstitialAd?.takeIf { it.isLoaded() } ?: return null
        return ad.contentInfo?.revenue?.takeIf { it.isFinite() }
    }

    override fun load(activity: LaunchActivity, listener: RewardedAttemptListener) {
        logD("load")
        // destroy() also sets currentListener to null, so the new listener must be assigned after
        // this call or it would be wiped.
        destroy()
        adSource = null
        creativeId = null
        currentListener = listener

        // The init callback captures this activity. startLoad later uses it both to construct the
        // ad and to load it.
        val initListener = object : CasAdsManager.Listener {
            override fun onCasInitialized() {
                // destroy() clears casInitListener. An init callback that arrives after that must
                // not start a load.
                if (casInitListener !== this) {
                    logD("load() | listener cleared (destroy), ignoring CAS init callback")
                    return
                }
                startLoad(activity)
            }

            override fun onCasInitializationFailed(error: String?) {
                logE("load() | CAS init failed: $error")
                // A null error is replaced with a fixed text, so the listener always receives a
                // message.
                currentListener?.onSdkInitFailed(error ?: "CAS init failed")
            }
        }
        casInitListener = initListener
        CasAdsManager.ensureInitialized(activity, initListener)
    }

    override fun show(activity: LaunchActivity, data: RewardedShowData?) {
        // An empty or blank placement counts as absent, and the ad keeps whatever placement it
        // already had.
        val placement = data?.placement?.takeIf { it.isNotBlank() }
        logD("show | placement: $placement")
        // Calling show() before startLoad or after destroy() returns silently. No onShowFailed is
        // sent.
        val ad = interstitialAd ?: return
        placement?.let(ad::setPlacement)
        ad.show(activity)
    }

    override fun cancel() {
        logD("cancel")
        destroy()
    }

    /**
     * The init listener is removed first so a pending init can no longer start a load. The
     * disposer reads isLoadInFlight before it is reset below.
     */
    override fun destroy() {
        logD("destroy")
        casInitListener?.let(CasAdsManager::removeListener)
        casInitListener = null
        interstitialAd?.let { CasScreenAdDisposer.dispose(it, isLoadInFlight) }
        interstitialAd = null
        isLoadInFlight = false
        currentListener = null
    }

    /**
     * Passing null keeps the ad alive but drops every later callback until a listener is set
     * again.
     */
    override fun setSwapListener(listener: RewardedAttemptListener?) {
        currentListener = listener
    }

    private fun logD(message: String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} $message")
        }
    }

    private fun logW(message: String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.w("${taggedTimber.tagPrefix} $message")
        }
    }

    private fun logE(message: String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e("${taggedTimber.tagPrefix} $message")
        }
    }

    private fun startLoad(activity: LaunchActivity) {
        // Each load builds a new CASInterstitial, and the previous one was already disposed by
        // destroy() in load().
        val ad = CASInterstitial(activity, managerIdProvider() as String)
        ad.setContentCallback(object : ScreenAdContentCallback {
            override fun onAdLoaded(info: AdContentInfo) {
                logD("onAdLoaded() | network: ${info.sourceName}")
                isLoadInFlight = false
                adSource = info.sourceName
                creativeId = info.creativeId
                currentListener?.onLoaded()
            }
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) {
                // EXPIRED is logged only as a warning and skips the error classification entirely.
                if (error == AdError.EXPIRED) {
                    logW("onAdFailedToLoad() | error: $error")
                } else when (AdErrorClassifier.forCas(error.code)) {
                    AdErrorClass.NO_FILL, AdErrorClass.NETWORK ->
                        logW("onAdFailedToLoad() | error: $error")
                    AdErrorClass.CONFIG -> {
                        logE("onAdFailedToLoad() | error: $error")
                        // Only errors classified as CONFIG are reported to Sentry, at WARNING
                        // level, with the CAS code and message attached.
                        SentryHelper.captureIssue(
                            "cas_load_config_error",
                            "CAS refused to load: SDK or ad unit is misconfigured",
                            mapOf(
                                "cas_error_code" to error.code.toString(),
                                "cas_error" to error.message,
                            ),
                            level = SentryLevel.WARNING,
                        )
                    }
                    else -> logE("onAdFailedToLoad() | error: $error")
                }
                // The flag is cleared before the listener runs. If the listener calls destroy()
                // from inside onLoadFailed, the disposer is then told that no load is in flight.
                isLoadInFlight = false
                currentListener?.onLoadFailed(error.code, error.message)
            }
            override fun onAdShowed(info: AdContentInfo) {
                logD("onAdShowed() | network: ${info.sourceName}")
                currentListener?.onShown()
                // A single SDK show event produces both onShown and onViewed, in that order.
                // onViewed carries the network's source name.
                currentListener?.onViewed(info.sourceName)
            }
            override fun onAdFailedToShow(format: AdFormat, error: AdError) {
                logE("onAdFailedToShow() | error: $error")
                currentListener?.onShowFailed(error.code, error.message)
            }
            override fun onAdClicked(info: AdContentInfo) {
                logD("onAdClicked()")
                currentListener?.onClicked()
            }
            override fun onAdDismissed(info: AdContentInfo) {
                logD("onAdDismissed()")
                currentListener?.onDismissed()
            }
        })
        // When parseRevenue returns null, onRevenuePaid is skipped but onRewardSignal still fires.
        // Revenue, when present, is always reported before the reward.
        ad.setOnImpressionListener { info ->
            val revenue = CasImpressionParser.parseRevenue(info)
            logD(
                "onImpression() | network: ${info.sourceName}, " +
                    "revenue: ${revenue?.amount}, precision: ${revenue?.precision}",
            )
            revenue?.let { currentListener?.onRevenuePaid(it) }
            // The impression is treated as the reward signal.
            currentListener?.onRewardSignal()
        }
        // The flag and the field are set before load() starts. A destroy() made from this point on
        // therefore disposes this ad and passes its in-flight state to the disposer.
        isLoadInFlight = true
        interstitialAd = ad
        ad.load(activity)
    }
}
