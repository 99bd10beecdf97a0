/*
 * Starts the launch activity and sets the ads platform preferences through the helper from Koin.
 * It then taps the Settings tab and checks that exactly one colorful text cell is shown with the
 * platform's title and subtitle. The preferences are written before the tab is opened, so the tab
 * is built with them in place.
 */
package com.dalsaLix.ui.ads

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalsaLix.storage.domain.storage.AdsPlatformPreferenceHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.LaunchActivity
import org.telegram.ui.bots.AffiliateProgramFragment

@RunWith(RobolectricTestRunner::class)
class AdsPlatformBannersTest {

    /**
     * Robolectric's main looper doesn't run posted tasks by itself; this runs every task queued on
     * it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Flattens the tree depth-first, each parent before its children. For example, a group with
     * two leaf children gives [group, child1, child2].
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @Test
    fun settingsTabShowsTheBannerOnceTheAdsPlatformIsSetUp() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // What the remote config sets: the feature flag, the platform's bot and its app link.
        GlobalContext.get().get<AdsPlatformPreferenceHelper>().apply {
            isFeatureEnabled = true
            botUsername = "adsplatform_bot"
            appLink = "https://t.me/adsplatform_bot/app"
        }
        val root = activity.window.decorView
        views(root).first { (it as? TextView)?.text?.toString() == "Settings" }.performClick()
        idle()

        // single() fails when there is no banner and also when there are two.
        val banner = views(root).filterIsInstance<AffiliateProgramFragment.ColorfulTextCell>().single()
        assertTrue(banner.isShown)
        val texts = views(banner).mapNotNull { (it as? TextView)?.text?.toString() }
        assertTrue(texts.containsAll(listOf("Ads platform", "Promote your channel, posts and stories")))
    }
}
