package com.dalsaLix.ui.mini_apps

import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.MiniAppsHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.MessagesController
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MiniAppScreen
import org.telegram.ui.waitFor
import server.BackendServer

/** A mini app's page asks for the account's Stars balance: it is told the balance only where the remote config allows its bot. */
@RunWith(RobolectricTestRunner::class)
class MiniAppStarsBalanceTest {

    @Test
    fun thePageOfAnAllowedBotIsToldTheStarsBalance() {
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the app's sign-in and the helper bot") { AuthGateHelper.isAuthorized() && MessagesController.getInstance(0).getUser(100005L) != null }
        MiniAppsHelper.openMiniApp(MessagesController.getInstance(0).getUser(100005L), null)
        waitFor("the mini app") { LaunchActivity.getLastFragment() is MiniAppScreen }
        val screen = LaunchActivity.getLastFragment() as MiniAppScreen

        // the bot is not allowed yet: the page hears the refusal
        screen.postEvent("ime_get_stars_balance", """{"req_id": "s1"}""")
        assertEquals(listOf("""ime_stars_balance_failed {"req_id":"s1","reason":"bot_not_allowed"}"""), screen.pageEvents)

        // the remote config allows the bot: the page hears the balance that the messenger server holds
        BackendServer.publishRemoteConfig("whitelisted_bot_ids", "100005")
        RemoteAppConfigManager.forceFetchConfig {}
        waitFor("the allowed bot") { 100005L in AppConfiguration.Bots.getWhitelistedBotIds() }
        screen.postEvent("ime_get_stars_balance", """{"req_id": "s2"}""")
        waitFor("the balance") { screen.pageEvents.size == 2 }
        assertEquals("""ime_stars_balance {"req_id":"s2","balance":250}""", screen.pageEvents[1])
    }
}
