package com.dalsaLix.utils.debug

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.telegram.messenger.FileLog
import kotlin.math.abs

/**
 * Detects and reports abnormal main-process deaths that left no crash report.
 *
 * `getHistoricalProcessExitReasons` returns all recent records across every
 * process of the app, so a single death could be re-matched on every subsequent
 * launch. The last reported timestamp is persisted to deduplicate.
 */
object ProcessExitReporter {
    private val taggedTimber = TaggedTimber("Process Exit")
    private val digits = "\\d+".toRegex()

    /**
     * Captures new exits of the main process; an exit within the correlation window
     * of an exit of the `:phoenix` process is logged but not captured.
     */
    @JvmStatic
    fun reportPreviousExit(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val packageName = context.packageName
            // Only the main process reports; otherwise every other app process would report the
            // same history again.
            if (Application.getProcessName() != packageName) return

            val am = context.getSystemService(ActivityManager::class.java) ?: return
            val all = am.getHistoricalProcessExitReasons(null, 0, 0)
            val reasons = all.filter { it.processName == packageName }
            // With no main-process records, the stored baseline is left untouched.
            val latest = reasons.maxOfOrNull { it.timestamp } ?: return

            val prefs = context.getSharedPreferences("systemConfig", Context.MODE_PRIVATE)
            val lastReported = prefs.getLong(KEY_LAST_REPORTED, 0L)
            // The first run after install has no baseline — only the current
            // death is reported, older history is drained silently.
            val fresh =
                if (lastReported == 0L) {
                    reasons.filter { it.timestamp == latest }
                } else {
                    // Strictly greater, so the record whose timestamp was stored last time is not
                    // reported again.
                    reasons.filter { it.timestamp > lastReported }
                }.sortedBy { it.timestamp }
            if (fresh.isEmpty()) return

            // Commit synchronously so the value is persisted before the process
            // can be killed again.
            prefs.edit().putLong(KEY_LAST_REPORTED, latest).commit()

            // Null when no ":phoenix" record exists, so the check below ends up false and nothing
            // is suppressed.
            val kill =
                all
                    .filter { it.processName == "$packageName:phoenix" }
                    .takeIf { it.isNotEmpty() }

            for (reason in fresh) {
                val type =
                    if (kill?.any {
                            // The window applies in both directions: a main exit at 100 000 ms and
                            // a phoenix exit at 108 000 ms differ by 8 000 ≤ 10 000, so the main
                            // exit is only logged.
                            abs(it.timestamp - reason.timestamp) <= KILL_CORRELATION_WINDOW_MS
                        } == true
                    ) {
                        null
                    } else {
                        silentDeathType(reason.reason, reason.status, reason.importance)
                    }
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} previous main process | reported: ${type ?: "no"}, $reason",
                    )
                }
                type?.let { captureIssue(it, reason) }
            }
        } catch (e: Throwable) {
            // Reporting must never break the launch that calls it, so every failure is only
            // logged.
            FileLog.e(e)
        }
    }

    /** Classifies an unattended main-process death, or returns null when it is not sent to Sentry. */
    internal fun silentDeathType(
        reason: Int,
        status: Int,
        importance: Int,
    ): String? {
        // A larger importance value means less important, so only deaths at visible or foreground
        // importance are reported.
        if (importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) return null
        return when (reason) {
            ApplicationExitInfo.REASON_SIGNALED -> "silent_process_death_signaled"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "silent_process_death_low_memory"
            ApplicationExitInfo.REASON_EXIT_SELF ->
                if (status != 0) "silent_process_death_exit_self" else null
            else -> null
        }
    }

    private fun captureIssue(
        type: String,
        reason: ApplicationExitInfo,
    ) {
        val tags =
            mutableMapOf(
                "exit_status" to reason.status.toString(),
                "process_importance" to reason.importance.toString(),
                "rss_mb_bucket" to (reason.rss / 1024 / 100 * 100).toString(),
            )
        reason.description?.let {
            // Replacing digit runs with "#" makes descriptions that differ only in numbers group
            // into the same tag value.
            tags["exit_description"] = it.replace(digits, "#").take(100)
        }
        SentryHelper.captureIssue(type, "The app process died in front of the user and left no crash report", tags)
    }

    private const val KEY_LAST_REPORTED = "lastProcessExitTimestamp"
    private const val KILL_CORRELATION_WINDOW_MS = 10_000L
}
