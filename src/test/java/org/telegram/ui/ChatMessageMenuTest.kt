package org.telegram.ui

import android.app.Notification
import android.content.Intent
import android.net.Uri
import com.dalsaLix.fork.enums.MessagePopupItemType
import com.dalsaLix.services.ChatHistoryExportService
import com.dalsaLix.ui.common.AiCreditsBalanceBottomSheetDialog
import com.dalsaLix.ui.export.progress.ChatHistoryExportProgressBottomSheet
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.telegram.tgnet.TLRPC
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.model.settings.context_menu.MessagePopupItemSettings
import com.dalsaLix.fork.model.settings.translations.DialogTranslationSettings
import com.dalsaLix.fork.ui.dialog.DialogTranslationSettingsDialog
import com.dalsaLix.fork.ui.dialog.CloudDeleteConfirmBottomSheet
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.UserConfig
import org.telegram.messenger.voip.VoIPService
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Components.EditTextBoldCursor
import server.BackendServer

/** The chat with Alice, opened from the chat list: a message's long-press menu, the selection and the call button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatMessageMenuTest {

    /**
     * Text of message 1, the incoming one. Translation checks expect it behind a language tag such
     * as "[en] ".
     */
    private val first = "Hi Dana! Are you coming on Saturday?"
    /**
     * Text of message 2, the account's own message. The translation test expects it unchanged.
     */
    private val mine = "Yes, I will bring the map"

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    /**
     * The dialog id defaults to the chat with Alice.
     */
    private fun openChat(dialogId: Long = 100002L): ChatActivity {
        // The controller is kept so a test can deliver intents to the running activity later.
        app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        return openChatFromList(dialogId)
    }

    /**
     * Only openChat assigns this. Reading it before openChat has run throws, since it is lateinit.
     */
    private lateinit var app: ActivityController<LaunchActivity>

    /** Opens the chat's "more" menu and taps the row with [title]. */
    private fun ChatActivity.cell(id: Int): ChatMessageCell? = fragmentView.find(ChatMessageCell::class.java) { it.messageObject.id == id }

    /** Long-presses the message, then taps the menu's row. */
    private fun ChatActivity.longPress(id: Int, row: String) {
        cell(id)!!.performLongClick()
        idle()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText(row)
    }

    /**
     * Collects the menu's row texts without tapping any, then closes the menu so it does not stay
     * over the chat.
     */
    private fun rowsOf(chat: ChatActivity, id: Int): List<String> {
        chat.cell(id)!!.performLongClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        return dialog.window!!.decorView.texts().also { dialog.dismiss() }
    }

    @Test
    fun newTaskFromAMessageIsHeldByTheBackendsToDo() {
        val chat = openChat()
        chat.longPress(1, "New task")
        val toDo = KoinJavaComponent.get<ToDoInteractor>(ToDoInteractor::class.java)
        // The task is looked up by a word of the message and matched on its full name, so only a
        // task named after the whole message text counts.
        waitFor("the task") {
            (toDo.searchTasks("Saturday", 1, 10).blockingFirst() as? Result.Success)?.data?.tasks.orEmpty().any { it.name == first }
        }
    }

    @Test
    fun theMenuShowsTheForkRowsTheContextMenuPageKeeps() {
        val chat = openChat()
        // The enum's title is used so that the row text matches what the menu shows.
        val translate = MessagePopupItemType.TRANSLATE.title
        chat.longPress(1, translate)
        // The translated text is the original behind an "[en] " tag.
        waitFor("translation") { chat.cell(1)!!.messageObject.messageText.toString() == "[en] $first" }

        // switched off on the Message context menu page, the row is gone; the others stay
        val manager = forkController(0).contextMenuManager
        val settings = manager.settings
        // Adding a pair to the map replaces only the TRANSLATE entry with a disabled one; every
        // other row's setting is carried over by copy.
        manager.setSettings(settings.copy(messagePopupItems = settings.messagePopupItems + (MessagePopupItemType.TRANSLATE to MessagePopupItemSettings(MessagePopupItemType.TRANSLATE, false))))
        val rows = rowsOf(chat, 1)
        assertFalse(translate in rows)
        // REMIND is still listed, so switching off one row removes only that row.
        assertTrue(MessagePopupItemType.REMIND.title in rows)
    }

    @Test
    fun twoSelectedMessagesOfTheSupergroupGetOneMultiReply() {
        val chat = openChat(-200003L)
        // "Select" starts selection mode with message 2, and tapping message 4 adds it. The action
        // bar title then shows the count, "2".
        chat.longPress(2, "Select")
        assertTrue(chat.isSelectedMode)
        chat.cell(4)!!.performClick()
        idle()
        assertEquals("2", chat.actionBar.titleTextView.text.toString())

        // The multi-reply item is found among the visible action bar items by its title.
        chat.actionBar.find(ActionBarMenuItem::class.java) { it.isShown && it.texts().contains(MessagePopupItemType.MULTI_REPLY.title) }!!.performClick()
        // The input field then holds text from both selected messages, and selection mode has
        // ended.
        waitFor("the reply text") { chat.chatActivityEnterView.fieldText?.toString().orEmpty().let { "We moved to a supergroup" in it && "8:00 it is" in it } }
        assertFalse(chat.isSelectedMode)
    }

    @Test
    fun deleteForEveryoneAsksToTypeTheCodeFirst() {
        val chat = openChat()
        chat.longPress(2, "Delete")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Delete for everyone")
        // "Delete for everyone" leads to CloudDeleteConfirmBottomSheet, whose text field must hold
        // the code before Confirm takes effect.
        val sheet = ShadowDialog.getLatestDialog() as CloudDeleteConfirmBottomSheet
        val input = sheet.window!!.decorView.find(EditTextBoldCursor::class.java) { true }!!

        // a slip: the sheet stays and the message too
        input.setText("012345678")
        sheet.window!!.decorView.tapText("Confirm")
        // The entry "012345678", one digit short of the accepted "0123456789", leaves the sheet
        // showing.
        assertTrue(sheet.isShowing)
        // The condition is true at once. It only lets pending work run before the test checks that
        // message 2 is still shown.
        waitFor("a moment") { true }
        assertTrue(chat.cell(2) != null)

        input.setText("0123456789")
        sheet.window!!.decorView.tapText("Confirm")
        // the server no longer has it: the chat's reload drops it
        waitFor("the message gone") { chat.cell(2) == null && chat.cell(1) != null }
    }

    @Test
    fun theCallButtonAsksFirstThenStartsTheCall() {
        val chat = openChat()
        // The call button is found by its content description.
        val call = chat.actionBar.find(ActionBarMenuItem::class.java) { it.contentDescription == "Call" }!!
        call.performClick()
        idle()
        // Cancel on the question leaves no shared VoIPService, so no call has started.
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Cancel")
        assertNull(VoIPService.getSharedInstance())

        call.performClick()
        idle()
        val ask = ShadowDialog.getLatestDialog().window!!.decorView
        // The question names the chat's user.
        assertTrue(ask.texts().contains("Call Alice Moss?"))
        ask.tapText("Call")
        // Confirming starts a call whose callerId is Alice's user id, 100002.
        assertEquals(100002L, VoIPService.getSharedInstance().callerId)
    }

    @Test
    fun exportToSavedMessagesSendsTheFileThereAndShowsItsTotalSize() {
        val chat = openChat()
        chat.tapMenu("Export chat history")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Start")
        // Robolectric only records the started service, so the test builds it from the next
        // started intent and runs startCommand itself. Taking that intent also removes it from the
        // recorded queue.
        val service = Robolectric.buildService(ChatHistoryExportService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create()
        service.startCommand(0, 1)
        // The running service shows a foreground notification titled "Exporting chat history".
        assertEquals("Exporting chat history", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        waitFor("the total size") { ChatHistoryExportProgressBottomSheet.current()?.window?.decorView?.texts().orEmpty().any { it.startsWith("Total size: ") } }
        // The account's own chat is read from the server with limit 1. Its newest message must
        // carry the exported HTML document, and the document must not be empty.
        val saved = MessengerServer.getInstance().handle(0, TLRPC.TL_messages_getHistory().apply { peer = TLRPC.TL_inputPeerSelf(); limit = 1 }) as TLRPC.messages_Messages
        val document = saved.messages[0].media.document
        // The file name is the assertion's message, so a failing run shows it.
        assertTrue(document.file_name, document.file_name.endsWith(".html") && document.size > 0)
        // Show my data opens the own chat, titled as Saved Messages
        ChatHistoryExportProgressBottomSheet.current()!!.window!!.decorView.tapText("Show my data")
        // The own chat is the ChatActivity whose dialogId equals the account's clientUserId.
        waitFor("the own chat") { (LaunchActivity.getLastFragment() as? ChatActivity)?.dialogId == UserConfig.getInstance(UserConfig.selectedAccount).clientUserId }
        assertEquals("Saved Messages", LaunchActivity.getLastFragment().actionBar.title.toString())
    }

    @Test
    fun theAiCreditsLinkOpensTheBalanceSheetInTheOpenChat() {
        openChat()
        // a link with a part the app doesn't know: nothing opens
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ime://ai/nothing")))
        // The unknown path "ai/nothing" is delivered through newIntent. After the looper runs, the
        // latest dialog is still not the credits sheet.
        idle()
        assertFalse(ShadowDialog.getLatestDialog() is AiCreditsBalanceBottomSheetDialog)

        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ime://ai/balance")))
        // The "ai/balance" path opens AiCreditsBalanceBottomSheetDialog over the open chat.
        waitFor("the credits sheet") { ShadowDialog.getLatestDialog().let { it is AiCreditsBalanceBottomSheetDialog && it.isShowing } }
    }

    @Test
    fun theChatsTranslationTranslatesWhatArrivesAndItsSettingsOpenFromTheMenu() {
        // kept for this chat: incoming into German (this test's own, put back at its end)
        val manager = forkController(0).translationsManager
        // The previous settings are restored in finally, so a failing assertion does not leave
        // this chat's translation on for later tests.
        val before = manager.settings
        // The entry is keyed by 100002, the chat that openChat opens by default.
        manager.setSettings(before.setDialogTranslation(DialogTranslationSettings(100002L, true, "de", false, "fr")))
        try {
            val chat = openChat()
            // Incoming message 1 arrives translated with a "[de] " tag, while the account's own
            // message 2 keeps its text.
            waitFor("incoming translated") { chat.cell(1)!!.messageObject.messageText.toString() == "[de] $first" }
            assertEquals(mine, chat.cell(2)!!.messageObject.messageText.toString())

            chat.tapMenu("Translation settings")
            waitFor("the settings sheet") { ShadowDialog.getLatestDialog().let { it is DialogTranslationSettingsDialog && it.isShowing } }
        } finally {
            manager.setSettings(before)
        }
    }
}
