/*
 * Drives the input bar of the chat with user 100002 end to end: the text colour against the drawn
 * panel, voice recording from a fake microphone, the formatting panel, attach buttons, GIFs, clips
 * and stickers from the emoji panel, silent and combined sending, templates, the font of sent
 * messages, and swipe replies. Every test starts from reset backend and messenger servers.
 * openChatWithAlice builds the activity unless the test already built it to change settings first,
 * and shown returns the message of a matching visible cell. Settings are changed either through
 * their pages or directly through forkController(0)'s managers before the chat is opened. Results
 * are checked both in the chat's cells and on the messenger server.
 */
package org.telegram.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.telegram.messenger.MessageObject
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.ChatMessageCell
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

    /**
     * Tests that first visit Settings pass started = true, so a second LaunchActivity is not built
     * over the one already in use.
     */
    private fun openChatWithAlice(started: Boolean = false): ChatActivity {
        if (!started) Robolectric.buildActivity(LaunchActivity::class.java).setup()
        return openChatFromList(100002L)
    }

    /**
     * Gives the message object of the first visible cell that passes the test, or null when none
     * does.
     */
    private fun ChatActivity.shown(test: (MessageObject) -> Boolean): MessageObject? =
        fragmentView.find(ChatMessageCell::class.java) { test(it.messageObject) }?.messageObject

    /**
     * Sends one event at height 10 with the down time equal to the event time. Each call therefore
     * starts its own gesture time, which is enough for the mic button's separate down and up.
     */
    private fun touch(view: android.view.View, action: Int, x: Float = 10f) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0))
    }

    // the panel as drawn: the field right of the typed word shows the colour behind the text
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theTextTypedInTheInputReadsOnThePanelBehindIt() {
        val input = openChatWithAlice().chatActivityEnterView
        val field = input.messageEditText
        field.setText("Hello")
        idle()
        // The input bar is drawn into an ARGB bitmap of its own size, so pixels can be read at
        // known points of its layout.
        val shot = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
        input.draw(Canvas(shot))
        // The field's bounds are turned into the input bar's coordinates, so they match the
        // bitmap.
        val box = Rect(0, 0, field.width, field.height).also { input.offsetDescendantRectToMyCoords(field, it) }
        // The sample is taken 2 px left of where the right padding begins, at mid height. That is
        // inside the field but right of the short word "Hello", so it shows the background behind
        // the text.
        val behind = shot.getPixel(box.right - field.totalPaddingRight - 2, box.centerY())
        // calculateContrast gives a ratio from 1 to 21, and 3.0 is the floor asked of the text
        // colour against that background.
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(field.currentTextColor, behind) >= 3.0)
    }

    @Test
    fun holdingTheMicSendsAVoiceMessageAndATooShortOneIsDropped() {
        // the microphone gives its sound at its real pace (48 kHz 16-bit mono: 96 bytes a millisecond)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: java.nio.ByteBuffer, size: Int, isBlocking: Boolean): Int {
                // Sleeping size / 96 ms makes each read last as long as real sound would, for
                // example 9,600 bytes take 100 ms, so the recorder cannot finish before the hold
                // ends.
                Thread.sleep(size / 96L)
                return size
            }
        })
        val chat = openChatWithAlice()
        val mic = chat.chatActivityEnterView.audioSendButton!!
        val before = chat.chatListView.adapter!!.itemCount
        // a tap is too short: nothing is sent, a hint says how to record
        touch(mic, MotionEvent.ACTION_DOWN)
        // The release is sent only once recording has really started, so the too-short path is
        // what is exercised.
        waitFor("recording") { org.telegram.messenger.MediaController.getInstance().isRecordingAudio }
        touch(mic, MotionEvent.ACTION_UP)
        waitFor("the hint") { ShadowToast.getTextOfLatestToast() == "Hold to record a voice message, release to send" }
        // The list's item count is unchanged, so no message, not even a failed one, was added.
        assertEquals(before, chat.chatListView.adapter!!.itemCount)

        // held for a second and a half, then released: the voice message lands in the chat
        touch(mic, MotionEvent.ACTION_DOWN)
        // Thirty steps of 50 ms make the 1.5 s hold. The main looper's clock and real time both
        // move forward, because the recorder's reads sleep in real time while the UI's timers run
        // on the paused looper.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        touch(mic, MotionEvent.ACTION_UP)
        waitFor("the voice message") { chat.shown { it.isVoice } != null }
        val voice = chat.shown { it.isVoice }!!
        val audio = voice.document.attributes.first { it is TLRPC.TL_documentAttributeAudio }
        // The duration attribute is at least one second of the 1.5 s hold, and a waveform was
        // computed.
        assertTrue(audio.duration >= 1.0)
        assertTrue(audio.waveform.isNotEmpty())
        // the server holds the recorded file
        assertEquals(voice.document.size, MessengerServer.getInstance().getFile(voice.document.id).size.toLong())
        // 48,000 bytes is the raw sound of half a second at the source's 96 bytes per millisecond,
        // a floor the uploaded file must pass.
        assertTrue(voice.document.size > 48_000)
    }

    // a phone-sized screen: the chat shows its messages above the input and its formatting panel
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theFormattingPanelTurnedOnInSettingsStylesTheSelectedWordsAndTheyAreSentAsEntities() {
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val window = app.window.decorView
        // the Messages formatting page: only its switch row while off; on, its items show
        window.tapText("Settings")
        window.tapText("Messages formatting")
        val page = LaunchActivity.getLastFragment()!!.fragmentView
        // With the switch off, the page lists no formatting items, so "Bold" is absent.
        assertTrue(page.texts().none { it == "Bold" })
        // The first NotificationsCheckCell on the page is the switch row that turns the panel on.
        page.find(NotificationsCheckCell::class.java) { true }!!.performClick()
        idle()
        // Turning it on asks where the panel goes, and "Above the keyboard" is picked.
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Above the keyboard")
        waitFor("the items") { page.texts().containsAll(listOf("Bold", "Italic", "Monospace")) }
        // The settings page is closed through its own finishFragment, which returns to Settings
        // before the Chats tab is tapped.
        LaunchActivity.getLastFragment()!!.finishFragment()
        idle()
        window.tapText("Chats")

        val chat = openChatWithAlice(started = true)
        val input = chat.chatActivityEnterView
        input.messageEditText.setText("Meet me at noon")
        // With no selection, the panel is either not created yet or not shown.
        assertTrue(input.formattingPanel == null || !input.formattingPanel!!.isShown)
        // Offsets 11 to 15 of "Meet me at noon" select "noon". A selection is what shows the
        // panel.
        input.messageEditText.setSelection(11, 15)
        assertTrue(input.formattingPanel!!.isShown)
        input.formattingPanel!!.tapText("Bold")
        // Offsets 0 to 4 select "Meet", so the two styles lie on separate ranges.
        input.messageEditText.setSelection(0, 4)
        input.formattingPanel!!.tapText("Italic")
        input.sendButtonInternal.performClick()
        waitFor("the styled message") { chat.shown { it.messageText.toString() == "Meet me at noon" } != null }
        val sent = chat.shown { it.messageText.toString() == "Meet me at noon" }!!.messageOwner
        // Bold must cover offset 11 with length 4, which is "noon".
        assertTrue(sent.entities.any { it is TLRPC.TL_messageEntityBold && it.offset == 11 && it.length == 4 })
        // Italic must cover offset 0 with length 4, which is "Meet".
        assertTrue(sent.entities.any { it is TLRPC.TL_messageEntityItalic && it.offset == 0 && it.length == 4 })
    }

    @Test
    fun theAttachButtonShowsTheButtonsThatTheAttachSettingsPageKeeps() {
        val chat = openChatWithAlice()
        chat.chatActivityEnterView.attachButton!!.performClick()
        idle()
        // Before any change, the attach sheet of a private chat offers File, Poll and Music.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().containsAll(listOf("File", "Poll", "Music")))
        ShadowDialog.getLatestDialog().dismiss()
        // the attach settings page: poll and music off for private chats
        chat.presentFragment(com.dalsaLix.fork.ui.fragment.ChatAttachAlertSettingsFragment())
        idle()
        val page = LaunchActivity.getLastFragment()!!.fragmentView
        // Tapping Poll and Music on the private-chats tab turns both off.
        page.tapText("Poll")
        page.tapText("Music")
        // its tabs switch the chat type whose buttons it lists: channels have no to-do lists
        assertTrue("To-do" in page.texts())
        page.tapText("Channels")
        // The Channels tab swaps in that chat type's list, which has no To-do entry.
        assertTrue("To-do" !in page.texts())
        LaunchActivity.getLastFragment()!!.finishFragment()
        idle()
        chat.chatActivityEnterView.attachButton!!.performClick()
        idle()
        val after = ShadowDialog.getLatestDialog().window!!.decorView.texts()
        // The reopened sheet keeps File but drops both buttons turned off, so the sheet reads the
        // page's saved choice.
        assertTrue("File" in after && "Poll" !in after && "Music" !in after)
    }

    @Test
    fun gifsAndClipsFromTheEmojiPanelLandInTheChatAndAGifAsksFirstWhenTheConfirmationSwitchIsOn() {
        val chat = openChatWithAlice()
        val other = com.dalsaLix.fork.extensions.forkController(0).otherManager
        // The GIF confirmation switch is set through the settings object and stored with
        // setSettings before the panel opens.
        other.setSettings((other.settings as com.dalsaLix.fork.model.settings.OtherSettings).setSendingGifConfirmationEnabled(true))
        chat.chatActivityEnterView.emojiButton!!.performClick()
        val panel = chat.chatActivityEnterView.emojiView!!
        // Trending GIFs are fetched, so the panel is usable only once one of them is listed.
        waitFor("trending GIFs") { panel.texts().any { it.startsWith("Happy dog") } }
        // a search that finds nothing says so
        panel.searchField.setText("zzzz")
        // A query with no results must show the empty message rather than keep the old list.
        waitFor("nothing found") { panel.texts().contains("No GIFs found") }
        panel.searchField.setText("cat")
        waitFor("the cat") { panel.texts().contains("Cat typing on a keyboard") }
        panel.tapText("Cat typing on a keyboard")
        // the Confirmation page's GIF switch asks first
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Send")
        waitFor("the GIF in the chat") { chat.shown { it.isGif } != null }
        val gif = chat.shown { it.isGif }!!
        // The server's stored bytes name the cat GIF, so the sent document is the one picked.
        assertTrue(String(MessengerServer.getInstance().getFile(gif.document.id)).contains("cat-typing"))
        // the sent GIF is now a recent one, and can be taken off
        panel.searchField.setText("")
        // Clearing the search shows the panel's start view, where the sent GIF now heads the
        // recent ones.
        waitFor("the recent GIF") { panel.texts().contains("Recent: Cat typing on a keyboard") }
        panel.find(android.widget.TextView::class.java) { it.text.toString() == "Recent: Cat typing on a keyboard" }!!.performLongClick()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Remove from recent")
        waitFor("the recent GIF gone") { !panel.texts().contains("Recent: Cat typing on a keyboard") }

        // a clip is sent with no question
        panel.tapText("Clips")
        panel.searchField.setText("dog")
        waitFor("the dog clip") { panel.texts().contains("Happy dog wagging its tail") }
        panel.tapText("Happy dog wagging its tail")
        // The clip arrives as a video message, and no confirmation dialog is tapped on the way.
        waitFor("the clip in the chat") { chat.shown { it.isVideo } != null }
    }

    @Test
    fun aStickerFromTheEmojiPanelAsksFirstWhenTheConfirmationSwitchIsOnAndLandsInTheChat() {
        val chat = openChatWithAlice()
        val other = com.dalsaLix.fork.extensions.forkController(0).otherManager
        // Here the sticker confirmation switch is turned on instead of the GIF one.
        other.setSettings((other.settings as com.dalsaLix.fork.model.settings.OtherSettings).setSendingStickerConfirmationEnabled(true))
        chat.chatActivityEnterView.emojiButton!!.performClick()
        val panel = chat.chatActivityEnterView.emojiView!!
        panel.tapText("Stickers")
        // asked first: cancelled, nothing is sent
        panel.tapText("\uD83D\uDC4D Thumbs up")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Cancel")
        waitFor("a moment") { true }
        // Messages with ids up to 6 belong to the chat already, so a sticker above 6 would be a
        // new one. None must exist after Cancel.
        assertTrue(chat.shown { it.isSticker && it.id > 6 } == null)
        panel.tapText("\uD83D\uDC4D Thumbs up")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Send")
        waitFor("the sticker in the chat") { chat.shown { it.isSticker && it.id > 6 } != null }
        val sticker = chat.shown { it.isSticker && it.id > 6 }!!
        // The stored file's content names the chosen sticker.
        assertEquals("thumbs-up.webp", String(MessengerServer.getInstance().getFile(sticker.document.id)))
    }

    @Test
    fun theSendingPageSendsSilentlyAndCombinesForwardsAndTemplatesAreSavedAndOfferedInTheInput() {
        val fork = com.dalsaLix.fork.extensions.forkController(0)
        val other = fork.otherManager
        // Silent sending and combined forwards are both turned on before the chat opens, so every
        // send below uses them.
        other.setSettings((other.settings as com.dalsaLix.fork.model.settings.OtherSettings).setSilentSendingEnabled(true).setCombineMessagesEnabled(true))
        fork.templatesManager.setSettings((fork.templatesManager.settings as com.dalsaLix.fork.model.settings.templates.TemplatesSettings)
            .setPanelType(com.dalsaLix.fork.enums.TemplatesPanelType.OVAL))
        val chat = openChatWithAlice()
        val input = chat.chatActivityEnterView

        // two messages forwarded with a note: the note, then the two as one message, all without sound
        val forwarded = arrayListOf(chat.shown { it.id == 4 }!!, chat.shown { it.id == 6 }!!)
        // The chosen messages become the input's forward panel, so the typed note goes with them.
        chat.showFieldPanelForForward(true, forwarded)
        input.messageEditText.setText("FYI")
        input.sendButtonInternal.performClick()
        // Combined forwards are expected as one message whose text is the two texts joined by a
        // newline, in the order they were chosen.
        val both = "${forwarded[0].messageText}\n${forwarded[1].messageText}"
        waitFor("the combined forward") { chat.shown { it.messageText.toString() == both } != null }
        assertTrue(chat.shown { it.messageText.toString() == both }!!.messageOwner.silent)
        // The note and the forward are both sent without sound.
        assertTrue(chat.shown { it.messageText.toString() == "FYI" }!!.messageOwner.silent)

        // a template saved from the field, then a second; each is offered and fills the field
        for (text in listOf("On my way", "Running late")) {
            input.messageEditText.setText(text)
            input.templatesButton!!.performClick()
            ShadowDialog.getLatestDialog().window!!.decorView.tapText("Save as template")
            // Each save is confirmed in the templates manager, so the second save adds a template
            // and does not replace the first.
            waitFor("the template $text") { fork.templatesManager.getTemplatesList().any { it.name == text } }
        }
        // With an empty field, the templates button offers the saved templates instead of saving.
        input.messageEditText.setText("")
        input.templatesButton!!.performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("On my way")
        waitFor("the template in the field") { input.messageEditText.text.toString() == "On my way" }
    }

    @Test
    fun theFontChosenOnTheSendingPageStylesTheSentTextAndARichOneOnlyWhereTheAccountMayUseIt() {
        val window = Robolectric.buildActivity(LaunchActivity::class.java).setup().get().window.decorView
        window.tapText("Settings")
        window.tapText("Sending messages")
        LaunchActivity.getLastFragment()!!.fragmentView.tapText("Font of sent messages")
        val fonts = ShadowDialog.getLatestDialog().window!!.decorView
        // An unpaid account is not offered the Spoiler font.
        assertTrue("Spoiler" !in fonts.texts())
        fonts.tapText("Bold")
        // Leaving the fonts dialog and the Sending messages page leads back to the tabs, where
        // Chats can be tapped.
        back()
        window.tapText("Chats")
        val chat = openChatWithAlice(started = true)
        val input = chat.chatActivityEnterView
        input.messageEditText.setText("On my way")
        input.sendButtonInternal.performClick()
        waitFor("the bold message") { chat.shown { it.messageText.toString() == "On my way" } != null }
        // The sent message must carry exactly one entity.
        val bold = chat.shown { it.messageText.toString() == "On my way" }!!.messageOwner.entities.single()
        // That entity is bold over the whole "On my way", from offset 0 over its 9 characters.
        assertTrue(bold is TLRPC.TL_messageEntityBold && bold.offset == 0 && bold.length == 9)

        // a rich font kept from a paid time: an unpaid account sends plain text
        val other = com.dalsaLix.fork.extensions.forkController(0).otherManager
        // The Spoiler font is set directly in the settings, where the dialog would not offer it,
        // so the sending path itself must refuse it.
        other.setSettings((other.settings as com.dalsaLix.fork.model.settings.OtherSettings).setSentMessageFont(com.dalsaLix.fork.enums.SentMessageFontType.SPOILER))
        input.messageEditText.setText("Later")
        input.sendButtonInternal.performClick()
        waitFor("the plain message") { chat.shown { it.messageText.toString() == "Later" } != null }
        // An unpaid account's message goes out with no entities at all.
        assertTrue(chat.shown { it.messageText.toString() == "Later" }!!.messageOwner.entities.isEmpty())
    }

    @Test
    fun aSwipeLeftOnAMessageRepliesToItAndTheReplyReachesTheServerWithIt() {
        val chat = openChatWithAlice()
        // Message 6 is the one whose text the reply hint names below.
        val cell = chat.fragmentView.find(ChatMessageCell::class.java) { it.messageObject.id == 6 }!!
        val start = SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_MOVE to 30L, MotionEvent.ACTION_UP to 60L)) {
            // Events at 0, 30 and 60 ms move x from 300 through 210 to 120, a 180 px move left at
            // a steady height, which the cell reads as a reply swipe.
            cell.dispatchTouchEvent(MotionEvent.obtain(start, start + at, action, 300f - 3 * at, 20f, 0))
        }
        idle()
        val input = chat.chatActivityEnterView
        // The field's hint names the message being replied to.
        assertEquals("Reply to: See you at 8 at the station", input.messageEditText.hint.toString())
        input.messageEditText.setText("Great")
        input.sendButtonInternal.performClick()
        waitFor("the reply") { chat.shown { it.messageText.toString() == "Great" } != null }
        // the server's message, as its update brought it
        assertEquals(6, chat.shown { it.messageText.toString() == "Great" }!!.messageOwner.reply_to.reply_to_msg_id)
    }
}
