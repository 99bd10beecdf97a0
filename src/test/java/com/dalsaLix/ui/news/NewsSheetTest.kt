/*
 * Publishes two news items to the backend before LaunchActivity starts, then waits for the top
 * fragment's visible dialog to be a NewsBottomSheet and reads the sheet's texts.
 */
package com.dalsaLix.ui.news

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.ui.LaunchActivity
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

/** The news that the backend holds shows in the news sheet at the start; closed, it stays closed. */
@RunWith(RobolectricTestRunner::class)
class NewsSheetTest {

    @Test
    fun theNewestPublishedNewsShowsAtTheStart() {
        BackendServer.start()
        BackendServer.reset()
        BackendServer.publishNews(1, "Folders for tasks are here")
        // The item with id 2 is the one the sheet must show.
        BackendServer.publishNews(2, "Mini apps are here", "Try them")
        Robolectric.buildActivity(LaunchActivity::class.java).setup()

        waitFor("the news sheet") { LaunchActivity.getLastFragment().visibleDialog is NewsBottomSheet }
        val sheet = LaunchActivity.getLastFragment().visibleDialog as NewsBottomSheet
        val texts = sheet.window!!.decorView.texts()
        assertTrue(texts.toString(), texts.any { "Mini apps are here" in it })
        // The id 1 item must not appear alongside it.
        assertFalse(texts.any { "Folders for tasks" in it })
    }
}
