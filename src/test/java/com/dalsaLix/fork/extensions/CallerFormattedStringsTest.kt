/*
 * Checks string resources under Robolectric against how the app uses them. The first test formats
 * each string with sample values of the kind its callers pass and compares the results, in order,
 * with the expected English text. It then asserts that each listed title or label does not read as
 * just the trailing words of its own resource key. The second test scans the app's sources for
 * replaceSingleTag calls on an R.string key and asserts that each such string holds a
 * double-asterisk part. roleWords is shared state that only the first test uses.
 */
package com.dalsaLix.fork.extensions

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R

/** The strings read the values their callers pass, and the shown ones say what they mean rather than the last word of their key. */
@RunWith(RobolectricTestRunner::class)
class CallerFormattedStringsTest {

    @Test
    fun stringsTakeTheValuesTheirCallersPassAndSayWhatTheyShow() {
        val app = RuntimeEnvironment.getApplication()
        // Both lists are compared whole, so one wrong placeholder shows every expected and actual
        // string in the failure message.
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
                "Bob does not have the app yet. Invite them, so you can call them here.",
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
                // CallInviteBottomSheet.createDescription: the contact's name in place of %1$s
                AndroidUtilities.replaceCharSequence("%1\$s", AndroidUtilities.replaceTags(forkString(R.string.voip_call_invite_description)), "Bob").toString(),
            ),
        )
        for (id in listOf(
            R.string.chat_export_history_dialog_title, R.string.fork_ads_consent_to_use_dialog_title,
            R.string.stable_connection_save_traffic_dialog_title, R.string.fork_premium_purchase_error_common,
            R.string.fork_premium_description_buy, R.string.fork_premium_description_premium,
            R.string.chat_export_history_progress_title, R.string.stable_connection_hint_title,
            R.string.chat_export_history_settings_title, R.string.chat_export_history_data_title,
            R.string.chat_export_history_data_value, R.string.fork_premium_close_welcome_offer_title,
            R.string.fork_premium_close_welcome_offer_cancelable, R.string.fork_premium_close_welcome_offer_get,
            R.string.fork_ads_domain_placeholder, R.string.fork_ads_title_placeholder,
            R.string.delete_own_messages_prompt_title, R.string.delete_own_messages_button,
            R.string.bookmarks_creation_title, R.string.bookmarks_creation_action, R.string.todo_folder_picker_title,
            R.string.todo_folder_create_title, R.string.todo_delete_task_alert_title,
            R.string.username_required_alert_self_title, R.string.username_required_alert_self_button,
            R.string.username_required_alert_gift_title, R.string.messages_filter_exclusion_remove_title,
            R.string.messages_filter_delete_confirmation_title, R.string.messages_filter_delete_word_confirmation_title,
            R.string.drawer_todo_item_title, R.string.language_settings_in_text_translate,
            R.string.language_settings_out_text_translate, R.string.stable_connection_invite_friends,
            R.string.settings_interface_chat_attach_alert_buttons, R.string.stable_connection_first_help_title,
        )) {
            // the key's last words, up to its end or to the role word (title, value, ...) that ends it
            val words = app.resources.getResourceEntryName(id).split('_')
            // The key's full length is always one end; when its last word is a role word, the
            // length without that word is a second end. For example,
            // chat_export_history_data_title gives the words chat, export, history, data and
            // title, with ends 5 and 4.
            val ends = listOf(words.size) + if (words.last() in roleWords) listOf(words.size - 1) else emptyList()
            // Each end gives every suffix of the words before it, joined with no separator. For
            // the example key this gives chatexporthistorydatatitle through title, and
            // chatexporthistorydata through data. A text of "Data" reduces to "data" and fails.
            val tails = ends.flatMap { end -> (0 until end).map { words.subList(it, end).joinToString("") } }
            val text = forkString(id)
            // Case, spaces and punctuation are dropped before the check, and the failing text
            // itself is the assertion message.
            assertFalse(text, text.lowercase().filter(Char::isLetter) in tails)
        }
    }

    @Test
    fun stringsGivenToReplaceSingleTagHoldTheTaggedPartThatBecomesTheLink() {
        val app = RuntimeEnvironment.getApplication()
        // replaceSingleTag(forkString(R.string.X) / LocaleController.formatString(R.string.X, ...) ...) in the app's sources
        val call = Regex("""replaceSingleTag\(\s*[\w.]+\(\s*R\.string\.(\w+)""")
        // The path is resolved against the test's working directory, so the sources are found only
        // when the tests run from the module directory.
        val keys = File("src/main/java").walk().filter { it.extension == "kt" || it.extension == "java" }
            .flatMap { file -> call.findAll(file.readText()).map { it.groupValues[1] } }.toSortedSet()
        // Requiring at least six keys keeps the loop from passing with nothing to check when the
        // path or the pattern finds no calls.
        assertTrue(keys.toString(), keys.size >= 6)
        for (key in keys) {
            // A key with no matching resource makes getIdentifier return 0, and getString then
            // throws, so a call on a missing key also fails the test.
            val text = app.getString(app.resources.getIdentifier(key, "string", app.packageName))
            // The pattern needs at least one non-asterisk character between the two pairs of
            // asterisks, so an empty tagged part fails.
            assertTrue("$key: $text", Regex("""\*\*[^*]+\*\*""").containsMatchIn(text))
        }
    }

    /**
     * These are the words that may end a key and name the string's role rather than its content.
     */
    private val roleWords = setOf("title", "value", "button", "action", "placeholder", "text")
}
