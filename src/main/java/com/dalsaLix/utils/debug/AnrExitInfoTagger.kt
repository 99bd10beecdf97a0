/*
 * Finds the ANR exit record whose timestamp equals the abnormal-exit hint's timestamp and turns it
 * into Sentry tags. The description goes through AnrDescriptionParser for kind and subject, and
 * the state summary that ProcessPhaseMarker wrote earlier becomes the phase tag.
 */
package com.dalsaLix.utils.debug

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.hints.AbnormalExit
import io.sentry.util.HintUtils

/**
 * Correlates an ANR-type Sentry event with its ApplicationExitInfo record and
 * appends classification tags. Returns without tagging when the hint, its
 * timestamp or the ActivityManager is unavailable.
 */
object AnrExitInfoTagger {
    fun tag(
        context: Context,
        event: SentryEvent,
        hint: Hint,
    ) {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30.
        if (Build.VERSION.SDK_INT < 30) return
        val abnormal = HintUtils.getSentrySdkHint(hint) as? AbnormalExit ?: return
        val targetTimestamp = abnormal.timestamp() ?: return
        val am = context.getSystemService(ActivityManager::class.java) ?: return

        val record =
            am
                .getHistoricalProcessExitReasons(null, 0, 0)
                .firstOrNull {
                    // Both an exact timestamp match and REASON_ANR are required, so another exit
                    // at the same instant is ignored.
                    it.timestamp == targetTimestamp && it.reason == ApplicationExitInfo.REASON_ANR
                }
        if (record == null) {
            // This tag tells a failed lookup apart from the earlier returns, which leave no tag at
            // all.
            event.setTag("anr_exit_info", "missing")
            return
        }

        val parsed = AnrDescriptionParser.parse(record.description)
        event.setTag("anr_kind", parsed.kind)
        // The subject tag is added only when the parser found one, cut to 100 characters.
        parsed.subject?.let { event.setTag("anr_subject", it.take(100)) }
        event.setTag("process_importance", record.importance.toString())
        event.setTag(
            "process_phase",
            ProcessPhaseMarker.describe(record.processStateSummary),
        )
    }
}
