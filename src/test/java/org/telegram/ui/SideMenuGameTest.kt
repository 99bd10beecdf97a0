package org.telegram.ui

import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.utils.helper.MiniAppsHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import server.BackendServer

/** The side menu's Game; in a class of its own, as the remote config's manager keeps the first start's preferences. */
@RunWith(RobolectricTestRunner::class)
class SideMenuGameTest {

    /** Taps the side menu's Game. */
    private fun MainTabsActivity.tapGame() {
        openSideMenu().window!!.decorView.tapText("Game")
    }

    /** The side menu's Game: the first tap asks and opens the mini app; the second hands the game's link to the app, which opens it again. */
    @Test
    fun theSideMenusGameOpensItsMiniAppOnTheSecondTap() {
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val main = LaunchActivity.getLastFragment() as MainTabsActivity
        waitFor("the remote config's game link") { MiniAppsHelper.getLimeGameBotDrawerUrl().isNotEmpty() }
        main.tapGame()
        waitFor("the question") { ShadowDialog.getLatestDialog().let { it !is SideMenu && it.isShowing } }
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Open")
        waitFor("the game's mini app") { (LaunchActivity.getLastFragment() as? MiniAppScreen)?.bot?.username == "acme_game_bot" }
        back()

        main.tapGame()
        waitFor("the game's link") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://t.me/acme_game_bot/play", opened.dataString)
        app.newIntent(opened)
        waitFor("the game's mini app") { (LaunchActivity.getLastFragment() as? MiniAppScreen)?.bot?.username == "acme_game_bot" }

        // A changed link is stored before the attach menu is told to reload, so a listener reads the new one.
        var heard: String? = null
        NotificationCenter.getInstance(UserConfig.selectedAccount).addObserver({ _, _, _ -> heard = MiniAppsHelper.getLimeGameBotDrawerUrl() }, NotificationCenter.attachMenuBotsDidLoad)
        BackendServer.publishRemoteConfig("game_bot_link", "https://t.me/acme_game_bot/arcade")
        RemoteAppConfigManager.forceFetchConfig {}
        waitFor("the attach menu's reload") { heard != null }
        assertEquals("https://t.me/acme_game_bot/arcade", heard)
        // the manager keeps its preferences past this test: the config's own link is taken back
        BackendServer.reset()
        RemoteAppConfigManager.forceFetchConfig {}
        waitFor("the config's own link") { MiniAppsHelper.getLimeGameBotDrawerUrl() == "https://t.me/acme_game_bot/play" }
    }
}
