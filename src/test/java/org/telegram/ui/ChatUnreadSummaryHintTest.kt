package org.telegram.ui

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Components.Bulletin
import server.BackendServer

/** A chat opened from the chat list with unread messages offers their summary (ChatAiPresenter.checkUnreadMessagesSummaryHint). */
@RunWith(RobolectricTestRunner::class)
class ChatUnreadSummaryHintTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    @Test
    fun aChatOpenedWithUnreadMessagesOffersTheirSummary() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Alice's chat has nothing unread: no hint
        openChatFromList(100002L)
        assertTrue(Bulletin.getVisibleBulletin()?.layout?.texts().orEmpty().none { it == "Summarize unread" })
        LaunchActivity.instance.onBackPressed()
        idle()
        // the Weekend Hike group has two unread messages
        openChatFromList(-200003L)
        waitFor("the summary hint") { Bulletin.getVisibleBulletin()?.layout?.texts().orEmpty().contains("Summarize unread") }
    }
}
