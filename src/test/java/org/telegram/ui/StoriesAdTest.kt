package org.telegram.ui

import android.view.View
import android.widget.TextView
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.helper.AdsStoriesHelper
import com.dalsaLix.ui.ads.AdWrapperPeerStoriesView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.BackendServer

/** The stories viewer, opened from the chat list's stories row: it pages through the peers' stories, with the app's ad page among them. */
@RunWith(RobolectricTestRunner::class)
class StoriesAdTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        AdsManager.isNoLimits = true
    }

    @After
    fun restore() {
        AdsManager.isNoLimits = false
    }

    @Test
    fun theViewerPagesThroughThePeersWithTheAdPageAmongThem() {
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val root = app.window.decorView
        waitFor("the stories row") { root.laidOut().find(TextView::class.java) { it.text.startsWith("Alice") && it.hasOnClickListeners() } != null }
        // peers that are in no dialog show by name too: their user and chat came with the stories
        waitFor("the peers' names") { root.laidOut().texts().containsAll(listOf("Carol", "Design Weekly")) }
        root.find(TextView::class.java) { it.text.startsWith("Alice") && it.hasOnClickListeners() }!!.performClick()
        idle()
        val viewer = LaunchActivity.getLastFragment() as StoryViewer
        assertTrue(viewer.pager.laidOut().texts().contains("Sunrise over the lake"))

        // Swiping on, the pages are the peers' and, once an ad has loaded, the ad's.
        waitFor("a loaded stories ad") { AdsManager.getLoadedAdCount(AdPlacement.STORIES) > 0 }
        var adPage: AdWrapperPeerStoriesView? = null
        while (adPage == null && viewer.pager.currentItem < viewer.pager.adapter!!.count - 1) {
            viewer.pager.currentItem = viewer.pager.currentItem + 1
            idle()
            adPage = viewer.pager.laidOut().find(AdWrapperPeerStoriesView::class.java) { true }
        }
        assertEquals(AdsStoriesHelper.getReservedAdPosition(), viewer.pager.currentItem)
        // The page shows the ad that the helper placed in it.
        waitFor("the ad on its page") { AdsStoriesHelper.getCachedAdViewForPosition(viewer.pager.currentItem, AdsStoriesHelper.getReservedAdPosition()) === adPage!!.adPeerStoriesView }
        // Six pages: five peers and the ad.
        assertEquals(6, viewer.pager.adapter!!.count)
    }
}
