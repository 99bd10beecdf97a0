package org.telegram.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.telegram.tgnet.server.MessengerServer
import server.BackendServer

/** The folder picked for a chat's export reaches its settings sheet. A class of its own: an export started in another test of the class would stay running and show its progress instead. */
@RunWith(RobolectricTestRunner::class)
class ChatExportFolderTest {

    @Test
    fun aFolderPickedForTheExportReachesItsSheetWhichRefusesOneItCannotWrite() {
        BackendServer.start()
        MessengerServer.reset()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val chat = openChatFromList(100002L)
        chat.tapMenu("Export chat history")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        sheet.tapText("Save to")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Save to device storage")
        sheet.tapText("Path")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // a folder of no documents provider here: the sheet checks it and says it can't be written to
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.example.documents/tree/Exports")))
        idle()
        assertEquals("The chosen folder can’t be written to", ShadowToast.getTextOfLatestToast())
    }
}
