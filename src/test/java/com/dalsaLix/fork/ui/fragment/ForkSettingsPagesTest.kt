package com.dalsaLix.fork.ui.fragment

import android.content.DialogInterface
import android.os.Looper
import com.dalsaLix.fork.ui.dialog.AppShareSheet
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Switch
import android.app.Dialog
import com.dalsaLix.ui.bookmarks.BookmarksIntroBottomSheet
import com.dalsaLix.ui.daily_checkin.DailyCheckInBottomSheet
import com.dalsaLix.utils.helper.AiChatHelper
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserObject
import org.telegram.ui.CallLogActivity
import org.telegram.ui.Cells.TextCheckCell
import org.telegram.ui.ContactsActivity
import org.telegram.ui.MusicActivity
import org.telegram.ui.ProfileActivity
import org.telegram.ui.Wallet.WalletActivity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.extensions.forkController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.java.KoinJavaComponent
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import server.BackendServer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.dalsaLix.fork.enums.SettingsTabItemType
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Cells.DialogCell
import org.telegram.ui.ChatActivity
import org.telegram.ui.DialogsActivity
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity

/** The settings tab opens the app's settings pages, and the pages change what their managers keep. */
@RunWith(RobolectricTestRunner::class)
class ForkSettingsPagesTest {

