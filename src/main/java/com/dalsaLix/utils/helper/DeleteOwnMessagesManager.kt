/*
 * Coordinates a single delete-own-messages job between the UI and DeleteOwnMessagesService through
 * shared volatile state. start records the request as pending, seeds progress and launches the
 * foreground service; consumePendingRequest hands the request over once, markRunning records it as
 * current, updateProgress publishes status and clearCurrent resets everything. isRunning counts
 * both pending and current requests, so only one job is accepted at a time. A resume intent
 * reopens the progress bottom sheet by polling on the UI thread until a host fragment exists.
 */
package com.dalsaLix.utils.helper

import android.content.Intent
import androidx.core.content.ContextCompat
import com.dalsaLix.model.deleteownmessages.DeleteMessageBucket
import com.dalsaLix.model.deleteownmessages.DeleteOwnMessagesProgress
import com.dalsaLix.model.deleteownmessages.DeleteOwnMessagesRequest
import com.dalsaLix.services.DeleteOwnMessagesService
import com.dalsaLix.storage.data.manager.analytics.analytics
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.deleteownmessages.settings.DeleteOwnMessagesBottomSheet
import com.dalsaLix.utils.debug.SentryHelper
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.DialogObject
import org.telegram.ui.LaunchActivity

object DeleteOwnMessagesManager {

    /**
     * Set by start and taken by consumePendingRequest; non-null means the service was asked to
     * start but has not yet picked the request up.
     */
    @Volatile
    private var pendingRequest: DeleteOwnMessagesRequest? = null

    /**
     * The request the job is working on, set by markRunning and cleared only by clearCurrent.
     */
    @Volatile
    private var currentRequest: DeleteOwnMessagesRequest? = null

    @Volatile
    private var currentProgress: DeleteOwnMessagesProgress? = null

    /**
     * Lets a queued resume poll stop early, since each attempt exits at once while this is false.
     */
    @Volatile
    private var resumePending: Boolean = false

    @JvmStatic
    fun isRunning(): Boolean = currentRequest != null || pendingRequest != null

    @JvmStatic
    fun currentRequest(): DeleteOwnMessagesRequest? = currentRequest ?: pendingRequest

    fun currentProgress(): DeleteOwnMessagesProgress? = currentProgress

    /**
     * Returns false with no side effects when a job is already pending or running or the dialog is
     * encrypted, and true only after the service start call succeeded.
     */
    fun start(request: DeleteOwnMessagesRequest): Boolean {
        val context = ApplicationLoader.applicationContext
        // The running check and the pending assignment share one lock so two concurrent calls
        // cannot both pass.
        synchronized(this) {
            if (isRunning()) return false
            if (DialogObject.isEncryptedDialog(request.dialogId)) return false

            pendingRequest = request
            // Seeds SCANNING progress so readers of currentProgress see a state before the service
            // reports one.
            currentProgress = DeleteOwnMessagesProgress(
                phase = DeleteOwnMessagesProgress.Phase.SCANNING,
            )

            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, DeleteOwnMessagesService::class.java),
                )
            } catch (t: Throwable) {
                // Rolls back the pending state so isRunning reports false again and a later start
                // can retry.
                pendingRequest = null
                currentProgress = null
                SentryHelper.captureIssue(
                    type = "delete_own_messages_start_failed",
                    message = "Failed to start the delete-own-messages foreground service",
                    throwable = t,
                )
                return false
            }
        }
        // Analytics is sent outside the lock and only for a successfully launched job.
        trackStarted(request)
        return true
    }

    /**
     * Returns the pending request at most once; a second call yields null until start runs again.
     */
    fun consumePendingRequest(): DeleteOwnMessagesRequest? = synchronized(this) {
        val request = pendingRequest
        pendingRequest = null
        request
    }

    fun markRunning(request: DeleteOwnMessagesRequest) {
        synchronized(this) {
            currentRequest = request
        }
    }

    fun updateProgress(progress: DeleteOwnMessagesProgress) {
        currentProgress = progress
    }

    /**
     * Resets all three fields together under the lock, which makes isRunning false and allows a
     * new start.
     */
    fun clearCurrent() {
        synchronized(this) {
            currentRequest = null
            pendingRequest = null
            currentProgress = null
        }
    }

    /**
     * Only asks the system to stop the service; errors are logged, and the state fields are left
     * for clearCurrent to reset.
     */
    fun cancel() {
        try {
            val context = ApplicationLoader.applicationContext
            context.stopService(Intent(context, DeleteOwnMessagesService::class.java))
        } catch (e: Exception) {
            timberErr(e)
        }
    }

    @JvmStatic
    fun tryResumeFromIntent(intent: Intent?): Boolean {
        if (intent?.action != "com.dalsaLix.action.DELETE_OWN_MESSAGES_RESUME") return false
        if (!isRunning()) return false

        val sheet = DeleteOwnMessagesBottomSheet.current()
        if (sheet?.isShowing == true) return true

        resumePending = true
        // The first attempt runs after 100 ms and up to 30 retries follow, so polling gives up
        // about 3.1 seconds after the intent if no fragment with an activity appears.
        scheduleResumeAttempt(retriesLeft = 30)
        return true
    }

    private fun scheduleResumeAttempt(retriesLeft: Int) {
        AndroidUtilities.runOnUIThread({
            if (!resumePending) return@runOnUIThread

            val current = DeleteOwnMessagesBottomSheet.current()
            if (current?.isShowing == true) {
                resumePending = false
                return@runOnUIThread
            }

            val fragment = LaunchActivity.getLastFragment()
            val request = currentRequest()
            // A fragment attached to an activity is needed to host the sheet and a request to fill
            // it; otherwise the attempt is retried.
            if (fragment?.parentActivity != null && request != null) {
                resumePending = false
                try {
                    DeleteOwnMessagesBottomSheet(
                        fragment = fragment,
                        account = request.account,
                        dialogId = request.dialogId,
                        chatTitle = request.chatTitle,
                        chatCreationDate = request.chatCreationDate,
                        isPrivate = request.isPrivate,
                        null,
                    ).show()
                } catch (t: Throwable) {
                    // Showing the sheet is best-effort; failures are ignored.
                }
            } else if (retriesLeft > 0) {
                scheduleResumeAttempt(retriesLeft - 1)
            } else {
                resumePending = false
            }
        }, 100L)
    }

    private fun trackStarted(request: DeleteOwnMessagesRequest) {
        // Collects the buckets into a set of analytics types, so repeated buckets count once; the
        // exhaustive when stops compiling if a bucket is added without a mapping.
        val types = request.buckets.mapTo(mutableSetOf()) { bucket ->
            when (bucket) {
                DeleteMessageBucket.TEXT -> AnalyticsEvent.DeleteOwnMessages.Type.TEXT
                DeleteMessageBucket.MEDIA -> AnalyticsEvent.DeleteOwnMessages.Type.MEDIA
                DeleteMessageBucket.POLLS -> AnalyticsEvent.DeleteOwnMessages.Type.POLLS
                DeleteMessageBucket.REACTIONS -> AnalyticsEvent.DeleteOwnMessages.Type.REACTIONS
                DeleteMessageBucket.OTHER -> AnalyticsEvent.DeleteOwnMessages.Type.OTHER
            }
        }
        analytics.trackEvent(AnalyticsEvent.DeleteOwnMessages(types))
    }
}
