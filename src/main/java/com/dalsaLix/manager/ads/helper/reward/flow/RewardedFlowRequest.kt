/*
 * Holds one rewarded flow run's inputs. Placement, the loading flag and the error callback are
 * required. The rest default to null, NORMAL mode and no fail-fast on a missing cache.
 */
package com.dalsaLix.manager.ads.helper.reward.flow

import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.helper.reward.AdsLoadingCallbacks
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import org.telegram.ui.LaunchActivity

/**
 * A plain class, not a data class, so requests compare by identity and have no copy().
 */
class RewardedFlowRequest(
    val placement: AdPlacement,
    val shouldShowLoading: Boolean,
    val errorCallback: Callback1<String>,
    val adRewardedType: AdRewardedType? = null,
    val loadingCallbacks: AdsLoadingCallbacks? = null,
    val activity: LaunchActivity? = null,
    val mode: FlowMode = FlowMode.NORMAL,
    val failFastIfNoCache: Boolean = false,
    val miniAppContext: MiniAppShowContext? = null,
    val webhookFallbackRefusal: String? = null,
)
