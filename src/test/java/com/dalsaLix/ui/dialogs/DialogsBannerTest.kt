package com.dalsaLix.ui.dialogs

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.ui.ads.findViewsOfType
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** The chat list's card, as DialogsPresenter picks it from the remote config, and its action. */
@RunWith(RobolectricTestRunner::class)
class DialogsBannerTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
    }

    private fun shown(root: View, text: String): TextView? =
        root.findViewsOfType(TextView::class.java).firstOrNull { it.text?.toString() == text && it.isShown }

    @Test
    fun theGiftCardThatTheRemoteConfigNamesOpensThePremiumScreen() {
        // Not signed in to the backend (the remote config turns the start's sign-in off), so the
        // daily check-in's card, which ranks above the gift, is not offered.
        BackendServer.publishRemoteConfig("android_auto_auth_enabled_v2", "false")
        BackendServer.publishRemoteConfig("main_gift_premium_alert_id", "gift-2026")
        // The app takes the new config at once (its cached one may be younger than the fetch interval).
        var fetched: Boolean? = null
        RemoteAppConfigManager.forceFetchConfig { fetched = it }
        val fetchUntil = System.currentTimeMillis() + 20_000
        while (fetched == null && System.currentTimeMillis() < fetchUntil) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(fetched == true)
        val root = Robolectric.buildActivity(LaunchActivity::class.java).setup().get().window.decorView

        val until = System.currentTimeMillis() + 30_000
        var title: TextView? = null
        while (title == null) {
            if (System.currentTimeMillis() > until) fail("no gift card over the chat list")
            shadowOf(Looper.getMainLooper()).idle()
            title = shown(root, "Premium as a gift")
            Thread.sleep(20)
        }
        // A tap on the card runs its action: the premium screen opens.
        generateSequence<View>(title) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(LaunchActivity.getLastFragment() is ForkPremiumFragment)
        assertTrue(shown(root, "Premium as a gift") == null)
    }
}
