/*
 * Holds back a session's deferred error display until the tracked LaunchActivity resumes. It then
 * unregisters itself, drops the session's reference to it and posts the display to the UI thread.
 * If the activity is destroyed first, it unregisters and clears the scheduled flag without showing
 * anything.
 */
package com.dalsaLix.manager.ads.helper.reward.flow

import android.app.Activity
import android.app.Application
import android.os.Bundle
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.LaunchActivity

/**
 * Waits for actual activity resume before presenting deferred bulletins.
 */
class RewardedFlowResumeErrorCallbacks(
    private val activeSession: RewardedFlowSession,
    private val controller: RewardedFlowController,
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        if (activity !is LaunchActivity) return
        // Same target matching as the reward resume listener: with no target, any LaunchActivity
        // counts, and a target whose get() returns null rejects every activity.
        if (activeSession.targetActivity != null && activity != activeSession.targetActivity?.get()) return

        val app = activity.application
        app?.unregisterActivityLifecycleCallbacks(this)
        activeSession.errorResumeLifecycleCallbacks = null
        // Posted rather than run inline, so the display happens in a later UI-thread task; the
        // scheduled flag stays true until that task runs.
        AndroidUtilities.runOnUIThread {
            activeSession.isErrorOnResumeScheduled = false
            controller.showDeferredErrorsAfterAdDismiss(activeSession)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity !is LaunchActivity) return
        if (activeSession.targetActivity != null && activity != activeSession.targetActivity?.get()) return

        val app = activity.application
        app?.unregisterActivityLifecycleCallbacks(this)
        activeSession.errorResumeLifecycleCallbacks = null
        // Cleared here directly because nothing is posted, so the session stops reporting a
        // pending display once the activity is gone.
        activeSession.isErrorOnResumeScheduled = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
}
