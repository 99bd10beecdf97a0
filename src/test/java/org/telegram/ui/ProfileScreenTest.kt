package org.telegram.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.ui.topics.ProfileTopicsView
import com.dalsaLix.ui.topics.TopicsChooserDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.tgnet.server.MessengerServer
import server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

/** Profiles opened as a user opens them: a chat's from its header, the own one from the settings tab. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    /** Starts the app, taps Alice's row in the chat list, then the chat's header. */
    private fun openAlicesProfile(): ProfileActivity {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        openChatFromList(100002L).actionBar.performClick()
        idle()
        return LaunchActivity.getLastFragment() as ProfileActivity
    }

    @Test
    fun aNewTopicFromAChatsProfileHoldsTheChat() {
        val profile = openAlicesProfile()
        val topics = profile.fragmentView.find(ProfileTopicsView::class.java) { true }!!
        topics.performClick()
        idle()
        val chooser = ShadowDialog.getLatestDialog()
        assertTrue(chooser is TopicsChooserDialog && chooser.isShowing)

        chooser.window!!.decorView.tapText("NEW TOPIC")
        val holding = forkController(0).topicsManager.settings.getTopicsWithDialog(100002L)
        assertEquals(1, holding.size)
        // the profile's topics row now lists it instead of the hint
        assertTrue(topics.find(TextView::class.java) { it.text.toString() == "Choose topics" }!!.visibility != View.VISIBLE)
    }

    @Test
    fun aChatsProfileShowsTheMarkThatItsUserSet() {
        // Alice, a premium user, set a crown on her profile from her own app
        BackendServer.grantPremium(100002)
        val connection = URL("${BackendServer.baseUrl}api/profileMarks/setProfileMark").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("x-uid", "100002")
        connection.outputStream.use { it.write("""{"isMarked":true,"id":"crown","position":"BOTTOM_LEFT"}""".toByteArray()) }
        assertEquals(200, connection.responseCode)

        val profile = openAlicesProfile()
        val mark = profile.fragmentView.find(ImageView::class.java) { it.contentDescription == "Profile mark" }!!
        waitFor("the mark") { mark.visibility == View.VISIBLE && mark.drawable != null }
    }
}
