/*
 * Resumes a rewarded-ad show that had to wait for the CAS SDK to start, holding every argument
 * needed to start the flow later. On success it checks twice that the request is still wanted:
 * once by requestId, and once by the pending request's cancelled flag. It then clears the matching
 * pending request and starts the flow. On failure it reports a CONFIG-class analytics event, tells
 * the caller only if the request is still live, and registers the helper's recovery listener.
 * Every early exit posts onControllerIdle to the UI thread.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.helper.reward.flow.FlowMode
import com.dalsaLix.manager.ads.helper.reward.flow.MiniAppShowContext
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.helper.DeviceHelper

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.ui.LaunchActivity

internal class AdsRewardHelperInitAdSdkListener(
    private val requestId: Int,
    private val placement: AdPlacement,
    private val errorCallback: Callback1<String>,
    private val adRewardedType: AdRewardedType,
    private val loadingCallbacks: AdsLoadingCallbacks?,
    private val flowMode: FlowMode,
    private val miniAppContext: MiniAppShowContext?,
    private val hasLoadingDialog: Boolean,
    private val activity: LaunchActivity,
) : CasAdsManager.Listener {

    override fun onCasInitialized() {
        // A requestId that is no longer active ends here: nothing is shown, and the helper is only
        // returned to idle.
        if (!AdsRewardHelper.isPendingAdSdkInitRequestActive(requestId)) {
            val taggedTimber = AdsRewardHelper.taggedTimber
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} CAS init | skipped: request cancelled | placement: $placement")
            }
            AndroidUtilities.runOnUIThread { AdsRewardHelper.onControllerIdle() }
            return
        }
        val taggedTimber = AdsRewardHelper.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} (CAS) Ads sdk initialized")
        }
        // The cancelled flag is read before the next lines clear the pending request. A pending
        // request for another placement, or no pending request at all, gives null and counts as
        // not cancelled.
        val request = AdsRewardHelper.pendingInitRequest?.takeIf { it.placement == placement }
        val wasCancelledWhileWaiting = request?.cancelled == true
        AdsRewardHelper.clearPendingInitIfMatches(placement)
        if (wasCancelledWhileWaiting) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} CAS init | skipped show: request cancelled | placement: $placement")
            }
            AndroidUtilities.runOnUIThread { AdsRewardHelper.onControllerIdle() }
            return
        }
        // needShowLoadingDialog is true whatever hasLoadingDialog was. Explicit loadingCallbacks
        // take priority; otherwise the helper's pending callbacks are consumed.
        AdsRewardHelper.startShowingRewardedFlow(
            placement = placement,
            needShowLoadingDialog = true,
            errorCallback = errorCallback,
            adRewardedType = adRewardedType,
            loadingCallbacks = loadingCallbacks ?: AdsRewardHelper.consumePendingLoadingCallbacks(),
            mode = flowMode,
            miniAppContext = miniAppContext,
        )
    }

    override fun onCasInitializationFailed(error: String?) {
        val taggedTimber = AdsRewardHelper.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e("${taggedTimber.tagPrefix} CAS init failed: $error")
        }
        val request = AdsRewardHelper.pendingInitRequest?.takeIf { it.placement == placement }
        val wasCancelledWhileWaiting = request?.cancelled == true
        AdsRewardHelper.clearPendingInitIfMatches(placement)
        // Tracked on every failure, cancelled or not, before deciding whether to notify the
        // caller.
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsError(
                placementAd = placement,
                isVpn = DeviceHelper.isVpnActive(),
                isNetwork = ApplicationLoader.isNetworkOnline(),
                network = null,
                error = error,
                adsProvider = AdsProvider.AdsProviderCas.rawName,
                reason = AdErrorClass.CONFIG,
                extra = "sdk_init_failed",
            ),
        )
        // Both checks must pass: the requestId is still active and the request was not cancelled
        // while waiting. The loading dialog is hidden only if this request opened one.
        if (AdsRewardHelper.isPendingAdSdkInitRequestActive(requestId) && !wasCancelledWhileWaiting) {
            if (hasLoadingDialog) activity.hideLoadingDialog()
            errorCallback.invoke(error ?: "CAS init failed")
        } else {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} CAS init failed | skipped: request cancelled | placement: $placement")
            }
        }
        // Added on every failure, so a later successful start still returns the helper to idle.
        CasAdsManager.addListener(AdsRewardHelper.casRecoveryListener)
    }
}
