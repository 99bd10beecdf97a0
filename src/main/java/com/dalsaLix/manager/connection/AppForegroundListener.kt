package com.dalsaLix.manager.connection

import android.os.SystemClock

import com.dalsaLix.manager.connection.StableConnectionManager.Route
import com.dalsaLix.manager.connection.StableConnectionManager.armDirectTrial
import com.dalsaLix.manager.connection.StableConnectionManager.hasImeSession
import com.dalsaLix.manager.connection.StableConnectionManager.resumeDeferredReturn
import com.dalsaLix.manager.connection.StableConnectionManager.resumeRecovery
import com.dalsaLix.manager.connection.StableConnectionManager.route
import com.dalsaLix.manager.connection.StableConnectionManager.trialFloorAt

import org.telegram.ui.Components.ForegroundDetector

/**
 * Reacts to the app coming to the foreground: on the direct route it arms the
 * direct trial, otherwise it resumes recovery and a deferred return.
 */
internal class AppForegroundListener : ForegroundDetector.Listener {
    override fun onBecameForeground() {
        // Floor applies to every route.
        trialFloorAt = SystemClock.elapsedRealtime()
        // On the direct route only the trial is armed, and recovery and the deferred return are
        // skipped.
        if (route == Route.DIRECT) {
            armDirectTrial()
            return
        }
        // Recovery resumes only when an iMe session exists, but the deferred return resumes either
        // way.
        if (hasImeSession()) resumeRecovery("app_foreground")
        resumeDeferredReturn("app_foreground")
    }

    /**
     * Going to the background changes no state.
     */
    override fun onBecameBackground() = Unit
}
