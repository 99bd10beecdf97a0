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
import android.os.Bundle
import com.dalsaLix.fork.ui.fragment.MultiPanelSettingsFragment
import com.dalsaLix.fork.ui.fragment.UnreadDialogsNavigationSettingsFragment
import com.dalsaLix.fork.ui.fragment.VoiceToTextProviderSettingsFragment
import org.junit.Assert.assertNull
import org.telegram.messenger.MessagesController
import org.telegram.ui.Cells.TextCheckCell
import com.dalsaLix.fork.enums.SettingsTabItemType
import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.fork.model.settings.drawer.DrawerItemSettings
import com.dalsaLix.ui.drawer.DrawerHeaderSubtitleType
import com.dalsaLix.ui.drawer.DrawerItemType
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import server.BackendServer

/** Settings pages' choices show where the app uses them, after the tap that changes them and after the app starts anew. */
@RunWith(RobolectricTestRunner::class)
class SettingsChoicesShownTest {

    private val app = AppRestarts()

    /** Starts the app; anew, its managers read back what they kept. */
    private fun start(vararg managers: BaseAccountSettingsManager<*, *>) = app.start(*managers)


    @Test
    fun mainTabsFollowTheirPage() {
        var main = start()
        assertEquals(null, main.tab(MainTabType.CALLS))
        main.presentFragment(MainTabsButtonsSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText(MainTabType.CALLS.title)
        back()
        main.tab(MainTabType.CALLS)!!.performClick()
        assertTrue(main.currentVisibleFragment is CallLogActivity)

        main.presentFragment(MainTabsButtonsSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText(main.parentActivity.getString(R.string.settings_main_tabs_show))
        back()
        assertEquals(View.GONE, (main.tab(MainTabType.CHATS)!!.parent as View).visibility)

        main = start(UserConfig.selectedAccount.forkController().mainTabsManager)
        assertEquals(View.GONE, (main.tab(MainTabType.CHATS)!!.parent as View).visibility)
        assertEquals(MainTabType.CALLS.title, main.tab(MainTabType.CALLS)!!.text.toString())
    }

    /** The chat list's menu button opens the side menu: DrawerManager's header and items, each opening what it names. */
    @Test
    fun sideMenuListsDrawerItems() {
        start()
        val drawer = UserConfig.selectedAccount.forkController().drawerManager
        drawer.setSettings(drawer.settings.setHeaderSubtitleType(DrawerHeaderSubtitleType.USERNAME)
            .mergeItems(mapOf(DrawerItemType.TODO to DrawerItemSettings(DrawerItemType.TODO, false))))
        val main = start(drawer)
        val menu = main.openSideMenu()
        val texts = menu.window!!.decorView.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Dana Reed", "@danareed", "Archived Chats", "Wallet")))
        assertTrue(texts.toString(), SettingsTabItemType.TODO.title !in texts)
        menu.window!!.decorView.tapText("Wallet")
        assertTrue(LaunchActivity.getLastFragment() is org.telegram.ui.Wallet.WalletActivity)
        assertTrue(!menu.isShowing)
    }

    /** The remote config switches the mini apps catalog off: from the next start the side menu has no Mini apps row. */
    @Test
    fun theRemoteConfigTakesTheMiniAppsCatalogOutOfTheSideMenu() {
        fun menuTexts(main: MainTabsActivity): List<String> {
            val menu = main.openSideMenu()
            return menu.window!!.decorView.texts().also { menu.dismiss() }
        }
        fun fetchConfig() {
            var fetched: Boolean? = null
            RemoteAppConfigManager.forceFetchConfig { fetched = it }
            waitFor("the remote config") { fetched == true }
        }
        assertTrue("Mini apps" in menuTexts(start()))
        BackendServer.publishRemoteConfig("android_miniapps_catalog_enabled", "false")
        fetchConfig()
        val main = start()
        waitFor("the side menu without Mini apps") { "Mini apps" !in menuTexts(main) }
        // the catalog's switch outlives the test: the config's own value is taken back
        BackendServer.reset()
        fetchConfig()
        start()
    }

    /** With no page of its own, the profile shows ProfileManager's default: the ID row in the messenger's form. */
    @Test
    fun profileShowsTheIdOfItsDefaultType() {
        start().presentFragment(ProfileActivity(android.os.Bundle().apply { putLong("user_id", 100002) }))
        idle()
        assertTrue(LaunchActivity.getLastFragment().fragmentView.texts().contains("ID: 100002"))
    }

    /** The Voice to text page fills in its daily limit; the Multi panel page counts a channel's 5 buttons as 5 of 5. */
    @Test
    fun pagesFillTheirTexts() {
        val main = start()
        main.presentFragment(VoiceToTextProviderSettingsFragment())
        idle()
        val voice = LaunchActivity.getLastFragment().fragmentView.texts()
        assertTrue(voice.toString(), voice.none { "%1" in it } && voice.any { "minutes a day" in it })
        back()
        main.presentFragment(MultiPanelSettingsFragment())
        idle()
        val panel = LaunchActivity.getLastFragment().fragmentView.texts()
        assertTrue(panel.toString(), panel.any { it.startsWith("5/5") } && panel.none { it.startsWith("6/5") })
    }

    /** Swipe to next unread chat: once its page turns it on, a chat offers the next chat with unread messages. */
    @Test
    fun nextUnreadChatFollowsItsPage() {
        var main = start()
        val controller = MessagesController.getInstance(UserConfig.selectedAccount)
        waitFor("chats") { controller.allDialogs.any { it.id != 100002L && it.id > 0 } }
        // A message came in to another private chat.
        val unread = controller.allDialogs.first { it.id != 100002L && it.id > 0 }
        unread.unread_count = 1
        fun openChat(): View {
            main.presentFragment(ChatActivity(Bundle().apply { putLong("user_id", 100002) }))
            idle()
            return LaunchActivity.getLastFragment().fragmentView
        }
        assertNull(openChat().find(TextView::class.java) { it.text == "Next unread chat" })
        back()
        main.presentFragment(UnreadDialogsNavigationSettingsFragment())
        idle()
        var row: View? = LaunchActivity.getLastFragment().fragmentView.find(TextCheckCell::class.java) { true }
        while (!row!!.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        idle()
        back()
        main = start(UserConfig.selectedAccount.forkController().unreadDialogsNavigationManager)
        openChat().tapText("Next unread chat")
        assertEquals(unread.id, (LaunchActivity.getLastFragment() as ChatActivity).dialogId)
    }
}
