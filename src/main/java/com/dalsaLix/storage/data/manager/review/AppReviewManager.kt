/*
 * Runs the Play in-app review flow on the latest activity given to updateActivity and reports one
 * ReviewLaunchResult per request, and it also opens store pages with a web fallback.
 * launchInAppReview creates a PendingLaunch, registers a pause listener and a 5-second timer, then
 * requests ReviewInfo. launchFlow launches the review and waits up to 3 seconds for the activity
 * to pause. Every path that got past the BUSY and NO_ACTIVITY checks ends in finish, which clears
 * the shared pendingLaunch, cancels the timer, removes the listener and calls onResult. Because
 * finish compares the span to pendingLaunch, any later call for the same span does nothing.
 */
package com.dalsaLix.storage.data.manager.review

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class AppReviewManager(
    context: Context,
    private val schedulersProvider: SchedulersProvider,
) {
    /**
     * This is true from the start of an accepted launch until finish runs, and only this class
     * changes it.
     */
    var isReviewShowing: Boolean = false
        private set

    private val manager = ReviewManagerFactory.create(context)
    /**
     * A weak reference keeps an old activity from being held in memory. It is empty until
     * updateActivity is called, and launches made before then end as NO_ACTIVITY.
     */
    private var activityWeakReference: WeakReference<Activity?> = WeakReference(null)
    /**
     * At most one launch runs at a time. Its object identity lets late callbacks and timers tell
     * whether they still belong to the current launch.
     */
    private var pendingLaunch: PendingLaunch? = null
    private val taggedTimber = TaggedTimber("App Review")

    /**
     * Holds the state of one launch, which launchInAppReview, launchFlow and finish all read and
     * change.
     */
    internal class PendingLaunch(
        val activity: Activity,
        val onResult: (ReviewLaunchResult) -> Unit,
    ) {
        var callbacks: Application.ActivityLifecycleCallbacks? = null
        // It starts out already disposed, so finish can call dispose even if no timer was ever
        // started.
        var timer: Disposable = Disposables.disposed()
        // Zero means the review flow has not been launched yet, which lets onActivityPaused tell
        // an interruption apart from the review UI covering the activity.
        var launchTime: Long = 0
    }

    /**
     * Empty overrides leave onActivityPaused as the only callback a subclass must supply.
     */
    private abstract class PauseCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Emits once after delay seconds on the computation scheduler and runs func on the ui
     * scheduler. Disposing the returned handle cancels it.
     */
    private fun timer(delay: Long, func: () -> Unit): Disposable {
        return Observable.timer(delay, TimeUnit.SECONDS, schedulersProvider.computation())
            .observeOn(schedulersProvider.ui())
            .subscribe { func() }
    }

    fun launchInAppReview(onResult: (ReviewLaunchResult) -> Unit) {
        // A second request gets BUSY without affecting the launch already in progress.
        if (pendingLaunch != null) {
            onResult(ReviewLaunchResult.NotShown(ReviewLaunchResult.Reason.BUSY))
            return
        }
        val activity = activityWeakReference.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onResult(
                ReviewLaunchResult.NotShown(
                    reason = ReviewLaunchResult.Reason.NO_ACTIVITY,
                    activityState = when {
                        // The null case is checked first, so the later branches can read the
                        // activity's fields.
                        activity == null -> "no_ref"
                        activity.isDestroyed -> "destroyed"
                        else -> "finishing"
                    },
                )
            )
            return
        }

        val span = PendingLaunch(activity, onResult)
        pendingLaunch = span
        isReviewShowing = true

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} request review flow")
        }

        val callbacks = object : PauseCallbacks() {
            // Callbacks registered on the application receive pauses from every activity, so
            // pauses from other activities are ignored.
            override fun onActivityPaused(activity: Activity) {
                if (activity !== span.activity) return
                // Paused before the review flow was launched
                if (span.launchTime == 0L) {
                    finish(span, ReviewLaunchResult.NotShown(ReviewLaunchResult.Reason.INTERRUPTED))
                    return
                }
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} activity paused after ${SystemClock.elapsedRealtime() - span.launchTime} ms"
                    )
                }
                // A pause after launchTime was set is taken as the review UI appearing over the
                // activity.
                finish(span, ReviewLaunchResult.Shown)
            }
        }

        // The listener is registered before the request, so a pause while the request is running
        // is reported as INTERRUPTED.
        activity.application.registerActivityLifecycleCallbacks(callbacks)
        span.callbacks = callbacks
        // If ReviewInfo has not arrived within 5 seconds, the launch ends with REQUEST_TIMEOUT.
        span.timer = timer(5) {
            finish(
                span,
                ReviewLaunchResult.NotShown(ReviewLaunchResult.Reason.REQUEST_TIMEOUT),
            )
        }

        try {
            // This listener can fire after the timeout or onDestroy has already finished the span,
            // and the identity check drops those late results.
            manager.requestReviewFlow().addOnCompleteListener { requestTask ->
                if (pendingLaunch !== span) return@addOnCompleteListener
                if (!requestTask.isSuccessful) {
                    finish(
                        span,
                        ReviewLaunchResult.NotShown(
                            reason = ReviewLaunchResult.Reason.REQUEST_FAILED,
                            cause = requestTask.exception,
                        ),
                    )
                    return@addOnCompleteListener
                }
                launchFlow(span, requestTask.result)
            }
        } catch (t: Exception) {
            // This handles a synchronous exception from requestReviewFlow, which is reported with
            // the LAUNCH_FAILED reason.
            finish(
                span,
                ReviewLaunchResult.NotShown(
                    reason = ReviewLaunchResult.Reason.LAUNCH_FAILED,
                    cause = t,
                ),
            )
        }
    }

    private fun launchFlow(span: PendingLaunch, reviewInfo: ReviewInfo) {
        // The request timer is cancelled here because the launch phase starts its own timer below.
        span.timer.dispose()

        val activity = span.activity
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} review info | $reviewInfo")
        }
        // The activity may have started finishing while the request was in progress.
        if (activity.isFinishing || activity.isDestroyed) {
            finish(span, ReviewLaunchResult.NotShown(ReviewLaunchResult.Reason.INTERRUPTED))
            return
        }

        // The time is set before launching so that a pause caused by the launch counts as Shown
        // and not INTERRUPTED.
        span.launchTime = SystemClock.elapsedRealtime()
        val task = try {
            manager.launchReviewFlow(activity, reviewInfo)
        } catch (t: Exception) {
            finish(
                span,
                ReviewLaunchResult.NotShown(
                    reason = ReviewLaunchResult.Reason.LAUNCH_FAILED,
                    cause = t,
                ),
            )
            return
        }
        // A task that is already complete right after launching is reported as NO_OP.
        if (task.isComplete) {
            finish(span, ReviewLaunchResult.NotShown(ReviewLaunchResult.Reason.NO_OP))
            return
        }
        // If no pause arrives within 3 seconds, the launch ends as NOT_PAUSED.
        span.timer = timer(3) {
            finish(span, ReviewLaunchResult.NotShown(ReviewLaunchResult.Reason.NOT_PAUSED))
        }
        // Task completion only logs the elapsed time; the result comes from the pause listener or
        // the timer.
        task.addOnCompleteListener {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} review flow completed after ${SystemClock.elapsedRealtime() - span.launchTime} ms"
                )
            }
        }
    }

    private fun finish(span: PendingLaunch, result: ReviewLaunchResult) {
        // This check makes repeated calls harmless. For example, a timer firing after the pause
        // has already finished the span returns here.
        if (pendingLaunch !== span) return
        // pendingLaunch is cleared before onResult runs, so the callback can start a new launch
        // without getting BUSY.
        pendingLaunch = null
        span.timer.dispose()
        val callbacks = span.callbacks
        if (callbacks != null) {
            span.activity.application.unregisterActivityLifecycleCallbacks(callbacks)
        }

        isReviewShowing = false
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} review flow result: $result")
        }
        span.onResult(result)
    }

    fun updateActivity(newActivity: Activity) {
        activityWeakReference = WeakReference(newActivity)
    }

    /**
     * Targets the Play Store app, and openPage falls back to the web URL if that app cannot handle
     * the intent.
     */
    fun openStorePage(activity: Activity): Result<Unit> {
        val packageName = "com.dalsaLix.android"
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .setPackage("com.android.vending")
        return openPage(activity, marketIntent, "https://play.google.com/store/apps/details?id=$packageName")
    }

    fun openRuStorePage(activity: Activity): Result<Unit> {
        val packageName = "com.dalsaLix.android"
        val ruStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("rustore://apps.rustore.ru/app/$packageName"))
            .setPackage("ru.vk.store")

        return openPage(activity, ruStoreIntent, "https://www.rustore.ru/catalog/app/$packageName")
    }

    /**
     * Tries the app intent first, then the web URL. If both throw, it returns the second exception
     * with the first one attached as suppressed.
     */
    private fun openPage(activity: Activity, intent: Intent, fallbackUrl: String): Result<Unit> =
        try {
            activity.startActivity(intent)
            Result.success(Unit)
        } catch (e: Exception) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} store app unavailable: $e")
            }
            try {
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                activity.startActivity(webIntent)
                Result.success(Unit)
            } catch (e1: Exception) {
                e1.addSuppressed(e)
                Result.failure(e1)
            }
        }

    fun onDestroy(activity: Activity) {
        // Only a pending launch that belongs to the destroyed activity is ended; a launch on
        // another activity continues.
        pendingLaunch?.takeIf { it.activity === activity }?.let {
            finish(it, ReviewLaunchResult.NotShown(ReviewLaunchResult.Reason.INTERRUPTED))
        }
    }
}
