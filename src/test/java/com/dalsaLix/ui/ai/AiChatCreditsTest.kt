package com.dalsaLix.ui.ai

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.storage.domain.storage.ai.AiBotChatPreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.ChatActivityEnterView
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.tapMenu
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

/** The AI chat tab's bot chat: the bot answers a question sent to it; Ask AI answers a question sent by its send button and ignores a blank one. */
@RunWith(RobolectricTestRunner::class)
class AiChatCreditsTest {

    companion object {
        /** The app started, and its AI chat tab tapped: the AI bot's chat. */
        fun openAiChatTab(): ChatActivity {
            BackendServer.reset()
            Robolectric.buildActivity(LaunchActivity::class.java).setup()
            (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("AI chat")
            waitFor("the AI bot's chat") { (LaunchActivity.getLastFragment() as? ChatActivity)?.currentUser?.username == "acme_ai_bot" }
            return LaunchActivity.getLastFragment() as ChatActivity
        }
    }

    @Test
    fun theBotAndAskAiAnswerAQuestionAndAskAiIgnoresABlankOne() {
        // (one test: a second start of the AI chat tab in this class doesn't reach the bot's chat)
        val bot = openAiChatTab()
        bot.chatActivityEnterView.messageEditText.setText("Is it raining in Oslo?")
        bot.fragmentView.tapSend()
        val answer = "Your message has 5 words and 22 characters: \"Is it raining in Oslo?\"."
        // the bot's answer comes in as its own incoming message
        waitFor("the bot's answer") { bot.fragmentView.find(ChatMessageCell::class.java) { !it.messageObject.isOut && it.messageObject.messageText.toString() == answer } != null }
        // the economy that the chat reads came with the bot's data
        waitFor("the economy") { KoinJavaComponent.get<AiBotChatPreferenceHelper>(AiBotChatPreferenceHelper::class.java).economyData != null }
        bot.tapMenu("Ask AI")
        val sheet = bot.aiChatBottomSheet!!
        val input = sheet.containerView.find(ChatActivityEnterView::class.java) { true }!!
        // the sheet's title and its empty state's greeting
        assertTrue(sheet.containerView.texts().containsAll(listOf("Ask AI", "How can I help?")))
        val items = sheet.containerView.find(RecyclerView::class.java) { true }!!.adapter!!
        val before = items.itemCount
        input.messageEditText.setText("   ")
        sheet.containerView.tapSend()
        assertEquals(before, items.itemCount)
        input.messageEditText.setText("How far is the moon?")
        sheet.containerView.tapSend()
        waitFor("the answer") { "Your message has 5 words and 20 characters: \"How far is the moon?\"." in sheet.containerView.texts() }
    }

    /** Taps the send button on screen. */
    private fun View.tapSend() {
        find(ImageView::class.java) { it.contentDescription == "Send" && it.isShown }!!.performClick()
        idle()
    }
}
