package org.telegram.ui

import android.view.View
import android.widget.TextView
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.helper.AdsStoriesHelper
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.UserConfig
import server.BackendServer

/** The stories viewer keeps the peer that the user swipes to in view when the ad page before it goes. */
@RunWith(RobolectricTestRunner::class)
class StoriesAdPageGoneTest {

    @After
    fun restore() {
        AdsManager.isNoLimits = false
    }

    @Test
    fun aPaidAccountSwipingOnPastTheAdPageSeesTheNextPeer() {
        AdsManager.isNoLimits = true
        val root = Robolectric.buildActivity(LaunchActivity::class.java).setup().get().window.decorView
        waitFor("the stories row") { root.laidOut().find(TextView::class.java) { it.text.startsWith("Alice") && it.hasOnClickListeners() } != null }
        root.find(TextView::class.java) { it.text.startsWith("Alice") && it.hasOnClickListeners() }!!.performClick()
        idle()
        val pager = (LaunchActivity.getLastFragment() as StoryViewer).pager
        waitFor("a loaded stories ad") { AdsManager.getLoadedAdCount(AdPlacement.STORIES) > 0 }
        while (AdsStoriesHelper.getReservedAdPosition() == -1 || pager.currentItem <= AdsStoriesHelper.getReservedAdPosition()) {
            pager.currentItem = pager.currentItem + 1
            idle()
        }
        // past the ad page, the account turns paid: the ad page goes at the next swipe
        BackendServer.grantPremium(UserConfig.getInstance(0).clientUserId)
        ForkPremiumHelper.startCheckingPremiumStatus()
        waitFor("the paid account") { ForkPremiumHelper.hasAnySubscription() }
        val next = pager.currentItem
        pager.currentItem = next + 1
        idle()
        assertEquals(5, pager.adapter!!.count)
        // the peers in the stories data file's order: the one after the ad page's next is on screen
        val captions = listOf("Sunrise over the lake", "The new bike", "Today's headlines", "Book of the week", "A poster in three colours")
        assertEquals(next, pager.currentItem)
        assertTrue(pager.laidOut().find(View::class.java) { it is TextView && it.text.toString() == captions[next] && it.isShown } != null)
    }
}
