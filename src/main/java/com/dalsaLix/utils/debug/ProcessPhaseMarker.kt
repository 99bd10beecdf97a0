package com.dalsaLix.utils.debug

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.telegram.messenger.FileLog
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Records how far the main process had progressed (started, push, UI) in its
 * process state summary, so that the ApplicationExitInfo record of a later ANR
 * tells where the app was when it died (see [AnrExitInfoTagger]).
 */
object ProcessPhaseMarker {
    /**
     * This fixed order makes the summary independent of arrival order, so push after ui still
     * renders "ime:started+push+ui".
     */
    private val PHASE_ORDER = listOf("started", "push", "ui")
    /**
     * Synchronized because phases are added on calling threads and read on the writer thread.
     */
    private val phases: MutableSet<String> = Collections.synchronizedSet(HashSet())

    @Volatile
    private var activityManager: ActivityManager? = null

    // A single thread is enough — the latest snapshot wins. The queue absorbs
    // bursts of phases arriving close together (execution start, UI appears).
    private val writer =
        ThreadPoolExecutor(
            0,
            1,
            10L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { runnable -> Thread(runnable, "process-phase") },
        )

    @JvmStatic
    fun install(application: Application) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        activityManager = application.getSystemService(ActivityManager::class.java)
        // A push awakens the process long before any Activity exists, so the baseline
        // phase is marked as soon as the main looper runs.
        Handler(Looper.getMainLooper()).post { mark(PHASE_STARTED) }
        application.registerActivityLifecycleCallbacks(UiMarker)
    }

    @JvmStatic
    fun markPush() = mark(PHASE_PUSH)

    /** Renders a raw state summary for the Sentry tag; foreign data is flagged, not parsed. */
    fun describe(summary: ByteArray?): String {
        // A null or empty summary maps to "none".
        if (summary == null || summary.isEmpty()) return "none"
        val text = summary.toString(Charsets.UTF_8)
        // The prefix separates this marker's own summaries from bytes set by anything else.
        return if (text.startsWith(PREFIX)) {
            text.removePrefix(PREFIX)
        } else {
            "foreign"
        }
    }

    private fun mark(phase: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // A duplicate phase returns here, so repeated Activity creations write nothing more.
        if (!phases.add(phase)) return
        // Before install the phase is still recorded, and the next write after install includes
        // it.
        val am = activityManager ?: return
        writer.execute { writeSummary(am) }
    }

    private fun writeSummary(am: ActivityManager) {
        try {
            // The whole set is rendered when the task runs, so each write holds every phase known
            // by then.
            val value =
                PREFIX + PHASE_ORDER.filter { phases.contains(it) }.joinToString("+")
            am.setProcessStateSummary(value.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            FileLog.e(e)
        }
    }

    private const val PREFIX = "ime:"
    private const val PHASE_STARTED = "started"
    private const val PHASE_UI = "ui"
    private const val PHASE_PUSH = "push"

    private object UiMarker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(
            activity: Activity,
            savedInstanceState: Bundle?,
        ) {
            mark(PHASE_UI)
        }

        override fun onActivityStarted(activity: Activity) = Unit

        override fun onActivityResumed(activity: Activity) = Unit

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(
            activity: Activity,
            outState: Bundle,
        ) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }
}
