/*
 * Exposes the receiver's onControllerIdle as a plain () -> Unit.
 */
package com.dalsaLix.manager.ads.helper.reward

internal class AdsRewardHelperControllerIdleRef(
    private val receiver: AdsRewardHelper,
) : () -> Unit by receiver::onControllerIdle
