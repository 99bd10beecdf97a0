/*
 * Waits out a failed CAS start. When CAS later initializes, it logs how many preloads are pending
 * and posts AdsRewardHelper.onControllerIdle to the UI thread; if initialization fails again, it
 * registers itself once more and keeps waiting.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway

import org.telegram.messenger.AndroidUtilities

internal class AdsRewardHelperCasRecoveryListener : CasAdsManager.Listener {

    override fun onCasInitialized() {
        val taggedTimber = AdsRewardHelper.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} CAS recovered after a failed start | pendingPreloads: ${AdsRewardHelper.pendingPreloads.size}")
        }
        AndroidUtilities.runOnUIThread { AdsRewardHelper.onControllerIdle() }
    }

    override fun onCasInitializationFailed(error: String?) {
        // retry recovery if init failed again
        CasAdsManager.addListener(this)
    }
}
