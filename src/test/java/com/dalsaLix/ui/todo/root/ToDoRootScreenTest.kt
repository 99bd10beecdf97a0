package com.dalsaLix.ui.todo.root

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.AuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.Components.ViewPagerFixed
import org.telegram.ui.LaunchActivity
import org.telegram.ui.find
import org.telegram.ui.texts
import server.BackendServer

/**
 * The to-do screen as the app opens it: its presenter loads the server's folders into the tabs; a task typed in its
 * input bar goes by the send button that the bar shows only while there is text.
 */
@RunWith(RobolectricTestRunner::class)
class ToDoRootScreenTest {

    private fun tabTitles(view: View): List<String> = when (view) {
        is ViewPagerFixed.TabsView.TabView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { tabTitles(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theRootScreenShowsTheServersFoldersAsTabsAndCreatesATypedTask() {
        BackendServer.start()
        BackendServer.reset()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // The app signs the account in to its backend as it starts; the to-do client waits for that.
        waitFor("the app's sign-in", 40) { AuthGateHelper.isAuthorized() && !AuthHelper.isAuthProcessing() }

        activity.openToDoScreen()
        val screen = LaunchActivity.getLastFragment() as ToDoRootFragment
        // Today and Inbox stand in the tabs until the server's folders come: on an io thread, then
        // from Room to the main thread.
        waitFor("the server's folders", 20) { tabTitles(screen.fragmentView) == listOf("Inbox", "Today") }
        assertEquals(listOf("Inbox", "Today"), tabTitles(screen.fragmentView))

        val input = screen.fragmentView.find(ToDoInputBar::class.java) { true }!!
        assertNotEquals("a send on the empty field", View.VISIBLE, input.sendButton.visibility)
        input.messageEditText.setText("Water the plants")
        assertEquals(View.VISIBLE, input.sendButton.visibility)
        assertEquals(View.INVISIBLE, input.sendButtonInternal.visibility)
        input.sendButton.performClick()
        waitFor("the typed task", 20) { "Water the plants" in screen.fragmentView.texts() }
    }

    private fun waitFor(what: String, seconds: Long, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
