/*
 * Checks that setting up LaunchActivity registers it as the static instance, sets the application
 * context, and shows MainTabsActivity with its chat list visible.
 */
package org.telegram.ui

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.ApplicationLoader

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Test
    fun startShowsTheChatList() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertSame(activity, LaunchActivity.instance)
        assertNotNull(ApplicationLoader.applicationContext)
        val first = LaunchActivity.getLastFragment() as MainTabsActivity
        assertTrue(first.fragmentView.isShown)
        // The chat list must be the tab fragment currently shown, not only attached.
        assertSame(first.dialogsActivity, first.currentVisibleFragment)
        assertTrue(first.dialogsActivity.fragmentView.isShown)
    }
}
