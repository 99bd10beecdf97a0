/*
 * Holds one manager's state: interstitial and rewarded ad units tied to the manager ID,
 * remote-config parameters and ad settings.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.screen.InterstitialAdUnit
import com.velvovik.internal.content.screen.RewardedAdUnit
import com.velvovik.internal.main.AdSettings
import com.velvovik.internal.main.ConfigParameters
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.MediationManager

public class MediationManagerImpl(
    override val managerID: String,
    var priority: Int
) : MediationManager {

    internal val interstitialContent = InterstitialAdUnit(null, managerID)
    internal val rewardedContent = RewardedAdUnit(null, managerID)

    val sharedEvent = CASEvent()

    /** Settings from the remote configuration; none is fetched here, so readers get their defaults. */
    val remoteConfig = ConfigParameters(managerID)
    val adSettings = AdSettings()

    /**
     * Both ad units get the same sharedEvent, so events from either format pass through one chain.
     */
    init {
        interstitialContent.eventChain = sharedEvent
        rewardedContent.eventChain = sharedEvent
    }
}
