/*
 * Drives a group member's avatar options through the real UI and checks each change twice: in the
 * client's MessagesController cache and in what MessengerServer answers to a direct request. Both
 * servers are reset and a new LaunchActivity is set up before every test, so contact and
 * membership changes from one test do not carry into the next.
 */
package org.telegram.ui

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.MessagesController
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.ChatMessageCell
import server.BackendServer

/** A group member's avatar options that change the account's contacts and the group's members (Carol wrote message 5 of the Weekend Hike group, which the account created). */
@RunWith(RobolectricTestRunner::class)
class ChatMemberActionsTest {

    /**
     * User id of Carol. Her contact flag is checked both in the client cache and in the server's
     * record.
     */
    private val carol = 100004L

    @Before
    fun start() {
        // The servers are reset before LaunchActivity is built, so the activity starts against
        // their initial state.
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
    }

    private fun ChatActivity.cell(id: Int) = fragmentView.find(ChatMessageCell::class.java) { it.messageObject.id == id }

    /** Long-presses the avatar beside the message: the options' dialog. */
    private fun ChatActivity.options(id: Int): View {
        // The avatar is found inside the message's cell by its content description. The !! fails
        // the test right here if the message or the avatar is not on screen.
        cell(id)!!.find(TextView::class.java) { it.contentDescription == "Avatar" }!!.performLongClick()
        idle()
        // The options are read from the dialog shown last, so this relies on the long press having
        // opened one.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /** The user as the server holds them. */
    private fun held(id: Long): TLRPC.User {
        // Sends users.getUsers for the single id straight to the server as account 0, bypassing
        // the client cache.
        val req = TLRPC.TL_users_getUsers().apply { this.id.add(TLRPC.TL_inputUser().apply { user_id = id }) }
        // One id in gives a Vector with one user, taken from index 0.
        return (MessengerServer.getInstance().handle(0, req) as TLRPC.Vector).objects[0] as TLRPC.User
    }

    @Test
    fun contactIsAddedThenDeleted() {
        val chat = openChatFromList(-200003L)
        chat.options(5).run {
            // "Add contact" and "Delete contact" never show together: the menu offers only the one
            // that fits the current flag.
            assertFalse("Delete contact" in texts())
            tapText("Add contact")
        }
        waitFor("Carol as a contact") { MessagesController.getInstance(0).getUser(carol).contact }
        assertTrue(held(carol).contact)

        chat.options(5).run {
            assertFalse("Add contact" in texts())
            tapText("Delete contact")
        }
        waitFor("Carol no more a contact") { !MessagesController.getInstance(0).getUser(carol).contact }
        assertFalse(held(carol).contact)
    }

    /** Only the group's creator (or an admin) is offered the removal; the removed member's messages stay. */
    @Test
    fun memberIsRemovedWhereTheAccountMay() {
        var chat = openChatFromList(-200004L)
        // In chat -200004 the row is absent. The dialog is dismissed so it does not stay open over
        // the chat.
        assertFalse("Remove from group" in chat.options(2).texts().also { ShadowDialog.getLatestDialog().dismiss() })
        back()

        chat = openChatFromList(-200003L)
        chat.options(5).tapText("Remove from group")
        // The cached count drops from Carol's removal to 3.
        waitFor("the group's new member count") { MessagesController.getInstance(0).getChat(200003L).participants_count == 3 }
        val req = TLRPC.TL_channels_getFullChannel().apply { channel = MessagesController.getInputChannel(chat.currentChat) }
        val full = MessengerServer.getInstance().handle(0, req) as TLRPC.TL_messages_chatFull
        // The server's full channel keeps exactly these three user ids, in this order, without
        // Carol.
        assertEquals(listOf(100001L, 100002L, 100003L), full.full_chat.participants.participants.map { it.user_id })
        assertEquals(3, full.full_chat.participants_count)
        back()
        // After reopening, message 5 still has a cell.
        assertNotNull(openChatFromList(-200003L).cell(5))
    }
}
