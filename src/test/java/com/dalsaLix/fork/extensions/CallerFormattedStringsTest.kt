package com.dalsaLix.fork.extensions

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R

/** The strings read the values their callers pass, and the shown ones say what they mean rather than the last word of their key. */
@RunWith(RobolectricTestRunner::class)
class CallerFormattedStringsTest {

    @Test
    fun stringsTakeTheValuesTheirCallersPassAndSayWhatTheyShow() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(
            listOf(
                "Loading messages 120 of 500",
                "Loading messages: 120",
                "Writing files: 45%",
                "Uploading 1.2 MB of 5 MB",
                "Loading messages: 120",
                "You started Weather Bot",
                "You subscribed to News",
                "You joined Hikers",
                "Ad shown by CAS AdMob in CHATS_LIST: #1 Trail shoes",
                "Bob has no username. Ask them to set one to receive gifts.",
            ),
            listOf(
                // ChatHistoryExportService.updateNotification: messages loaded and their total, the percent written, the sizes sent and in all
                LocaleController.formatString("chat_export_history_progress_loading", R.string.chat_export_history_progress_loading, 120, 500),
                LocaleController.formatString("chat_export_history_progress_loading_unknown", R.string.chat_export_history_progress_loading_unknown, 120),
                LocaleController.formatString("chat_export_history_progress_writing", R.string.chat_export_history_progress_writing, 45),
                LocaleController.formatString("chat_export_history_progress_uploading", R.string.chat_export_history_progress_uploading, "1.2 MB", "5 MB"),
                // ChatHistoryExportProgressPresenter, OwnAdClickActionExecutor and AdsRenderer through the ResourceManager (Context.getString)
                app.getString(R.string.chat_export_history_progress_loading_unknown, 120),
                app.getString(R.string.fork_ads_action_started_bot, "Weather Bot"),
                app.getString(R.string.fork_ads_action_subscribed_channel, "News"),
                app.getString(R.string.fork_ads_action_joined_group, "Hikers"),
                app.getString(R.string.debug_option_ad_tracking_toast_message, "CAS AdMob", "CHATS_LIST", "#1 Trail shoes"),
                // SafeStarsRedirectHelper: the recipient's first name
                LocaleController.formatStringInternal(R.string.username_required_alert_gift_text, "Bob"),
            ),
        )
        for (id in listOf(
            R.string.chat_export_history_dialog_title, R.string.fork_ads_consent_to_use_dialog_title,
            R.string.stable_connection_save_traffic_dialog_title, R.string.fork_premium_purchase_error_common,
            R.string.fork_premium_description_buy, R.string.fork_premium_description_premium,
            R.string.chat_export_history_progress_title, R.string.stable_connection_hint_title,
        )) {
            val key = app.resources.getResourceEntryName(id)
            assertNotEquals(key, key.substringAfterLast('_'), forkString(id).lowercase())
        }
    }
}
