/*
 * Wraps one CAS rewarded ad attempt behind RewardedAttemptHandler. load() clears the previous
 * attempt and registers an init listener with CasAdsManager. Only when the SDK reports it is
 * initialized does startLoad create a CASRewarded, attach its content and impression callbacks,
 * and begin loading. Every SDK callback is forwarded to whatever listener currentListener holds at
 * that moment. That listener can be replaced by setSwapListener and is cleared by destroy(), which
 * resets the ad, the listener, the init listener and the in-flight flag together.
 */
package com.dalsaLix.manager.ads.helper.reward.handler.cas

import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.ScreenAdContentCallback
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
 * managerIdProvider is called each time an ad is created, so the id is read at load time rather
 * than at construction.
 */
internal class CasRewardedHandler(
	private val managerIdProvider: () -> String,
) : RewardedAttemptHandler {
	private val key = RewardedAttemptKey(
		provider = AdsProvider.AdsProviderCas,
		type = AdRewardedType.REWARDED
	)
	private val taggedTimber = TaggedTimber("RewardedFlow CasAdsRewardedHandler")
	/**
	 * This is assigned in startLoad before loading begins, so it is non-null while a load is
	 * pending as well as after it succeeds.
	 */
	private var rewardedAd: CASRewarded? = null
	private var currentListener: RewardedAttemptListener? = null
	private var adSource: String? = null
	private var creativeId: String? = null
	/**
	 * This is read only when startLoad creates the ad, so a change made after that applies to the
	 * next load.
	 */
	private var isInterstitialFillAllowed: Boolean = true
	private var casInitListener: CasAdsManager.Listener? = null
	/**
	 * This is true from just before the SDK load call until onAdLoaded or onAdFailedToLoad.
	 * destroy() passes it to the disposer.
	 */
	private var isLoadInFlight = false

	override fun load(activity: LaunchActivity, listener: RewardedAttemptListener) {
		taggedTimber.d { "load" }

		// This tears down any earlier ad, init listener and listener before the new attempt's
		// state is set.
		destroy()

		adSource = null
		creativeId = null
		currentListener = listener

		val initListener = object : CasAdsManager.Listener {
			override fun onCasInitialized() {
				// destroy() clears casInitListener. An init callback that arrives after that must
				// not create an ad for this dead attempt.
				if (casInitListener !== this) {
					taggedTimber.d { "load() | listener cleared (destroy), ignoring CAS init callback" }
					return
				}
				startLoad(activity)
			}

			override fun onCasInitializationFailed(message: String?) {
				taggedTimber.e { "load() | CAS init failed: $message" }
				// A null message from the SDK is replaced by a fixed text, so the listener always
				// receives a string.
				currentListener?.onSdkInitFailed(message ?: "CAS init failed")
			}
		}
		casInitListener = initListener
		CasAdsManager.ensureInitialized(activity, initListener)
	}

	override fun show(activity: LaunchActivity, data: RewardedShowData?) {
		// A blank placement counts as none, and setPlacement is then skipped.
		val placement = data?.placement?.takeIf { it.isNotBlank() }
		taggedTimber.d { "show | placement: $placement" }
		// If no ad was created, show does nothing and the listener gets no callback.
		rewardedAd?.let { ad ->
			ad.setServerSideVerificationData(data?.customData)
			placement?.let { ad.setPlacement(it) }
			ad.show(activity) {
				taggedTimber.d { "onUserEarnedReward()" }
				// When the listener was cleared by destroy() before the reward arrived, the reward
				// cannot reach the flow and is reported as a warning instead.
				currentListener?.onRewardSignal()
					?: reportRewardAfterFlowFinished(data)
			}
		}
	}

	private fun reportRewardAfterFlowFinished(data: RewardedShowData?) {
		taggedTimber.e {
			"onUserEarnedReward() | no listener, flow already finished"
		}
		SentryHelper.captureIssue(
			type = "rewarded_reward_after_flow_finished",
			message = "CAS granted the reward after the rewarded flow had finished, client-side reward is lost",
			tags = buildMap {
				// This is "true" when server-side verification data was passed to the ad in show.
				put("webhook_mode", (data?.customData != null).toString())
				adSource?.takeIf { it.isNotBlank() }?.let { put("ad_source", it) }
				data?.placement?.takeIf { it.isNotBlank() }?.let { put("show_placement", it) }
			},
			level = SentryLevel.WARNING
		)
	}

	override fun getAdSource(): String? {
		return adSource
	}

	override fun getCreativeId(): String? {
		return creativeId
	}

	/**
	 * Revenue is given only for a loaded ad. A NaN or infinite value yields null.
	 */
	override fun getExpectedRevenue(): Double? {
		return rewardedAd
			?.takeIf { it.isLoaded }
			?.contentInfo
			?.revenue
			?.takeIf { it.isFinite() }
	}

	fun isInterstitialFillAllowed(): Boolean = isInterstitialFillAllowed

	override fun setInterstitialFillAllowed(allowed: Boolean) {
		isInterstitialFillAllowed = allowed
	}

	/**
	 * This is true only when the ad is loaded and its interstitial fallback is what filled it.
	 */
	override fun isInterstitialFill(): Boolean {
		return rewardedAd
			?.takeIf { it.isLoaded }
			?.isInterstitialAdFallbackLoaded() == true
	}

	override fun cancel() {
		taggedTimber.d { "cancel" }

		destroy()
	}

	/**
	 * This replaces the listener without touching the ad, so later callbacks from the same ad go
	 * to the new listener.
	 */
	override fun setSwapListener(listener: RewardedAttemptListener?) {
		currentListener = listener
	}

	override fun destroy() {
		taggedTimber.d { "destroy" }
		casInitListener?.let { CasAdsManager.removeListener(it) }
		casInitListener = null
		// The ad is disposed before the reference is dropped. The flag tells the disposer whether
		// a load was still pending.
		rewardedAd?.let { CasScreenAdDisposer.dispose(it, isLoadInFlight) }
		rewardedAd = null
		isLoadInFlight = false
		currentListener = null
	}

	private fun startLoad(activity: LaunchActivity) {
		CASRewarded(activity, managerIdProvider()).apply {
			this.setExtraFillInterstitialAdEnabled(isInterstitialFillAllowed)

			setContentCallback(object : ScreenAdContentCallback {
				override fun onAdLoaded(ad: com.velvovik.sdk.AdContentInfo) {
					taggedTimber.d { "onAdLoaded() | network: ${ad.sourceName}" }
					// The flag is cleared before the listener is told, and the source and creative
					// id are stored for the getters.
					isLoadInFlight = false

					adSource = ad.sourceName
					creativeId = ad.creativeId

					currentListener?.onLoaded()
				}

				override fun onAdFailedToLoad(
					adFormat: AdFormat,
					error: com.cleversolutions.ads.AdError,
				) {
					when {
						// EXPIRED skips classification and is logged as a warning, but it is still
						// reported to the listener as a load failure below.
						error == com.cleversolutions.ads.AdError.EXPIRED -> {
							taggedTimber.w { "onAdFailedToLoad() | error: $error" }
						}

						else -> when (AdErrorClassifier.forCas(error.code)) {
							AdErrorClass.NO_FILL,
							AdErrorClass.NETWORK -> {
								taggedTimber.w { "onAdFailedToLoad() | error: $error" }
							}

							AdErrorClass.CONFIG -> {
								taggedTimber.e { "onAdFailedToLoad() | error: $error" }
								SentryHelper.captureIssue(
									type = "cas_load_config_error",
									message = "CAS refused to load: SDK or ad unit is misconfigured",
									tags = mapOf(
										"cas_error_code" to error.code.toString(),
										"cas_error" to error.message
									),
									level = SentryLevel.WARNING
								)
							}

							else -> {
								taggedTimber.e { "onAdFailedToLoad() | error: $error" }
							}
						}
					}

					isLoadInFlight = false
					currentListener?.onLoadFailed(
						errorCode = error.code,
						message = error.message,
					)
				}

				override fun onAdShowed(ad: com.velvovik.sdk.AdContentInfo) {
					taggedTimber.d { "onAdShowed() | network: ${ad.sourceName}" }

					// Both callbacks fire for each show, onShown first, with onViewed given the
					// network name.
					currentListener?.onShown()
					currentListener?.onViewed(ad.sourceName)
				}

				override fun onAdFailedToShow(
					adFormat: AdFormat,
					error: com.cleversolutions.ads.AdError,
				) {
					taggedTimber.e { "onAdFailedToShow() | error: $error" }

					currentListener?.onShowFailed(
						errorCode = error.code,
						message = error.message,
					)
				}

				override fun onAdDismissed(ad: com.velvovik.sdk.AdContentInfo) {
					taggedTimber.d { "onAdDismissed()" }

					currentListener?.onDismissed()
				}

				override fun onAdClicked(ad: com.velvovik.sdk.AdContentInfo) {
					taggedTimber.d { "onAdClicked()" }

					currentListener?.onClicked()
				}
			})

			setOnImpressionListener { contentInfo ->
				val revenuePaid = CasImpressionParser.parseRevenue(contentInfo)

				taggedTimber.d {
					"onImpression() | network: ${contentInfo.sourceName}, " +
						"revenue: ${revenuePaid?.amount}, precision: ${revenuePaid?.precision}"
				}

				// An impression whose revenue cannot be parsed produces no revenue callback.
				revenuePaid?.let { currentListener?.onRevenuePaid(it) }
			}

			// The flag and field are set before load so that a callback fired during load finds
			// the ad stored, and its clearing of the flag is not overwritten.
			isLoadInFlight = true
			rewardedAd = this
			load(activity)
		}
	}
}
