/*
 * Runs chats of the app against freshly reset backend and messenger servers: the AI chat tab's bot
 * with its credit counter, actions and credits sheet, a summary of unread messages that is deleted
 * and stays deleted, and an outgoing translation into French for one chat. cell finds the first
 * visible message cell of an open chat whose message passes a test. lastSent asks the messenger
 * server directly for the newest message of the chat with user 100002. Each test builds its own
 * LaunchActivity after the reset, then drives the UI and waits on conditions instead of fixed
 * delays.
 */
package org.telegram.ui

import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.model.settings.translations.DialogTranslationSettings
import com.dalsaLix.fork.ui.view.AiChatCreditsView
import com.dalsaLix.ui.common.AiCreditsBalanceBottomSheetDialog
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.MessageObject
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.ChatMessageCell
import server.BackendServer

/** Chats opened from the chat list: the AI bot's chat and summaries, the translation of what is sent. */
@RunWith(RobolectricTestRunner::class)
class ChatFiltersAndAiTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    private fun tabs() = LaunchActivity.getLastFragment() as MainTabsActivity

    /**
     * Returns the first visible message cell whose message passes the test, or null when none
     * does.
     */
    private fun ChatActivity.cell(test: (MessageObject) -> Boolean): ChatMessageCell? =
        fragmentView.find(ChatMessageCell::class.java) { test(it.messageObject) }

    @Test
    fun theAiBotsChatShowsItsCreditsAndSendsItsActionsAndASummaryCanBeDeleted() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        tabs().fragmentView.tapText("AI chat")
        // The AI chat tab opens a chat asynchronously, so the wait holds until the top fragment is
        // a ChatActivity with the bot's username.
        waitFor("the AI bot's chat") { (LaunchActivity.getLastFragment() as? ChatActivity)?.currentUser?.username == "acme_ai_bot" }
        val bot = LaunchActivity.getLastFragment() as ChatActivity
        // The credits counter sits in the chat's action bar and not in the message list.
        val credits = bot.actionBar.find(AiChatCreditsView::class.java) { true }!!
        // A fresh backend starts the account with no credits, so the counter shows 0.
        assertTrue("0" in credits.texts())
        // the bot's actions, fetched from the backend: a command is sent into the chat
        waitFor("the actions") { "Translate" in bot.fragmentView.texts() }
        bot.fragmentView.tapText("Translate")
        // The action's tap becomes an ordinary outgoing message whose text is the command.
        waitFor("the command in the chat") { bot.cell { it.messageText.toString() == "/translate" } != null }
        credits.performClick()
        // Both the dialog's type and its showing state are checked, so an older dialog that was
        // already dismissed does not satisfy the wait.
        waitFor("the credits sheet") { ShadowDialog.getLatestDialog().let { it is AiCreditsBalanceBottomSheetDialog && it.isShowing } }
        ShadowDialog.getLatestDialog().dismiss()
        LaunchActivity.instance.onBackPressed()
        idle()

        // a summary of Alice's chat, deleted from its menu, stays gone when the chat opens again
        val chat = openChatFromList(100002L)
        chat.tapMenu("Summarize unread")
        waitFor("the summary") { chat.cell { it.isSummary } != null }
        // A long press on the summary cell opens its message menu, where Delete is offered.
        chat.cell { it.isSummary }!!.performLongClick()
        idle()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Delete")
        // The summary is gone from the open chat at once after the menu's Delete.
        assertNull(chat.cell { it.isSummary })
        LaunchActivity.instance.onBackPressed()
        idle()
        val again = openChatFromList(100002L)
        // The wait for message 6 makes sure the reopened chat has loaded its history. Without it,
        // the missing summary would pass trivially on an empty list.
        waitFor("a moment") { again.cell { it.id == 6 } != null }
        assertNull(again.cell { it.isSummary })
    }

    @Test
    fun theChatsOutgoingTranslationSendsWhatIsTypedTranslated() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        openChatFromList(100002L)
        // kept for this chat: what is sent goes in French, what arrives stays as it is
        val manager = forkController(0).translationsManager
        // The translation manager's settings are replaced by a copy that carries this chat's
        // entry, so the change applies before anything is typed.
        manager.setSettings(manager.settings.setDialogTranslation(DialogTranslationSettings(100002L, false, null, true, "fr")))
        val input = (LaunchActivity.getLastFragment() as ChatActivity).chatActivityEnterView
        for (text in listOf("Bring the map", "See you there")) {
            input.messageEditText.setText(text)
            // Each text is sent in turn, and the loop waits for it before typing the next, so the
            // server's newest message always belongs to the text just sent.
            input.sendButtonInternal.performClick()
            // The server stores the translated text, so this proves the translation happened
            // before sending and not only on display.
            waitFor("the translation sent") { lastSent() == "[fr] $text" }
            val chat = LaunchActivity.getLastFragment() as ChatActivity
            waitFor("the translation in the open chat") { chat.cell { it.messageText.toString() == "[fr] $text" } != null }
        }
        // the chat, opened again, shows them; what arrived stays as it is
        LaunchActivity.instance.onBackPressed()
        idle()
        // The chat list is scrolled back to its top before the chat is looked up in it again.
        tabs().dialogsActivity.fragmentView.find(androidx.recyclerview.widget.RecyclerView::class.java) { true }!!.scrollToPosition(0)
        idle()
        val chat = openChatFromList(100002L)
        waitFor("the translations in the chat") { chat.cell { it.messageText.toString() == "[fr] Bring the map" } != null && chat.cell { it.messageText.toString() == "[fr] See you there" } != null }
        // An incoming message of the chat is still shown in its own words, untouched by the
        // outgoing translation.
        assertTrue("See you at 8 at the station" in chat.fragmentView.texts())
    }

    private fun lastSent(): String =
        (MessengerServer.getInstance().handle(0, TLRPC.TL_messages_getHistory().apply { peer = TLRPC.TL_inputPeerUser().apply { user_id = 100002L }; limit = 1 }) as TLRPC.messages_Messages).messages[0].message
}
