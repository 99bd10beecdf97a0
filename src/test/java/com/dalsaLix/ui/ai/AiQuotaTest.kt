/*
 * Drives the summary quota in chat 100002. Three "Summarize unread" taps succeed and the fourth
 * opens the summary limit sheet. After a premium grant, two paid summaries go through and a third
 * is refused for lack of credits. That bulletin's Buy opens the credits sheet at balance 0, and a
 * rewarded ad is watched to its end. The test then goes back and reopens the AI chat tab, where
 * the balance shows "1". The local helpers read the visible bulletin's texts and make sure each
 * wait can only match a new bulletin.
 */
package com.dalsaLix.ui.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.ui.view.AiChatCreditsView
import com.dalsaLix.ui.common.AiCreditsBalanceBottomSheetDialog
import com.velvovik.internal.content.PlaceholderMediationAd
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.UserConfig
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.Components.Premium.LimitReachedBottomSheet
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.openChatFromList
import org.telegram.ui.tapMenu
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

/** The AI economy that the backend publishes: a day's summaries past the count are refused, paid ones spend the credits that the app shows. */
@RunWith(RobolectricTestRunner::class)
class AiQuotaTest {

    @Test
    fun summariesPastTheCountShowTheLimitAndPaidOnesSpendTheCreditsUntilNoneAreLeft() {
        startWithRewardedFreeCredits()
        val chat = openChatFromList(100002L)
        // With no bulletin shown this gives an empty list, so the waits below just keep polling.
        fun bulletin() = Bulletin.getVisibleBulletin()?.layout?.texts().orEmpty()
        fun tapSummarize() {
            // Without hiding the previous bulletin, its "Summary of" text would satisfy the next
            // wait at once.
            Bulletin.hideVisible()
            chat.tapMenu("Summarize unread")
        }
        // Matched by prefix because the bulletin's text continues after it.
        fun summarize(expected: String) {
            tapSummarize()
            waitFor("\"$expected\"") { bulletin().any { it.startsWith(expected) } }
        }
        // the day's 3 summaries of an account without premium, then the limit
        repeat(3) { summarize("Summary of") }
        tapSummarize()
        waitFor("the limit") { (ShadowDialog.getLatestDialog() as? LimitReachedBottomSheet)?.isShowing == true }
        val limit = ShadowDialog.getLatestDialog() as LimitReachedBottomSheet
        // Checks that the sheet is for summary requests and not for some other limit.
        assertEquals(IdFabric.CustomType.SUMMARY_REQUESTS_LIMIT, limit.type)
        // Both sides are raised to at least 1 because Bitmap.createBitmap rejects a zero width or
        // height; this runs the sheet's drawing code even when it has no size.
        limit.window!!.decorView.run { draw(Canvas(Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888))) }
        limit.dismiss()
        // premium (the test's own purchase) goes on: each summary past the 3 costs 5 of its 10 daily credits, then none are left
        BackendServer.grantPremium(UserConfig.getInstance(0).clientUserId)
        // Each of these bulletins begins with the cost, 5.
        repeat(2) { summarize("Summary is ready: 5") }
        summarize("Not enough AI credits")
        Bulletin.getVisibleBulletin()!!.layout.tapText("Buy")
        waitFor("the credits sheet") { (ShadowDialog.getLatestDialog() as? AiCreditsBalanceBottomSheetDialog)?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // The balance line ends in " 0". If the check fails, the message lists every text on the
        // sheet.
        assertTrue(sheet.texts().toString(), sheet.texts().any { it.endsWith(" 0") })
        // a rewarded ad watched to its end earns a credit, which the AI bot's chat shows
        sheet.tapText("Get free")
        waitFor("the ad") { PlaceholderMediationAd.currentShown != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PlaceholderMediationAd.LENGTH_SECONDS.toLong()))
        PlaceholderMediationAd.currentShown!!.close()
        // Waits on the server's balance, not on the screen.
        waitFor("the credit earned") { BackendServer.aiCredits(UserConfig.getInstance(0).clientUserId) > 0 }
        // Leaves the chat so that reopening the AI chat tab below gives a bot chat showing the new
        // balance.
        LaunchActivity.instance.onBackPressed()
        idle()
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("AI chat")
        waitFor("the AI bot's chat") { (LaunchActivity.getLastFragment() as? ChatActivity)?.currentUser?.username == "acme_ai_bot" }
        val bot = LaunchActivity.getLastFragment() as ChatActivity
        // Matches a text that is exactly "1", not one that merely contains it.
        waitFor("the balance shown") { "1" in bot.actionBar.find(AiChatCreditsView::class.java) { true }!!.texts() }
    }
}