    /** Each fork settings page with the rows that lead to it from the settings tab (a row is titled as the page it opens). */
    private val pages: List<Pair<List<() -> BaseAccountSettingsFragment>, Class<*>>> by lazy {
        val top = listOf<() -> BaseAccountSettingsFragment>(
            { ForkPremiumSettingsFragment() }, { ChatsSettingsFragment() }, { MessagesSendingSettingsFragment() },
            { FormattingPanelSettingsFragment() }, { ContextMenuSettingsFragment() }, { ConfirmationSettingsFragment() },
            { ChannelPostsSettingsFragment() }, { ReactionsSettingsFragment() }, { RecentDialogsSettingsFragment() },
            { AllDialogsTabSettingsFragment() }, { MainTabsButtonsSettingsFragment() }, { MainToolbarSettingsFragment() },
            { TelegramPremiumSettingsFragment() },
        )
        val under = mapOf<() -> BaseAccountSettingsFragment, List<() -> BaseAccountSettingsFragment>>(
            top[1] to listOf(
                { MultiPanelSettingsFragment() }, { UnreadDialogsNavigationSettingsFragment() }, { ChatAttachAlertSettingsFragment() },
                { GroupMemberActionsSettingsFragment() }, { ChatEffectsSettingsFragment() }, { AiSettingsFragment() },
            ),
            top[0] to listOf({ StoriesSettingsFragment() }, { VoiceToTextProviderSettingsFragment() }, { SyncSettingsFragment() }),
            top[11] to listOf({ SettingsTabItemsSettingsFragment(false) }, { SettingsTabItemsSettingsFragment(true) }),
        )
        top.map { listOf(it) to it().javaClass } +
            under.flatMap { (parent, children) -> children.map { listOf(parent, it) to it().javaClass } }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Taps the row showing the text, scrolling the page's lists down to it as a user would. */
    private fun clickText(root: View, text: String, last: Boolean = false) {
        fun find() = views(root).filter { (it as? TextView)?.text?.toString() == text }.let { if (last) it.lastOrNull() else it.firstOrNull() }
        var found = find()
        val lists = views(root).filterIsInstance<RecyclerView>()
        while (found == null && lists.any { it.canScrollVertically(1) }) {
            lists.filter { it.canScrollVertically(1) }.forEach { it.scrollBy(0, it.height / 2) }
            idle()
            found = find()
        }
        var target: View? = found ?: throw AssertionError("no row \"$text\"")
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        target!!.performClick()
        idle()
    }

    /** Starts the backend and the app, and taps the Settings tab. */
    private fun settingsTab(): BaseFragment {
        BackendServer.start()
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val main = LaunchActivity.getLastFragment() as MainTabsActivity
        clickText(main.fragmentView, "Settings")
        return main.currentVisibleFragment
    }

    private fun back() {
        LaunchActivity.instance.onBackPressed()
        idle()
    }

    @Test
    fun settingsTabOpensEachForkSettingsPage() {
        settingsTab()
        for ((path, pageClass) in pages) {
            // A page's row comes after the tab's items, one of which may share its title.
            for (newPage in path) clickText(LaunchActivity.getLastFragment().fragmentView, newPage().getActionBarTitle()!!, last = true)
            val page = LaunchActivity.getLastFragment()
            assertSame(pageClass, page.javaClass)
            assertEquals(path.last()().getActionBarTitle(), page.actionBar.title)
            assertTrue(page.fragmentView.isShown)
            repeat(path.size) { back() }
        }
    }

    /** Idles the main looper until the condition holds (the app's network answers come on other threads), at most 15 s. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun settingsTabRowsOpenWhatTheyName() {
        settingsTab()
        // The bots that the backend's remote config names (users of the messenger's data file), stored as the app stores them:
        // the config manager, an object, keeps the first test's Koin helpers, so in a later test its values land there.
        KoinJavaComponent.get<AppConfigPreferenceHelper>(AppConfigPreferenceHelper::class.java).apply {
            aiChatBotUsername = "acme_ai_bot"
            limeGameBotUsername = "acme_game_bot"
        }
        // Every shortcut and feature switched on, on the toolbar settings' two configuration pages.
        clickText(LaunchActivity.getLastFragment().fragmentView, MainToolbarSettingsFragment().getActionBarTitle())
        for (features in listOf(false, true)) {
            clickText(LaunchActivity.getLastFragment().fragmentView, SettingsTabItemsSettingsFragment(features).getActionBarTitle())
            val tabSettings = UserConfig.selectedAccount.forkController().settingsTabManager.settings
            for (type in SettingsTabItemType.getItems(features)) {
                if (!tabSettings.isItemEnabled(type)) clickText(LaunchActivity.getLastFragment().fragmentView, type.title)
            }
            back()
        }
        back()
        val main = LaunchActivity.getLastFragment()
        val account = UserConfig.selectedAccount
        val self = UserConfig.getInstance(account).clientUserId
        for (type in SettingsTabItemType.entries) {
            val dialogBefore = ShadowDialog.getLatestDialog()
            clickText(main.fragmentView, type.title)
            fun opened(): Any? = LaunchActivity.getLastFragment().takeIf { it !== main }
                ?: ShadowDialog.getLatestDialog()?.takeIf { it !== dialogBefore && it.isShowing }
            waitFor { opened() != null }
            val screen = opened()
            val args = (screen as? BaseFragment)?.arguments
            val texts = (screen as? Dialog)?.let { views(it.window!!.decorView).mapNotNull { v -> (v as? TextView)?.text?.toString() } }.orEmpty()
            when (type) {
                SettingsTabItemType.SAVED_MESSAGES -> assertEquals(self, (screen as ChatActivity).arguments.getLong("user_id"))
                SettingsTabItemType.MY_PROFILE -> assertEquals(self, (screen as ProfileActivity).arguments.getLong("user_id"))
                SettingsTabItemType.ARCHIVE -> assertEquals(1, (screen as DialogsActivity).arguments.getInt("folderId"))
                SettingsTabItemType.CONTACTS -> assertTrue(screen is ContactsActivity)
                SettingsTabItemType.CALLS -> assertTrue(screen is CallLogActivity)
                // No bookmarks chat yet: its creation sheet.
                SettingsTabItemType.BOOKMARKS -> assertTrue(screen is BookmarksIntroBottomSheet)
                SettingsTabItemType.AI_CHAT -> assertEquals(
                    "acme_ai_bot",
                    UserObject.getPublicUsername(MessagesController.getInstance(account).getUser(args!!.getLong("user_id"))),
                )
                // The mini apps' bots (the data file's) ask before their app opens.
                SettingsTabItemType.ADS_PLATFORM -> assertTrue(texts.toString(), "Open Pay Helper?" in texts)
                SettingsTabItemType.LIME_GAME -> assertTrue(texts.toString(), "Open Game?" in texts)
                SettingsTabItemType.WALLET -> assertTrue(screen is WalletActivity)
                SettingsTabItemType.DAILY_CHECK_IN -> assertTrue(screen is DailyCheckInBottomSheet)
                SettingsTabItemType.MUSIC -> assertTrue(screen is MusicActivity)
                SettingsTabItemType.TODO -> assertTrue(screen is com.dalsaLix.ui.todo.root.ToDoRootFragment)
                SettingsTabItemType.ALBUMS -> assertTrue(screen is com.dalsaLix.fork.integrator.DialogsActivityIntegrator)
            }
            ShadowDialog.getLatestDialog()?.dismiss()
            idle()
            repeat(3) { if (LaunchActivity.getLastFragment() !== main) back() }
        }
    }

    /** A finger's tap on the row's switch (a tap on the rest of some rows explains the setting instead). */
    private fun tapSwitch(cell: TextCheckCell) {
        val switch = views(cell).first { it is Switch }
        var list = cell.parent as? View
        while (list != null && list !is RecyclerView) list = list.parent as? View
        if (list == null) {
            // A switch row of the page's own layout, outside its list.
            cell.performClick()
            idle()
            return
        }
        val at = IntArray(2).also { switch.getLocationInWindow(it) }
        val listAt = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] - listAt[0] + switch.width / 2f
        val y = at[1] - listAt[1] + switch.height / 2f
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    @Test
    fun eachPageKeepsItsFirstSwitchThroughItsManager() {
        settingsTab()
        for ((path, pageClass) in pages) {
            fun open() = path.forEach { clickText(LaunchActivity.getLastFragment().fragmentView, it().getActionBarTitle()!!, last = true) }
            fun switch(text: String?) = views(LaunchActivity.getLastFragment().fragmentView)
                .firstOrNull { it is TextCheckCell && (text == null || it.textView.text.toString() == text) } as TextCheckCell?
            open()
            val cell = switch(null)
            if (cell != null) {
                val text = cell.textView.text.toString()
                val before = cell.isChecked
                tapSwitch(cell)
                // A switch that warns first (chat effects' performance) goes on once the warning is confirmed.
                (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                idle()
                repeat(path.size) { back() }
                // A new page reads the setting back from its manager.
                open()
                // Sync is a premium feature: for an account that hasn't paid, its switch stays locked.
                val expected = if (pageClass == SyncSettingsFragment::class.java) before else !before
                assertEquals("${pageClass.simpleName}: $text", expected, switch(text)!!.isChecked)
            }
            repeat(path.size) { back() }
        }
    }

    @Test
    fun inviteRowSharesTheInviteLink() {
        val settings = settingsTab()
        clickText(settings.fragmentView, "Invite Friends")
        fun sheet() = ShadowDialog.getShownDialogs().firstOrNull { it is AppShareSheet && it.isShowing }
        waitFor { sheet() != null }
        // The backend answered with the account's link (the presenter's request), and the app's share sheet is up.
        assertTrue(sheet()!!.isShowing)
    }

    @Test
    fun confirmationSwitchIsKeptByTheOtherManager() {
        val settings = settingsTab()
        val otherManager = UserConfig.selectedAccount.forkController().otherManager
        val before = otherManager.settings.isCallsConfirmationEnabled
        clickText(settings.fragmentView, ConfirmationSettingsFragment().getActionBarTitle())
        val page = LaunchActivity.getLastFragment()
        clickText(page.fragmentView, page.parentActivity.getString(R.string.settings_interface_calls_confirmation))
        back()
        otherManager.reload()
        assertEquals(!before, otherManager.settings.isCallsConfirmationEnabled)
    }

    private fun enterCode(code: String) {
        val field = views(LaunchActivity.getLastFragment().fragmentView).first { it is EditText } as EditText
        field.setText(code)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    @Test
    fun chatPasscodeIsSetThenChecked() {
        val settings = settingsTab()
        clickText(settings.fragmentView, ForkPremiumSettingsFragment().getActionBarTitle())
        val hub = LaunchActivity.getLastFragment()
        clickText(hub.fragmentView, hub.parentActivity.getString(R.string.fork_premium_chat_passcode_title))
        val chats = LaunchActivity.getLastFragment() as DialogsActivity
        // The first chat of the list gets a passcode: entered, then repeated.
        val chat = views(chats.fragmentView).first { it is DialogCell } as DialogCell
        chat.performClick()
        idle()
        assertTrue(LaunchActivity.getLastFragment() is ForkPasscodeFragment)
        enterCode("1234")
        enterCode("1234")
        assertSame(chats, LaunchActivity.getLastFragment())
        val passcodesManager = UserConfig.selectedAccount.forkController().passcodesManager
        val stored = passcodesManager.settings.getDialogPasscode(chat.dialogId)!!
        assertNotEquals("1234", stored.hash)

        // From the chat list, the chat opens only behind its lock, which takes only that code and counts a wrong one.
        back()
        back()
        val main = LaunchActivity.getLastFragment() as MainTabsActivity
        main.selectTab(0)
        idle()
        val list = main.currentVisibleFragment as DialogsActivity
        views(list.fragmentView).first { (it as? DialogCell)?.dialogId == chat.dialogId }.performClick()
        idle()
        val lock = LaunchActivity.getLastFragment()
        assertTrue(lock is ForkPasscodeFragment)
        enterCode("4321")
        assertSame(lock, LaunchActivity.getLastFragment())
        assertEquals(1, passcodesManager.settings.getDialogPasscode(chat.dialogId)!!.wrongTries)
        enterCode("1234")
        assertEquals(chat.dialogId, (LaunchActivity.getLastFragment() as ChatActivity).dialogId)
        assertEquals(0, passcodesManager.settings.getDialogPasscode(chat.dialogId)!!.wrongTries)
    }
}
