/*
 * Watches activity starts while a screen ad is shown. When the app appears to have left the ad
 * activity without a dismiss callback, it schedules a delayed check that reports a show failure.
 * All state lives in AbstractScreenAd statics: the current ad, the ad, host and last started
 * activity classes, and a single pending job that a new start or a new timeout cancels. The delay
 * comes from screenad_break_dfc, 1500 ms by default, and no timeout starts while the content has
 * flag 16.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import com.velvovik.internal.ActivityInfoProvider
import com.velvovik.internal.services.Services
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal sealed class ScreenAdActivityTracker {

    companion object {

        fun onActivityStarted(activity: Activity) {
            // Any started activity cancels a pending timeout, so returning within the delay avoids
            // the failure report.
            AbstractScreenAd.autoShowJob?.cancelJob()
            AbstractScreenAd.autoShowJob = null

            val ad = AbstractScreenAd.currentShownAd ?: return
            val content = ad.contentAd ?: return
            val activityClass = activity.javaClass

            AbstractScreenAd.lastAdSourceClass = activityClass
            val sameClass = activityClass == AbstractScreenAd.lastAdClass
            // Remember the first started activity other than the ad activity
            val hostClass = AbstractScreenAd.lastAdHostClass
            // The first started activity that is not the ad class becomes the host. Later starts
            // of the host itself do nothing beyond the cancel above.
            if (hostClass == null) {
                if (sameClass) {
                    return
                }
                AbstractScreenAd.lastAdHostClass = activityClass
            } else if (activityClass != hostClass) {
                // At this point a different activity has started. Core units, and runs where the
                // restart check is disabled, are left alone.
                if ((ad.controller as ScreenAdController).unitParameters?.isCoreUnit == true) {
                    return
                }
                if (!Services.isRestartCheckEnabled()) {
                    return
                }

                // Only a launcher activity with singleTask launch mode restarts over the ad
                val intent = activity.intent
                if (intent == null ||
                    !intent.hasCategory(Intent.CATEGORY_LAUNCHER) ||
                    ActivityInfoProvider.getActivityInfo(activity).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                    return
                }

                ad.debug("Launch single task ${activityClass.name}", 5)

                // When no_reward_abuse_restart is on (the default), flag 4 is set so that
                // grantReward gives nothing for this show.
                if (content.mainStore.parameters.getBoolParameter("no_reward_abuse_restart", true)) {
                    ad.debug("Block user reward for Restart Single task activity abuse", 5)
                    content.checkAndSetFlag(4)
                }

                if (!content.hasFlag(16)) {
                    startImpressionTimeout(
                        content.mainStore.parameters
                            .getIntParameter("screenad_break_dfc", 1500),
                        1, ad
                    )
                }
            }
        }

        fun isScreenAdShowing(): Boolean {
            return AbstractScreenAd.currentShownAd != null
        }

        fun onOtherActivityStarted(activity: Activity) {
            val ad = AbstractScreenAd.currentShownAd ?: return
            val content =  ad.contentAd ?: return

            val lastClass = AbstractScreenAd.lastAdClass
            // Acts only when the last started activity was the ad activity, a different one starts
            // now, and screenad_break_osaa (default true) allows it.
            if (lastClass != null &&
                activity.javaClass != lastClass &&
                AbstractScreenAd.lastAdSourceClass == lastClass &&
                !content.hasFlag(16) &&
                content.mainStore.parameters.getBoolParameter("screenad_break_osaa", true)
            ) {
                startImpressionTimeout(
                    content.mainStore.parameters.getIntParameter(
                        "screenad_break_dfc",
                        1500
                    ),
                    2, ad
                )
            }
        }

        fun startImpressionTimeout(delay: Int, state: Int, ad: AbstractScreenAd) {
            if (Services.isDebugMode()) {
                ad.debug("(D) Impression ad timeout #$state ${if (delay <= 0) "disabled by remote config" else "began $delay ms"}", 2)
            }

            // A delay of zero or less, for example screenad_break_dfc set to 0, disables the
            // timeout.
            if (delay <= 0) {
                return
            }

            // The weak reference keeps the pending job from holding the ad alive, and the new job
            // replaces any earlier one.
            val weakRef = WeakReference(ad)
            AbstractScreenAd.autoShowJob?.cancelJob()
            AbstractScreenAd.autoShowJob = CASHandler.post(delay) { onImpressionTimeout(weakRef, state) }
        }

        fun onImpressionTimeout(weakRef: WeakReference<AbstractScreenAd>, state: Int) {
            val ad = weakRef.get() ?: return
            // The timeout is ignored if the ad was collected or another ad is now current. State 1
            // reports code 13, states 2 and 3 report code 0, and any other state reports nothing.
            if (ad !== AbstractScreenAd.currentShownAd) return
            val error = when (state) {
                1 -> AdError(
                    13,
                    "Ad Activity destroyed due to launcher activity restart"
                )
                2 -> AdError(
                    0,
                    "Ad Activity was destroyed, but the dismiss callback was not triggered"
                )
                3 -> AdError(
                    0,
                    "An unhandled error occurred, please check the logs for details"
                )
                else -> return
            }
            // The failure is reported only while a mediation ad is still attached.
            ad.mediationAd?.let {
                ad.onAdFailedToShow(it, error)
            }
        }
    }
}
