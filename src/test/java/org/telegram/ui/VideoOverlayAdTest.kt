package org.telegram.ui

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.ui.ads.AdVideoOverlayView
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.telegram.tgnet.server.MessengerServer
import server.BackendServer
import java.time.Duration

/** A video message plays in the viewer; once played for the configured delay, the app's ad card shows over it (its impression and click reported to the backend), and closing the viewer ends it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VideoOverlayAdTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
        AdsManager.isNoLimits = true
        // the backend's console gives the placement a short start delay
        BackendServer.publishRemoteConfig("android_ad_video_overlay_start_delay_sec", "2")
        // frames run only as the test's clock moves (the card's countdown redraws every frame)
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun restore() {
        AdsManager.isNoLimits = false
    }

    @Test
    fun aPlayingVideoShowsTheAdCardUntilTheViewerCloses() {
        val card = cardOverThePlayingVideo()
        val viewer = PhotoViewer.getInstance()
        // the card's ad is reported shown, and a tap on it clicked
        val viewKey = card.getAdHolder()!!.ownAd!!.assets.data.viewKey
        waitFor("the impression") { "trackShow" in BackendServer.adReports()[viewKey].orEmpty() }
        tap(card, 1 / 3f)
        waitFor("the click") { "click" in BackendServer.adReports()[viewKey].orEmpty() }

        viewer.containerView!!.tapText("Close")
        assertNull(viewer.containerView)
        assertFalse(card.isAttachedToWindow)
    }
}

/** The card's cross, in an app of its own (the ad renderer that a Kotlin object keeps from the first app remembers the impressions it tracked). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VideoOverlayAdCloseTest {
    private val setup = VideoOverlayAdTest()

    @Before
    fun start() = setup.start()

    @After
    fun restore() = setup.restore()

    @Test
    fun theCardsCrossClosesItOnceItsMinimumDisplayHasPassed() {
        val card = cardOverThePlayingVideo()
        val close = card.find(ImageView::class.java) { it.contentDescription == "Close" }!!
        tap(close, .5f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("closed before its minimum display", card.isAttachedToWindow)
        // past the minimum display (5 s), well before the maximum (15 s) that hides it by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        tap(close, .5f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(card.isAttachedToWindow)
    }
}

/** Starts the app, opens the chat's video from the chat list and waits for the ad card over it. */
private fun cardOverThePlayingVideo(): AdVideoOverlayView {
    val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    waitFor("the window") { activity.window.decorView.viewRootImpl != null }
    // the device's window manager shows the activity's window (Robolectric leaves it hidden)
    activity.window.decorView.viewRootImpl.let { it.javaClass.getMethod("dispatchAppVisibility", Boolean::class.java).invoke(it, true) }
    RemoteAppConfigManager.forceFetchConfig {}
    waitFor("the config") { AdsManager.isPlacementEnabled(AdPlacement.VIDEO_OVERLAY) }
    val chat = openChatFromList(-200002L)
    chat.fragmentView.tapText("A walk across the new bridge")
    val viewer = PhotoViewer.getInstance()
    var card: AdVideoOverlayView? = null
    waitFor("the ad card") { card = viewer.containerView?.find(AdVideoOverlayView::class.java) { it.isAttachedToWindow }; card != null }
    return card!!
}

/** Taps the window at the view's point ([fx] of its width across, half its height down). */
private fun tap(view: View, fx: Float) {
    val (x, y) = IntArray(2).also { view.getLocationInWindow(it) }.let { it[0] + view.width * fx to it[1] + view.height / 2f }
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }
    idle()
}
