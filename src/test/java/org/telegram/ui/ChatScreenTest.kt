package org.telegram.ui

import android.app.Dialog
import android.content.Intent
import android.speech.tts.TextToSpeech
import com.dalsaLix.services.ChatHistoryExportService
import com.dalsaLix.services.DeleteOwnMessagesService
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.ui.ai.chat.AiChatMessageItem
import com.dalsaLix.ui.ai.chat.SimpleChatAdapter
import com.dalsaLix.ui.deleteownmessages.settings.DeleteOwnMessagesBottomSheet
import com.dalsaLix.ui.export.progress.ChatHistoryExportProgressBottomSheet
import com.dalsaLix.ui.export.settings.ChatHistoryExportBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale
import org.telegram.messenger.MediaController
import org.telegram.messenger.MessageObject
import org.telegram.messenger.R
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.Components.ChatActivityEnterView
import org.telegram.ui.Components.RecyclerListView
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.server.MessengerServer
import server.BackendServer

/** The chat with Alice, opened from the chat list: its menu's actions run through the chat's presenters and reach the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {

    /**
     * Text of message 6, the message that lastMessage looks up.
     */
    private val lastText = "See you at 8 at the station"
    /**
     * Read lazily from the app's string resources, at first use inside a test, so the check
     * follows the resource's text.
     */
    private val taskCreated by lazy { RuntimeEnvironment.getApplication().getString(R.string.todo_create_task_success_message) }

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Assigned only in openChatWithAlice; reading it earlier throws, since it is lateinit.
     */
    private lateinit var app: ActivityController<LaunchActivity>

    /** Starts the app and taps Alice's row in the chat list. */
    private fun openChatWithAlice(): ChatActivity {
        app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        return openChatFromList(100002L)
    }

    /** Opens the chat's "more" menu and taps the row with [title]. */
    private fun ChatActivity.lastMessage(): MessageObject =
        fragmentView.find(ChatMessageCell::class.java) { it.messageObject.id == 6 }!!.messageObject

    /**
     * Takes the next recorded start request off the queue and returns its component's class name,
     * or null when there is none.
     */
    private fun nextStartedService(): String? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.component?.className

    @Test
    fun askAiFromTheChatMenuAnswersInTheAiChatSheet() {
        val chat = openChatWithAlice()
        chat.tapMenu("Ask AI")
        val sheet = chat.aiChatBottomSheet
        assertNotNull(sheet)
        // The menu entry shows the chat's AI sheet at once.
        assertTrue(sheet!!.isShowing)

        val input = sheet.containerView.find(ChatActivityEnterView::class.java) { true }!!
        // The question goes through the sheet's own ChatActivityEnterView, not the chat's input.
        input.messageEditText.setText("How long is the trail?")
        input.sendButton.performClick()
        // The message list is the RecyclerListView whose adapter is SimpleChatAdapter.
        val list = sheet.containerView.find(RecyclerListView::class.java) { it.adapter is SimpleChatAdapter }!!
        val adapter = list.adapter as SimpleChatAdapter
        // the question, then the answer that the backend computed from it
        waitFor("answer") {
            (0 until adapter.itemCount).mapNotNull { adapter.getItem(it) as? AiChatMessageItem.Message }
                .any { !it.messageObject.isOut && !it.messageObject.isFlickerLoading && it.messageObject.messageText.contains("5 words") }
        }
        // The outgoing item holds the question exactly as it was typed.
        val messages = (0 until adapter.itemCount).mapNotNull { adapter.getItem(it) as? AiChatMessageItem.Message }
        assertEquals("How long is the trail?", messages.first { it.messageObject.isOut }.messageObject.messageText.toString())
    }

    @Test
    fun exportFromTheChatMenuStartsTheExportServiceAndItsNotificationReopensTheProgress() {
        val chat = openChatWithAlice()
        chat.tapMenu("Export chat history")
        val sheet = latestDialog()
        // The menu entry opens ChatHistoryExportBottomSheet, which offers "Saved Messages" as a
        // destination.
        assertTrue(sheet is ChatHistoryExportBottomSheet && sheet.isShowing)
        assertTrue("Saved Messages" in sheet.window!!.decorView.texts())

        sheet.window!!.decorView.tapText("Start")
        // Start records a start of ChatHistoryExportService.
        assertEquals(ChatHistoryExportService::class.java.name, nextStartedService())
        // The progress sheet shows at once; it is dismissed so the notification's intent has
        // something to bring back.
        val progress = ChatHistoryExportProgressBottomSheet.current()!!
        progress.dismiss()
        idle()
        // the export's notification brings the window back with its progress
        app.newIntent(Intent("com.dalsaLix.action.CHAT_EXPORT_RESUME"))
        // A new progress sheet, not the dismissed instance, is showing.
        waitFor("the progress again") { ChatHistoryExportProgressBottomSheet.current().let { it != null && it !== progress && it.isShowing } }
    }

    @Test
    fun deletingTheChatOffersToDeleteOwnMessagesFirst() {
        val chat = openChatWithAlice()
        chat.tapMenu("Delete")
        // the pre-alert: proceed opens the sheet that deletes the user's own messages
        latestDialog().window!!.decorView.tapText("Confirm delete")
        // DeleteOwnMessagesBottomSheet is shown after the first confirm.
        val sheet = DeleteOwnMessagesBottomSheet.current()
        assertTrue(sheet != null && sheet.isShowing)

        sheet!!.window!!.decorView.tapText("Delete messages")
        // A second "Confirm delete" follows "Delete messages" before the service is started.
        latestDialog().window!!.decorView.tapText("Confirm delete")
        assertEquals(DeleteOwnMessagesService::class.java.name, nextStartedService())
        // the run, ended with the app open, leaves the connection resumed
        val service = Robolectric.buildService(DeleteOwnMessagesService::class.java).create().startCommand(0, 1)
        // The run ends when the service stops itself; only then is it destroyed and the connection
        // checked.
        waitFor("the run's end") { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        // A pauseTime of 0 for account 0 means the connection is not left paused.
        assertEquals(0L, ConnectionsManager.getInstance(0).pauseTime)
    }

    @Test
    fun translateShowsTheLastMessageTranslated() {
        val chat = openChatWithAlice()
        chat.tapMenu("Translate")
        // The backend's translation is the text behind an "[en] " tag.
        waitFor("translation") { chat.lastMessage().messageText.toString() == "[en] $lastText" }
        // a text with '<' and '&' comes back whole, not read as markup
        chat.lastMessage().messageOwner.message = "Is 2<3 & x<y?"
        // The second run translates the edited text of message 6.
        chat.tapMenu("Translate")
        waitFor("translation with < and &") { chat.lastMessage().messageText.toString() == "[en] Is 2<3 & x<y?" }
    }

    @Test
    fun listenSpeaksTheLastMessageAndPlaysIt() {
        // the device's speech engine has an English voice and writes each file it is asked for
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        val chat = openChatWithAlice()
        chat.tapMenu("Listen")
        // The test waits until the app has created its TextToSpeech instance before using its
        // shadow.
        waitFor("the speech engine") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The synthesis result is set before onInit is delivered by hand, so it is in place for
        // any synthesis started from init.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)

        waitFor("speech") { chat.lastMessage().speechFromTextFile != null }
        // The engine was asked to write lastText, and the player is now on message 6.
        assertEquals(lastText, engine.lastSynthesizeToFileText)
        assertEquals(6, MediaController.getInstance().playingMessageObject.id)
    }

    @Test
    fun remindMeMakesAToDoTaskOfTheLastMessage() {
        val chat = openChatWithAlice()
        chat.tapMenu("Remind me in an hour")
        // The bulletin text starts with the app's task-created string.
        waitFor("the bulletin") { Bulletin.getVisibleBulletin()?.layout?.texts().orEmpty().any { it.startsWith(taskCreated) } }

        val toDo = KoinJavaComponent.get<ToDoInteractor>(ToDoInteractor::class.java)
        // The task is found by a word of the message, and its description must contain the whole
        // text of message 6.
        val found = toDo.searchTasks("station", 1, 10).blockingFirst()
        assertTrue((found as Result.Success).data.tasks.any { it.description.orEmpty().contains(lastText) })
    }
}
