package com.dalsaLix.ui.mini_apps

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dalsaLix.ui.mini_apps.root.MiniAppsRootFragment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** The mini apps screen, as the app's link opens it from a tapped link. */
@RunWith(RobolectricTestRunner::class)
class MiniAppsScreenTest {

    @Test
    fun theMiniAppsLinkOpensTheMiniAppsScreenOnce() {
        BackendServer.start()
        val controller = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ime://miniapps"))).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = LaunchActivity.getLastFragment()
        assertTrue(screen is MiniAppsRootFragment)
        assertNotNull(screen.fragmentView)
        // The same link again keeps the one screen.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ime://miniapps")))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(LaunchActivity.getLastFragment() === screen)
    }
}
