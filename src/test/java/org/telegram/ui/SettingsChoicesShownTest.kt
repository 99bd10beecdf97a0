package org.telegram.ui

import android.view.View
import android.widget.TextView
import com.dalsaLix.fork.enums.MainTabType
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.ui.fragment.MainTabsButtonsSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import com.dalsaLix.fork.enums.SettingsTabItemType
import com.dalsaLix.fork.model.settings.drawer.DrawerItemSettings
import com.dalsaLix.ui.drawer.DrawerHeaderSubtitleType
import com.dalsaLix.ui.drawer.DrawerItemType
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import server.BackendServer

/** Settings pages' choices show where the app uses them, after the tap that changes them and after the app starts anew. */
@RunWith(RobolectricTestRunner::class)
class SettingsChoicesShownTest {

    private var app: ActivityController<LaunchActivity>? = null

    /** Starts the app; anew, its managers read back what they kept. */
    private fun start(vararg managers: BaseAccountSettingsManager<*, *>): MainTabsActivity {
        BackendServer.start()
        app?.pause()?.stop()?.destroy()
        managers.forEach { it.reload() }
        app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        return LaunchActivity.getLastFragment() as MainTabsActivity
    }

    private fun back() {
        LaunchActivity.instance.onBackPressed()
        idle()
    }

    private fun tab(main: MainTabsActivity, type: MainTabType) = main.fragmentView.find(TextView::class.java) { it.contentDescription == type.title }

    @Test
    fun mainTabsFollowTheirPage() {
        var main = start()
        assertEquals(null, tab(main, MainTabType.CALLS))
        main.presentFragment(MainTabsButtonsSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText(MainTabType.CALLS.title)
        back()
        tab(main, MainTabType.CALLS)!!.performClick()
        assertTrue(main.currentVisibleFragment is CallLogActivity)

        main.presentFragment(MainTabsButtonsSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText(main.parentActivity.getString(R.string.settings_main_tabs_show))
        back()
        assertEquals(View.GONE, (tab(main, MainTabType.CHATS)!!.parent as View).visibility)

        main = start(UserConfig.selectedAccount.forkController().mainTabsManager)
        assertEquals(View.GONE, (tab(main, MainTabType.CHATS)!!.parent as View).visibility)
        assertEquals(MainTabType.CALLS.title, tab(main, MainTabType.CALLS)!!.text.toString())
    }

    /** The chat list's menu button opens the side menu: DrawerManager's header and items, each opening what it names. */
    @Test
    fun sideMenuListsDrawerItems() {
        start()
        val drawer = UserConfig.selectedAccount.forkController().drawerManager
        drawer.setSettings(drawer.settings.setHeaderSubtitleType(DrawerHeaderSubtitleType.USERNAME)
            .mergeItems(mapOf(DrawerItemType.TODO to DrawerItemSettings(DrawerItemType.TODO, false))))
        val main = start(drawer)
        main.fragmentView.find(View::class.java) { it.contentDescription == "Menu" }!!.performClick()
        idle()
        val menu = ShadowDialog.getLatestDialog() as SideMenu
        val texts = menu.window!!.decorView.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Dana Reed", "@danareed", "Archived Chats", "Wallet")))
        assertTrue(texts.toString(), SettingsTabItemType.TODO.title !in texts)
        menu.window!!.decorView.tapText("Wallet")
        assertTrue(LaunchActivity.getLastFragment() is org.telegram.ui.Wallet.WalletActivity)
        assertTrue(!menu.isShowing)
    }

    /** With no page of its own, the profile shows ProfileManager's default: the ID row in the messenger's form. */
    @Test
    fun profileShowsTheIdOfItsDefaultType() {
        start().presentFragment(ProfileActivity(android.os.Bundle().apply { putLong("user_id", 100002) }))
        idle()
        assertTrue(LaunchActivity.getLastFragment().fragmentView.texts().contains("ID: 100002"))
    }
}
