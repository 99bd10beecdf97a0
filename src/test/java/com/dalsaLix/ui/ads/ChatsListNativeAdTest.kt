package com.dalsaLix.ui.ads

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.helper.AdsChatsListHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.LaunchActivity
import server.BackendServer

/**
 * The chats list's native ad: started with the app, loaded through the ad SDK stand-in, and shown
 * by the app's own ad cell among the chats.
 */
@RunWith(RobolectricTestRunner::class)
class ChatsListNativeAdTest {

    private lateinit var activity: LaunchActivity

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        // AdsManager is one object for the whole test run and keeps the preferences of the first
        // test's app, so an ad that an earlier test's chat list showed would hold this one back for
        // the pacing interval between two impressions; the app's own no-limits switch lifts it.
        AdsManager.isNoLimits = true
        activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    }

    @After
    fun restore() {
        AdsManager.isNoLimits = false
    }

    private fun <T : View> find(root: View, type: Class<T>): T? = root.findViewsOfType(type).firstOrNull()

    @Test
    fun theLoadedAdShowsAsARowOfTheChatsList() {
        val root = activity.window.decorView
        val until = System.currentTimeMillis() + 20_000
        var cell: AdDialogCell? = null
        while (cell == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            cell = find(root, AdDialogCell::class.java)
            Thread.sleep(20)
        }
        assertNotNull("no ad row in the chats list", cell)
        val wrapper = generateSequence(cell!!.parent) { it.parent }.firstOrNull { it is AdDialogWrapperView }
        assertNotNull(wrapper)
        val texts = cell.findViewsOfType(TextView::class.java).map { it.text.toString() }
        val ad = cell.adHolder!!
        assertTrue(texts.toString(), texts.contains(ad.adAssets.title))
        assertTrue(texts.toString(), texts.contains(ad.adAssets.body))
        // the list marks the ad row's holder rendered through the helper
        val list = generateSequence(wrapper as View) { it.parent as? View }.first { it.parent is RecyclerView }
        val holder = (list.parent as RecyclerView).getChildViewHolder(list)
        assertTrue(AdsChatsListHelper.isAdRenderedForViewHolder(holder))
    }
}
