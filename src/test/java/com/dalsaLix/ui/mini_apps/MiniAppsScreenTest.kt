package com.dalsaLix.ui.mini_apps

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import com.dalsaLix.ui.mini_apps.root.MiniAppsRootFragment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.telegram.messenger.R
import org.telegram.ui.LaunchActivity
import org.telegram.ui.find
import org.telegram.ui.waitFor
import server.BackendServer

/** The mini apps screen, as the app's link opens it from a tapped link. */
@RunWith(RobolectricTestRunner::class)
class MiniAppsScreenTest {

    @Test
    fun theMiniAppsLinkOpensTheMiniAppsScreenOnce() {
        BackendServer.start()
        val controller = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ime://miniapps"))).setup()
        // Draining the main looper lets the fragment presentation posted by the intent handling
        // run before getLastFragment is read.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = LaunchActivity.getLastFragment()
        assertTrue(screen is MiniAppsRootFragment)
        assertNotNull(screen.fragmentView)
        // The same link again keeps the one screen.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ime://miniapps")))
        shadowOf(Looper.getMainLooper()).idle()
        // Identity, not type: a second MiniAppsRootFragment pushed on top would still pass an is
        // check.
        assertTrue(LaunchActivity.getLastFragment() === screen)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theOpenAppButtonsShowTheirWholeLabel() {
        BackendServer.start()
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ime://miniapps"))).setup()
        val screen = LaunchActivity.getLastFragment()!!.fragmentView
        // height > 0 skips buttons not yet laid out, so the check sees a measured button.
        fun button() = screen.find(Button::class.java) { it.id == R.id.button_action && it.text.toString() == "Open app" && it.height > 0 }
        waitFor("an Open app button") { button() != null }
        // the label's line, between the paddings, fits the button's height
        val button = button()!!
        // For example, paddings of 8 and 8 around a 20-pixel line need a height of at least 36; on
        // failure the message shows the four numbers.
        assertTrue("${button.extendedPaddingTop} + ${button.layout.height} + ${button.extendedPaddingBottom} > ${button.height}",
            button.extendedPaddingTop + button.layout.height + button.extendedPaddingBottom <= button.height)
    }
}
