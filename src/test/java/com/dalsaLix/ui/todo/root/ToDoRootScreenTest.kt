package com.dalsaLix.ui.todo.root

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.Components.ViewPagerFixed
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** The to-do screen as the app opens it: its presenter loads the server's folders into the tabs. */
@RunWith(RobolectricTestRunner::class)
class ToDoRootScreenTest {

    private fun tabTitles(view: View): List<String> = when (view) {
        is ViewPagerFixed.TabsView.TabView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { tabTitles(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theRootScreenShowsTheServersFoldersAsTabs() {
        BackendServer.start()
        BackendServer.reset()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        activity.openToDoScreen()
        val screen = LaunchActivity.getLastFragment() as ToDoRootFragment
        // Placeholder tabs (Today, Inbox) show first; the server's folders come on an io thread,
        // then from Room to the main thread, in the server's order.
        val until = System.currentTimeMillis() + 20_000
        while (tabTitles(screen.fragmentView) != listOf("Inbox", "Today")) {
            assertTrue("timed out waiting for the folders, tabs: ${tabTitles(screen.fragmentView)}", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
