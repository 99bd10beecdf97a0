/*
 * Listens for the tracked LaunchActivity to resume. On resume it detaches itself, clears the
 * session's listener and target fields, runs the supplied callback, marks the resume as consumed
 * and asks the controller whether the flow can finish. If that activity is destroyed first, it
 * detaches and clears the same fields but runs no callback.
 */
package com.dalsaLix.manager.ads.helper.reward.flow

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dalsaLix.fork.utils.Callbacks.Callback
import org.telegram.ui.LaunchActivity

class RewardedFlowActivityCallbacks(
    private val session: RewardedFlowSession,
    private val onTrackedAndResumed: Callback,
    private val controller: RewardedFlowController,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        if (activity !is LaunchActivity) return
        // With a target set, other LaunchActivity instances are ignored, and so is every activity
        // if get() returns null. With no target, any LaunchActivity matches.
        if (session.targetActivity != null && activity != session.targetActivity?.get()) return

        val app = activity.application
        // Unregistering first makes the listener one-shot, so a later resume cannot run the
        // callback again.
        app?.unregisterActivityLifecycleCallbacks(this)
        session.activityLifecycleCallbacks = null
        session.targetActivity = null

        onTrackedAndResumed.invoke()
        // Set before the finish check so that check sees this resume as already handled.
        session.isResumeCallbackConsumed = true
        controller.maybeFinishAfterRewardHandling(session)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity !is LaunchActivity) return
        if (session.targetActivity != null && activity != session.targetActivity?.get()) return

        val app = activity.application
        app?.unregisterActivityLifecycleCallbacks(this)
        session.activityLifecycleCallbacks = null
        session.targetActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
}
