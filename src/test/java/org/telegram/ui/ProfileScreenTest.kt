package org.telegram.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.ui.topics.ProfileTopicsView
import com.dalsaLix.ui.topics.TopicsChooserDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import org.telegram.ui.Cells.DialogCell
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

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the io threads' answers and the main thread's delayed work (the marks are asked for in batches) run until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(25)
        }
        fail("no $what")
    }

    private fun <T : View> View.find(type: Class<T>, test: (T) -> Boolean): T? {
        if (type.isInstance(this) && test(type.cast(this))) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type, test)?.let { return it }
        return null
    }

    private fun View.tapText(text: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        var view: View? = find(TextView::class.java) { it.text.toString() == text }
        assertNotNull("no \"$text\"", view)
        while (!view!!.hasOnClickListeners() && view.parent is View) view = view.parent as View
        view.performClick()
        idle()
    }

    /** Starts the app, taps Alice's row in the chat list, then the chat's header. */
    private fun openAlicesProfile(): ProfileActivity {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val chats = (LaunchActivity.getLastFragment() as MainTabsActivity).dialogsActivity.fragmentView
        waitFor("Alice in the chat list") { chats.find(DialogCell::class.java) { it.dialogId == 100002L } != null }
        chats.find(DialogCell::class.java) { it.dialogId == 100002L }!!.performClick()
        idle()
        (LaunchActivity.getLastFragment() as ChatActivity).actionBar.performClick()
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

        chooser.window!!.decorView.tapText("TOPIC NEW")
        val holding = forkController(0).topicsManager.settings.getTopicsWithDialog(100002L)
        assertEquals(1, holding.size)
        // the profile's topics row now lists it instead of the hint
        assertTrue(topics.find(TextView::class.java) { it.text.toString() == "Topics select" }!!.visibility != View.VISIBLE)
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
