/*
 * Declares the persisted state that ad code reads and writes: impression timestamps and counters,
 * per-provider rotation counters and pauses, own-ad and premium-demo records, consent decisions
 * and revenue history. Each value is a mutable property that callers read and assign directly.
 * Only pending ad outcomes also get a separate flush method. Lists and maps are replaced whole on
 * assignment, because the interface offers no element-level mutators.
 */
package com.dalsaLix.storage.domain.storage

import com.dalsaLix.storage.domain.model.advertisement.AdChannelViewRecord
import com.dalsaLix.storage.domain.model.advertisement.PendingAdOutcome
import com.dalsaLix.storage.domain.model.advertisement.PersistedOwnAd
import com.dalsaLix.storage.domain.model.advertisement.PremiumDemoRewardData
import com.dalsaLix.storage.domain.model.advertisement.TrackedOwnAdClickActionTrackingState
import com.dalsaLix.storage.domain.model.analytics.AdConsentDecision

interface AdsPreferenceHelper : BasePreferenceHelper {
	var adImpressionLastUpdateTime: Long

	var isForceShowConsentEnabled: Boolean

	var isAdTrackingToastEnabled: Boolean

	var isNoLimits: Boolean

	// ==============================================================================================================

	var persistedOwnAds: List<PersistedOwnAd>

	var premiumDemoTemporaryUserId: String?

	var premiumDemoRewardData: PremiumDemoRewardData?

	var isPremiumDemoOfferConsumed: Boolean

	var isPremiumDemoWebhookFallbackUsed: Boolean

	var trackedOwnAdClickActionTrackingState: TrackedOwnAdClickActionTrackingState

	var pendingAdOutcomes: List<PendingAdOutcome>

	/**
	 * Receives the outcomes to keep after processing, as a separate call from the
	 * pendingAdOutcomes setter.
	 */
	fun flushPendingAdOutcomes(remaining: List<PendingAdOutcome>)

	var adProfileTopicsFingerprint: String

	var adProfileChannelViews: List<AdChannelViewRecord>

	var adProfileChannelViewsPeriodStart: Long

	var lastSuccessfulAdsProviderRaw: String

	var adRevenueDayStartTime: Long

	/**
	 * Revenue is held as whole Long values in micro-USD per day rather than as floating amounts,
	 * alongside adRevenueDayStartTime.
	 */
	var adRevenueDaysMicroUsd: List<Long>

	var adsProvidersV2Signature: String

	var adsProvidersCircleStartedAtMs: Long

	/**
	 * View counters and dead-attempt counts are kept separately for the cas and own providers, and
	 * each provider has its own paused-until time in milliseconds.
	 */
	var casViewsInCircle: Int

	var ownViewsInCircle: Int

	var casDeadAttempts: Int

	var ownDeadAttempts: Int

	var casDeadPausedUntilMs: Long

	var ownDeadPausedUntilMs: Long

	var isCasBlocked: Boolean

	var isOwnAdBlocked: Boolean

	var adConsentDecision: AdConsentDecision?

	var isCasTestModeEnabled: Boolean

	var todayImpressionsDayStart: Long

	var todayLastImpressionAt: Map<String, Long>

	var todayImpressionsByFormat: Map<String, Int>

	var todayCreativeCounts: Map<String, Int>

	var adImpressionsCount: Int

	var adImpressionDaysCount: List<Long>

	var adImpressionChatsLastTime: Long

	var adImpressionArchiveLastTime: Long

	var adImpressionBotLastTime: Long

	var adImpressionChannelLastTime: Long

	var adImpressionStoriesLastTime: Long

	var adImpressionSearchLastTime: Long

	var adImpressionChannelOpenLastTime: Long

	var channelOpenAdLastTimeByDialog: Map<Long, Long>

	var adImpressionInterpostLastTime: Long

	var adImpressionVideoOverlayLastTime: Long

	var adImpressionAppOpenLastTime: Long

	var adAppOpenImpressionsCount: Int

	var adChatsListImpressionsCount: Int

	var adChannelOpenImpressionsCount: Int

	var adVideoOverlayImpressionsCount: Int

	var forceHideConsentDialogCountries: List<String>

	var forceHideConsentDialogLanguages: List<String>
}
