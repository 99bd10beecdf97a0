package com.dalsaLix.ui.mini_apps

import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsInteractor
import com.dalsaLix.ui.mini_apps.root.MiniAppsRootFragment
import com.dalsaLix.ui.multifab.MultiFloatingActionButtonContainer
import com.dalsaLix.utils.helper.AuthGateHelper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.R
import org.telegram.ui.MiniAppScreen
import org.telegram.ui.LaunchActivity
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

/** The chat list's mini apps button opens the catalog; an app opened from it (after its launch alert) joins the recent ones. */
@RunWith(RobolectricTestRunner::class)
class MiniAppsFabTest {

    @Test
    fun theMiniAppsButtonOpensTheCatalogAndAnOpenedAppIsRecent() {
        BackendServer.start()
        BackendServer.reset()
        // The user chose the mini apps button for the all chats tab.
        forkController(0).allDialogsTabManager.editSettings { setEnabledButtons(setOf(FloatingActionButtonType.CREATE_CHAT, FloatingActionButtonType.MINI_APPS)) }
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitFor("the app's sign-in") { AuthGateHelper.isAuthorized() }

        val buttons = activity.window.decorView.find(MultiFloatingActionButtonContainer::class.java) { true }!!
        assertEquals(2, buttons.visibleButtonsCount)
        buttons.getChildAt(0).performClick()
        idle()
        val screen = LaunchActivity.getLastFragment() as MiniAppsRootFragment
        // the catalog: the backend's apps, each under its bot's name
        waitFor("the catalog") { screen.fragmentView.texts().containsAll(listOf("Helper Bot", "Pay Helper", "Game")) }

        // the row's own button opens the app (a tap on the row opens the bot's chat)
        val row = screen.fragmentView.find(ViewGroup::class.java) { it.findViewById<View>(R.id.button_action) != null && "Game" in it.texts() && "Pay Helper" !in it.texts() }!!
        row.findViewById<View>(R.id.button_action)!!.performClick()
        idle()
        val alert = ShadowDialog.getLatestDialog()
        alert.window!!.decorView.tapText("Open")
        waitFor("the app") { LaunchActivity.getLastFragment() is MiniAppScreen }
        assertEquals(100011L, (LaunchActivity.getLastFragment() as MiniAppScreen).bot.id)

        // the opened app is the newest of the recent ones (the Recent tab's list)
        val recent = GlobalContext.get().get<MiniAppsInteractor>()
        waitFor("the recent app") { (recent.getRecentMiniApps().filter { !it.isLoading() }.blockingFirst().data)?.firstOrNull()?.botUsername == "acme_game_bot" }
    }
}
