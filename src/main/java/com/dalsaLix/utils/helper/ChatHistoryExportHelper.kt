/*
 * Coordinates a single chat-history export between callers and ChatHistoryExportService through
 * shared volatile state guarded by the object's lock. start stores the request as pending, seeds
 * the progress and starts the foreground service. consumePendingRequest hands the pending request
 * over, and markRunning records it as current; updateProgress and clearCurrent then track and
 * reset the run. tryResumeFromIntent reopens the progress bottom sheet from a resume intent,
 * retrying on the UI thread until a fragment with an activity exists.
 */
package com.dalsaLix.utils.helper

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.dalsaLix.model.export.ChatHistoryExportProgress
import com.dalsaLix.model.export.ChatHistoryExportRequest
import com.dalsaLix.model.export.ChatHistoryExportState
import com.dalsaLix.model.export.toAnalyticsName
import com.dalsaLix.services.ChatHistoryExportService
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.export.progress.ChatHistoryExportProgressBottomSheet

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.DialogObject
import org.telegram.ui.LaunchActivity

object ChatHistoryExportHelper {

    /**
     * Set by start before the service starts, and cleared by consumePendingRequest, clearCurrent
     * or a failed service start; together with currentRequest it decides isRunning.
     */
    @Volatile
    private var pendingRequest: ChatHistoryExportRequest? = null

    /**
     * Set only by markRunning and cleared only by clearCurrent.
     */
    @Volatile
    private var currentRequest: ChatHistoryExportRequest? = null

    @Volatile
    private var currentProgress: ChatHistoryExportProgress? = null

    /**
     * True while a resume retry chain is active; each scheduled attempt exits early once it is
     * false.
     */
    @Volatile
    private var resumePending: Boolean = false

    private val taggedTimber = TaggedTimber("ChatHistoryExportHelper")

    // Debug log, written only when logs are enabled
    private inline fun logDebug(message: () -> String) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} ${message()}")
        }
    }

    //region выполнить старт
    fun start(request: ChatHistoryExportRequest): String? {
        logDebug { "start request: $request" }

        val context = ApplicationLoader.applicationContext
        val intent = Intent(context, ChatHistoryExportService::class.java)

        // The busy check and the write of pendingRequest share one lock, so two concurrent start
        // calls cannot both pass the check.
        synchronized(this) {
            // Null means nothing was started: an export is already pending or running, or the
            // dialog is encrypted.
            if (currentRequest != null || pendingRequest != null) return null
            if (DialogObject.isEncryptedDialog(request.dialogId)) return null

            pendingRequest = request
            // Progress is seeded before the service starts, so currentProgress() is non-null as
            // soon as start returns an id.
            currentProgress = ChatHistoryExportProgress(
                request.exportId,
                ChatHistoryExportState.COUNT_PASS,
            )

            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Throwable) {
                taggedTimber.e(e)
                pendingRequest = null
                currentProgress = null
                return null
            }
        }

        // Reached only after the service started, and runs outside the lock.
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ChatHistoryExport.Started(
                request.source,
                request.format.toAnalyticsName(),
            ),
        )

        return request.exportId
    }
    //endregion

    //region выполнить отмену
    fun cancel() {
        logDebug { "cancel" }

        // Only stops the service; the shared state is reset through clearCurrent, not here.
        try {
            val context = ApplicationLoader.applicationContext
            context.stopService(Intent(context, ChatHistoryExportService::class.java))
        } catch (e: Exception) {
            e.timberErr()
        }
    }
    //endregion

    @JvmStatic
    fun isRunning(): Boolean = currentRequest != null || pendingRequest != null

    /**
     * Is true only below Android Q while WRITE_EXTERNAL_STORAGE is not granted, and is always
     * false on Q and newer.
     */
    fun needsLegacyStoragePermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                ApplicationLoader.applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun currentRequest(): ChatHistoryExportRequest? = currentRequest ?: pendingRequest
    fun currentProgress(): ChatHistoryExportProgress? = currentProgress

    fun updateProgress(progress: ChatHistoryExportProgress) {
        currentProgress = progress
    }

    fun consumePendingRequest(): ChatHistoryExportRequest? {
        logDebug { "consumePendingRequest" }
        synchronized(this) {
            // Returns the value and then nulls it under the lock, so of two calls only the first
            // gets the request.
            return pendingRequest.also { pendingRequest = null }
        }
    }

    fun markRunning(request: ChatHistoryExportRequest) {
        logDebug { "markRunning" }
        synchronized(this) {
            currentRequest = request
        }
    }

    //region пересоздать исходное состояние
    fun clearCurrent() {
        logDebug { "clearCurrent" }
        synchronized(this) {
            currentRequest = null
            pendingRequest = null
            currentProgress = null
        }
    }
    //endregion

    /**
     * Открывает [ChatHistoryExportProgressBottomSheet] по интенту с action `com.dalsaLix.action.CHAT_EXPORT_RESUME`.
     * Игнорирует устаревшие интенты, если `isRunning() == false`.
     */
    @JvmStatic
    fun tryResumeFromIntent(intent: Intent?): Boolean {
        if (intent?.action != "com.dalsaLix.action.CHAT_EXPORT_RESUME") {
            logDebug { "tryResumeFromIntent return false, intent?.action:${intent?.action}" }
            return false
        }

        if (isRunning().not()) {
            logDebug { "tryResumeFromIntent: !isRunning() → ignore stale resume" }
            return false
        }

        // The sheet is already open, so the intent counts as handled and no attempt is scheduled.
        if (ChatHistoryExportProgressBottomSheet.current()?.isShowing == true) {
            logDebug {
                "tryResumeFromIntent return false because " +
                    "ChatHistoryExportProgressBottomSheet.current()?.isShowing = true"
            }
            return true
        }

        // The flag is set before the first attempt, which checks it once it runs.
        resumePending = true
        scheduleResumeAttempt(attempt = 0)
        return true
    }

    private fun scheduleResumeAttempt(attempt: Int) {
        // Each attempt runs on the UI thread after a 100 ms delay.
        AndroidUtilities.runOnUIThread({
            if (!resumePending) {
                logDebug { "scheduleResumeAttempt: resumePending=false, exit" }
                return@runOnUIThread
            }

            if (ChatHistoryExportProgressBottomSheet.current()?.isShowing == true) {
                resumePending = false
                logDebug {
                    "scheduleResumeAttempt return false because " +
                        "ChatHistoryExportProgressBottomSheet.current()?.isShowing = true"
                }
                return@runOnUIThread
            }

            val fragment = LaunchActivity.getLastFragment()
            logDebug { "scheduleResumeAttempt lastFragment: $fragment" }

            // No usable fragment yet, so the attempt is retried. Attempts 0 through 30 give 31
            // runs, about 3.1 s in total, before giving up with a logged error.
            if (fragment == null || fragment.parentActivity == null) {
                if (attempt >= 30) {
                    taggedTimber.e(
                        IllegalStateException(
                            "ChatHistoryExportHelper.tryResumeFromIntent: gave up after 30 attempts (lastFragment=$fragment)",
                        ),
                    )
                    return@runOnUIThread
                }
                scheduleResumeAttempt(attempt + 1)
                return@runOnUIThread
            }

            // Cleared before showing; if show throws, the error is logged and no retry follows.
            resumePending = false
            logDebug { "scheduleResumeAttempt → BottomSheet.show() directly" }

            try {
                ChatHistoryExportProgressBottomSheet(fragment).show()
            } catch (e: Throwable) {
                taggedTimber.e(e)
            }
        }, 100L)
    }
}
