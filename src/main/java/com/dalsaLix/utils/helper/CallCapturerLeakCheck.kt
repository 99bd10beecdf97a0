package com.dalsaLix.utils.helper

import com.dalsaLix.utils.debug.SentryHelper

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.voip.VideoCapturerDevice.getCapturingCount
import org.telegram.messenger.voip.VoIPService
import org.telegram.ui.Stories.LivePlayer

/**
 * Raises a Sentry event when a video capturer keeps running after the call it belonged to has
 * ended.
 */
object CallCapturerLeakCheck {

    @JvmStatic
    fun scheduleAfterCall() {
        // Pending runs are cancelled so back-to-back calls restart the 30 s delay instead of
        // stacking checks.
        AndroidUtilities.cancelRunOnUIThread(check)
        AndroidUtilities.cancelRunOnUIThread(confirm)
        AndroidUtilities.runOnUIThread(check, 30_000)
    }

    private fun hasOrphanedCapturer(): Boolean {
        // false counts camera capturers and true counts screen capturers, matching the report's
        // tags.
        val capturingCount = getCapturingCount(false) + getCapturingCount(true)
        // A running capturer is expected while a call or a LivePlayer recording exists.
        return capturingCount > 0 &&
            VoIPService.getSharedInstance() == null &&
            LivePlayer.recording == null
    }

    // First check; a capturer still running is re-checked once more before reporting.
    private val check = Runnable {
        if (hasOrphanedCapturer()) AndroidUtilities.runOnUIThread(confirm, 10_000)
    }

    private val confirm = Runnable {
        if (hasOrphanedCapturer()) {
            // Reported only if still orphaned about 40 s after scheduling: the 30 s first check
            // plus the 10 s confirm.
            SentryHelper.captureIssue(
                "voip_capturer_outlived_call",
                "a video capturer is still running after the call ended",
                mapOf(
                    "camera" to getCapturingCount(false).toString(),
                    "screen" to getCapturingCount(true).toString(),
                )
            )
        }
    }
}
