package com.dalsaLix.ui.mini_apps

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.dalsaLix.ui.mini_apps.root.MiniAppsRootFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.R
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MiniAppScreen
import org.telegram.ui.back
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

/** The mini apps screen's Recent tab lists the apps that the user opened from the catalog, the last opened first. */
@RunWith(RobolectricTestRunner::class)
class MiniAppsRecentTabTest {

    @Test
    fun theAppsOpenedShowInTheRecentTab() {
        BackendServer.start()
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ime://miniapps"))).setup()
        val screen = LaunchActivity.getLastFragment() as MiniAppsRootFragment
        waitFor("the catalog") { screen.fragmentView.texts().containsAll(listOf("Pay Helper", "Game")) }
        for (name in listOf("Game", "Pay Helper")) {
            val row = screen.fragmentView.find(ViewGroup::class.java) { it.findViewById<View>(R.id.button_action) != null && name in it.texts() && it.texts().count { t -> t == "Game" || t == "Pay Helper" } == 1 }!!
            row.findViewById<View>(R.id.button_action)!!.performClick()
            idle()
            ShadowDialog.getLatestDialog().window!!.decorView.tapText("Open")
            waitFor("the app") { LaunchActivity.getLastFragment() is MiniAppScreen }
            back()
        }
        screen.fragmentView.tapText("Recent")
        // the two opened, the last first; Helper Bot, whose chat the user has but whose app was never opened, is not among them
        fun apps() = screen.fragmentView.texts().filter { it == "Game" || it == "Pay Helper" || it == "Helper Bot" }
        runCatching { waitFor("the recent apps") { apps() == listOf("Pay Helper", "Game") } }
        assertEquals(listOf("Pay Helper", "Game"), apps())
    }
}
