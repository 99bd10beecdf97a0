package com.dalsaLix.ui.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dalsaLix.fork.ui.view.AiChatCreditsView
import com.dalsaLix.ui.common.AiCreditsBalanceBottomSheetDialog
import com.dalsaLix.ui.custom.BigActionButton
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.ui.ChatActivity
import org.telegram.ui.LaunchActivity
import org.telegram.ui.find
import org.telegram.ui.lastMessageWith
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor

/** The AI credits sheet's Buy: the balance and the packs on sale; the store can't sell here, so a pack goes to the alternative payment. */
@RunWith(RobolectricTestRunner::class)
class AiCreditsPurchaseTest {

    @Test
    fun buyShowsTheBalanceAndThePacksAndHandsAPackToTheAlternativePayment() {
        val bot = AiChatCreditsTest.openAiChatTab()
        bot.actionBar.find(AiChatCreditsView::class.java) { true }!!.performClick()
        waitFor("the credits sheet") { (ShadowDialog.getLatestDialog() as? AiCreditsBalanceBottomSheetDialog)?.isShowing == true }
        // the table: what each way of getting credits gives
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().containsAll(listOf("Credits for each ad you watch", "Credits every day", "Credit packs, any time")))
        ShadowDialog.getLatestDialog().window!!.decorView.find(BigActionButton::class.java) { "Buy" in it.texts() }!!.tapText("Buy")
        var sheet: AiCreditsPurchaseBottomSheet? = null
        waitFor("the packs") { (ShadowDialog.getLatestDialog() as? AiCreditsPurchaseBottomSheet)?.takeIf { "500 credits" in it.containerView.texts() }.also { sheet = it } != null }
        assertTrue("AI credits: 0" in sheet!!.containerView.texts())
        sheet!!.containerView.run { draw(Canvas(Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888))) }
        // the store can't sell here: the pack goes to the bot that sells credits, with its command
        sheet!!.containerView.tapText("100 credits")
        waitFor("the seller bot's chat") { (LaunchActivity.getLastFragment() as? ChatActivity)?.currentUser?.username == "acme_premium_bot" }
        waitFor("the command sent") { lastMessageWith(100009L) == "/start ai_credits" }
    }
}
