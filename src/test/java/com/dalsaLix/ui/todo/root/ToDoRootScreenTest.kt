package com.dalsaLix.ui.todo.root

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dalsaLix.services.receivers.ToDoTaskActionReceiver
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.AuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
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

    /** The notification's Complete: the broadcast is reported done only once the task is marked completed. */
    @Test
    fun theCompleteBroadcastEndsOnlyAfterTheTaskIsMarked() {
        BackendServer.start()
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the app's sign-in", 40) { AuthGateHelper.isAuthorized() && !AuthHelper.isAuthProcessing() }
        val toDo = GlobalContext.get().get<ToDoInteractor>()
        val task = (toDo.createTask("Call Ann", null, null, null, null, null, null, null).blockingLast() as Result.Success).data
        val context = RuntimeEnvironment.getApplication()
        context.registerReceiver(ToDoTaskActionReceiver(), IntentFilter("com.dalsaLix.action.COMPLETE_TASK"))
        var toastAtEnd: CharSequence? = "none yet"
        context.sendOrderedBroadcast(Intent("com.dalsaLix.action.COMPLETE_TASK").putExtra("task_id", task.id), null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { toastAtEnd = ShadowToast.getTextOfLatestToast() }
        }, null, 0, null, null)
        waitFor("the broadcast's end", 20) { toastAtEnd != "none yet" }
        assertEquals("Task completed", toastAtEnd)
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
