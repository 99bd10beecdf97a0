/*
 * Opens the Chat screen settings page, lays the window out at a phone's size and checks that the
 * list row holding "Quick panel in chats" starts no higher than the action bar's bottom edge, both
 * measured in window coordinates.
 */
package org.telegram.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.BackendServer

/** A screen lies below the action bar that the window adds over it, so its first row can be seen and tapped. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreenBelowActionBarTest {

    /**
     * getLocationInWindow fills x then y, so index 1 is the view's top in the window, comparable
     * across different parents.
     */
    private fun windowTop(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]

    @Test
    fun theChatScreenPagesFirstRowLiesBelowItsActionBar() {
        BackendServer.start()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        LaunchActivity.getLastFragment().fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Chat screen")
        val page = LaunchActivity.getLastFragment()
        // Laying out the decor view gives the page's views their sizes and positions before any is
        // read.
        activity.window.decorView.laidOut()
        var row: View = page.fragmentView.find(TextView::class.java) { it.text.toString() == "Quick panel in chats" }!!
        // Climbs from the label to the list's direct child, so the whole row's top is compared.
        while (row.parent !is RecyclerView) row = row.parent as View
        // For instance, a bar at 63 px with a height of 147 px needs the row at 210 px or lower.
        assertTrue("row at ${windowTop(row)}, bar at ${windowTop(page.actionBar)}", windowTop(row) >= windowTop(page.actionBar) + page.actionBar.height)
    }
}
