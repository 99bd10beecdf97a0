package org.telegram.ui

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.telegram.messenger.MessageObject
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Cells.DialogCell
import org.telegram.ui.Cells.NotificationsCheckCell
import server.BackendServer

/** The chat input of the chat with Alice, opened from the chat list. */
@RunWith(RobolectricTestRunner::class)
class ChatInputTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    private fun openChatWithAlice(started: Boolean = false): ChatActivity {
        if (!started) Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val chats = (LaunchActivity.getLastFragment() as MainTabsActivity).dialogsActivity.fragmentView
        waitFor("Alice in the chat list") { chats.find(DialogCell::class.java) { it.dialogId == 100002L } != null }
        chats.find(DialogCell::class.java) { it.dialogId == 100002L }!!.performClick()
        idle()
        val chat = LaunchActivity.getLastFragment() as ChatActivity
        waitFor("messages") { chat.chatListView.adapter!!.itemCount > 0 }
        return chat
    }

    private fun ChatActivity.shown(test: (MessageObject) -> Boolean): MessageObject? =
        fragmentView.find(ChatMessageCell::class.java) { test(it.messageObject) }?.messageObject

    private fun touch(view: android.view.View, action: Int, x: Float = 10f) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0))
    }

    @Test
    fun holdingTheMicSendsAVoiceMessageAndATooShortOneIsDropped() {
        val chat = openChatWithAlice()
        val mic = chat.chatActivityEnterView.audioSendButton!!
        val before = chat.chatListView.adapter!!.itemCount
        // a tap is too short: nothing is sent, a hint says how to record
        touch(mic, MotionEvent.ACTION_DOWN)
        waitFor("recording") { org.telegram.messenger.MediaController.getInstance().isRecordingAudio }
        touch(mic, MotionEvent.ACTION_UP)
        waitFor("the hint") { ShadowToast.getTextOfLatestToast() == "Hold to record a voice message, release to send" }
        assertEquals(before, chat.chatListView.adapter!!.itemCount)

        // held for a second and a half, then released: the voice message lands in the chat
        touch(mic, MotionEvent.ACTION_DOWN)
        Thread.sleep(1500)
        touch(mic, MotionEvent.ACTION_UP)
        waitFor("the voice message") { chat.shown { it.isVoice } != null }
        val voice = chat.shown { it.isVoice }!!
        val audio = voice.document.attributes.first { it is TLRPC.TL_documentAttributeAudio }
        assertTrue(audio.duration >= 1.0)
        assertTrue(audio.waveform.isNotEmpty())
        // the server holds the recorded file
        assertEquals(voice.document.size, MessengerServer.getInstance().getFile(voice.document.id).size.toLong())
        assertTrue(voice.document.size > 48_000)
    }

    @Test
    fun theFormattingPanelTurnedOnInSettingsStylesTheSelectedWordsAndTheyAreSentAsEntities() {
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val window = app.window.decorView
        // the Messages formatting page: only its switch row while off; on, its items show
        window.tapText("Settings")
        window.tapText("Messages formatting")
        val page = LaunchActivity.getLastFragment()!!.fragmentView
        assertTrue(page.texts().none { it == "Bold" })
        page.find(NotificationsCheckCell::class.java) { true }!!.performClick()
        idle()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Above the keyboard")
        waitFor("the items") { page.texts().containsAll(listOf("Bold", "Italic", "Monospace")) }
        LaunchActivity.getLastFragment()!!.finishFragment()
        idle()
        window.tapText("Chats")

        val chat = openChatWithAlice(started = true)
        val input = chat.chatActivityEnterView
        input.messageEditText.setText("Meet me at noon")
        assertTrue(input.formattingPanel == null || !input.formattingPanel!!.isShown)
        input.messageEditText.setSelection(11, 15)
        assertTrue(input.formattingPanel!!.isShown)
        input.formattingPanel!!.tapText("Bold")
        input.messageEditText.setSelection(0, 4)
        input.formattingPanel!!.tapText("Italic")
        input.sendButtonInternal.performClick()
        waitFor("the styled message") { chat.shown { it.messageText.toString() == "Meet me at noon" } != null }
        val sent = chat.shown { it.messageText.toString() == "Meet me at noon" }!!.messageOwner
        assertTrue(sent.entities.any { it is TLRPC.TL_messageEntityBold && it.offset == 11 && it.length == 4 })
        assertTrue(sent.entities.any { it is TLRPC.TL_messageEntityItalic && it.offset == 0 && it.length == 4 })
    }

    @Test
    fun theAttachButtonShowsTheButtonsThatTheAttachSettingsKeep() {
        val chat = openChatWithAlice()
        chat.chatActivityEnterView.attachButton!!.performClick()
        idle()
        val menu = ShadowDialog.getLatestDialog().window!!.decorView.texts()
        assertTrue(menu.containsAll(listOf("File", "Poll")))
        ShadowDialog.getLatestDialog().dismiss()
        // the attach settings page turns the poll off for private chats
        val manager = org.telegram.messenger.UserConfig.selectedAccount.let { com.dalsaLix.fork.extensions.forkController(it).chatAttachAlertManager }
        manager.setSettings((manager.settings as com.dalsaLix.fork.model.settings.chat_attach_alert.ChatAttachAlertSettings)
            .toggleButtonEnabled(com.dalsaLix.fork.enums.ChatAttachAlertDialogType.CHAT, com.dalsaLix.fork.enums.ChatAttachAlertButtonType.POLL))
        chat.chatActivityEnterView.attachButton!!.performClick()
        idle()
        val after = ShadowDialog.getLatestDialog().window!!.decorView.texts()
        assertTrue("File" in after && "Poll" !in after)
    }

    @Test
    fun gifsAndClipsFromTheEmojiPanelLandInTheChatAndAGifAsksFirstWhenTheConfirmationSwitchIsOn() {
        val chat = openChatWithAlice()
        val other = com.dalsaLix.fork.extensions.forkController(0).otherManager
        other.setSettings((other.settings as com.dalsaLix.fork.model.settings.OtherSettings).setSendingGifConfirmationEnabled(true))
        chat.chatActivityEnterView.emojiButton!!.performClick()
        val panel = chat.chatActivityEnterView.emojiView!!
        waitFor("trending GIFs") { panel.texts().any { it.startsWith("Happy dog") } }
        // a search that finds nothing says so
        panel.searchField.setText("zzzz")
        waitFor("nothing found") { panel.texts().contains("No GIFs found") }
        panel.searchField.setText("cat")
        waitFor("the cat") { panel.texts().contains("Cat typing on a keyboard") }
        panel.tapText("Cat typing on a keyboard")
        // the Confirmation page's GIF switch asks first
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Send")
        waitFor("the GIF in the chat") { chat.shown { it.isGif } != null }
        val gif = chat.shown { it.isGif }!!
        assertTrue(String(MessengerServer.getInstance().getFile(gif.document.id)).contains("cat-typing"))
        // the sent GIF is now a recent one, and can be taken off
        panel.searchField.setText("")
        waitFor("the recent GIF") { panel.texts().contains("Recent: Cat typing on a keyboard") }
        panel.find(android.widget.TextView::class.java) { it.text.toString() == "Recent: Cat typing on a keyboard" }!!.performLongClick()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Remove from recent")
        waitFor("the recent GIF gone") { !panel.texts().contains("Recent: Cat typing on a keyboard") }

        // a clip is sent with no question
        panel.tapText("Clips")
        panel.searchField.setText("dog")
        waitFor("the dog clip") { panel.texts().contains("Happy dog wagging its tail") }
        panel.tapText("Happy dog wagging its tail")
        waitFor("the clip in the chat") { chat.shown { it.isVideo } != null }
    }
}
