package com.dalsaLix.manager.ads.signal

/**
 * Routes video-ad views and clicks to analytics and to the ad-profile signal.
 *
 * Views are reported to analytics once per ad id (always, when the id is unknown);
 * the signal callback runs on every view and does its own de-duplication.
 */
class TelegramVideoAdReporter(
    private val reportedViews: TelegramAdSeenCache = TelegramAdSeenCache(),
) {
    // Returns true when the view was reported to analytics, false for a repeated view.
    fun onView(adId: String?, reportToAnalytics: () -> Unit, submitSignal: () -> Unit): Boolean {
        // A null id cannot be de-duplicated, so such views are always reported.
        val firstView = adId == null || reportedViews.markSeen("video_view", adId)
        if (firstView) {
            reportToAnalytics()
        }
        // Runs on every view, repeats included; TelegramAdSignals drops duplicates with its own
        // cache.
        submitSignal()
        return firstView
    }

    // Clicks are always reported to analytics; the signal handles its own deduplication.
    fun onClick(reportToAnalytics: () -> Unit, submitSignal: () -> Unit) {
        reportToAnalytics()
        submitSignal()
    }

    companion object {
        /** Only negative (group/channel) dialog ids are treated as the ad's host. */
        fun hostDialogId(dialogId: Long): Long? = dialogId.takeIf { it < 0 }
    }
}
