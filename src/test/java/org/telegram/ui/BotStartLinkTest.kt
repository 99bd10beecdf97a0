package org.telegram.ui

import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A t.me bot start link that the app opens reaches LaunchActivity, which opens the bot's chat and starts the bot. */
@RunWith(RobolectricTestRunner::class)
class BotStartLinkTest {

    /** A fresh install's welcome offer, with no store here, starts its free days through the premium bot's start link. */
    @Test
    fun theWelcomeOffersFreeStartOpensThePremiumBotStartedWithTheOffer() {
        clearWelcomeOfferMarks()
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the offer's terms") { (LaunchActivity.getLastFragment() as? ForkPremiumFragment)?.fragmentView?.texts()?.contains("Get Premium 50% off, with 7 days free.") == true }
        LaunchActivity.getLastFragment().fragmentView.tapText("Start 7 days free")
        // Browser hands the messenger's own link to the app, as Android delivers it.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://t.me/acme_premium_bot?start=premium_welcome", opened.dataString)
        app.newIntent(opened)
        waitFor("the premium bot's chat") { (LaunchActivity.getLastFragment() as? ChatActivity)?.dialogId == 100009L }
        assertEquals("/start premium_welcome", lastMessageWith(100009L))
    }
}
