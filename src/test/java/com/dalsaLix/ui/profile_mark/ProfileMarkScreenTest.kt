package com.dalsaLix.ui.profile_mark

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.telegram.messenger.UserConfig
import org.telegram.messenger.UserObject
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.PeerColorActivity
import org.telegram.ui.ProfileActivity
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

/** Features collection, Profile mark: the marks are listed; an unpaid account is refused one, a paid one keeps its choice and its profile shows it. */
@RunWith(RobolectricTestRunner::class)
class ProfileMarkScreenTest {

    /** Taps the last row with the text (a settings page's row comes after the tab's items). */
    private fun View.tapLast(text: String) {
        val rows = mutableListOf<View>()
        fun collect(view: View) {
            if (view is TextView && view.text.toString() == text) rows += view
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(this)
        var row = rows.last()
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        idle()
    }

    @Test
    fun anUnpaidAccountIsRefusedAMarkAndAPaidOneKeepsItOnItsProfile() {
        BackendServer.start()
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapLast("Features collection")
        LaunchActivity.getLastFragment().fragmentView.tapText("Profile mark")
        val screen = LaunchActivity.getLastFragment() as PeerColorActivity
        waitFor("the marks") { screen.fragmentView.texts().containsAll(listOf("\u2713 No mark", "crown", "flame")) }

        // unpaid: the backend refuses the mark and the screen keeps none
        screen.fragmentView.tapText("crown")
        idle()
        waitFor("the refusal") { "crown" in screen.fragmentView.texts() && "\u2713 No mark" in screen.fragmentView.texts() }
        waitFor("the refusal's reason") { ShadowToast.getTextOfLatestToast() == "Premium subscription required" }

        // paid (a test's own purchase): the chosen mark is kept, then another one replaces it
        BackendServer.grantPremium(UserConfig.getInstance(0).clientUserId)
        screen.fragmentView.tapText("crown")
        waitFor("the crown") { "\u2713 crown" in screen.fragmentView.texts() }
        screen.fragmentView.tapText("flame")
        waitFor("the flame") { "\u2713 flame" in screen.fragmentView.texts() && "crown" in screen.fragmentView.texts() }

        // the own profile shows it
        repeat(2) { LaunchActivity.instance.onBackPressed(); idle() }
        LaunchActivity.getLastFragment().fragmentView.tapText(UserObject.getUserName(UserConfig.getInstance(0).currentUser))
        val profile = LaunchActivity.getLastFragment() as ProfileActivity
        val mark = profile.fragmentView.find(ImageView::class.java) { it.contentDescription == "Profile mark" }!!
        waitFor("the mark on the profile") { mark.visibility == View.VISIBLE && mark.drawable != null }
    }
}
