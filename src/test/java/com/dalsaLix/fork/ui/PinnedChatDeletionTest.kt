package com.dalsaLix.fork.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.ui.ads.findViewsOfType
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.telegram.messenger.MessagesController
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.DialogCell
import org.telegram.ui.LaunchActivity
import org.telegram.ui.idle
import org.telegram.ui.waitFor

/** The app's pinned chat that the account deletes leaves the chat list while the deletion runs. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class PinnedChatDeletionTest {

    @Test
    fun aDeletedPinnedChatStaysOutOfTheListUntilTheServerHasDeletedIt() {
        val root = Robolectric.buildActivity(LaunchActivity::class.java).setup().get().window.decorView
        val list = { root.findViewsOfType(RecyclerView::class.java).first { it.isShown }.findViewsOfType(DialogCell::class.java) }
        val pinShown = { list().any { cell -> cell.findViewsOfType(TextView::class.java).any { it.isShown && it.text?.toString() == "Helper Bot: mini apps" } } }
        waitFor("the pinned chat") { pinShown() }
        // the server answers once the test lets it: meanwhile the deletion runs
        synchronized(MessengerServer.getInstance()) {
            MessagesController.getInstance(0).deleteDialog(100005L, 0)
            idle()
            assertFalse(list().any { it.dialogId == 100005L })
        }
        // deleted, the chat is the app's pin that the account lacks
        waitFor("the pinned chat back") { pinShown() }
        assertFalse(MessagesController.getInstance(0).hasDialog(100005L))
    }
}
