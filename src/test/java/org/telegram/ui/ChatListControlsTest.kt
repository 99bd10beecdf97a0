package org.telegram.ui

import android.widget.TextView
import com.dalsaLix.fork.enums.MainTabType
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.ui.view.ArchiveToggleView
import com.dalsaLix.fork.enums.DialogsFolder
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserConfig
import org.telegram.ui.Cells.DialogCell

/** The chat list's controls: the action bar's archive toggle and the sorting tabs' page. */
@RunWith(RobolectricTestRunner::class)
class ChatListControlsTest {

    private val app = AppRestarts()

    private fun MainTabsActivity.chat(name: String): TextView? =
        dialogsActivity.fragmentView.find(DialogCell::class.java) { cell -> cell.isShown && cell.find(TextView::class.java) { it.text.toString() == name } != null }
            ?.find(TextView::class.java) { it.text.toString() == name }

    /** The action bar's archive toggle shows the archive, then the main list again; the folder chooser and the toggle follow each other. */
    @Test
    fun archiveToggleSwitchesBetweenTheArchiveAndTheMainList() {
        val main = app.start()
        MessagesController.getInstance(UserConfig.selectedAccount).moveDialogToFolder(-200002L, DialogsFolder.ARCHIVE)
        waitFor("the chat to leave the main list") { main.chat("Daily News") == null && main.chat("Alice Moss") != null }
        val toggle = main.dialogsActivity.actionBar.find(ArchiveToggleView::class.java) { true }!!

        toggle.performClick()
        waitFor("the archive") { main.chat("Daily News") != null && !toggle.isAnimationRunning }
        assertNull(main.chat("Alice Moss"))

        toggle.performClick()
        waitFor("the main list") { main.chat("Alice Moss") != null && !toggle.isAnimationRunning }
        assertNull(main.chat("Daily News"))
        // the folder chooser's pick turns the toggle too
        main.dialogsActivity.fragmentView.tapText("Archive")
        waitFor("the toggle on the archive") { toggle.isArchiveSelected && !toggle.isAnimationRunning && main.chat("Daily News") != null }
        MessagesController.getInstance(UserConfig.selectedAccount).moveDialogToFolder(-200002L, DialogsFolder.MAIN)
    }

    /** The settings tab's sorting page turns the main list's sorting tabs on and one of them off. */
    @Test
    fun sortingPageSetsTheChatListsSortingTabs() {
        UserConfig.selectedAccount.forkController().dialogsSortingManager.resetSettings()
        val main = app.start()
        fun sortingTab(title: String) = main.dialogsActivity.fragmentView.find(TextView::class.java) { it.text.toString() == title && it.isShown }
        assertNull(sortingTab("Channels"))
        main.tab(MainTabType.SETTINGS)!!.performClick()
        idle()
        main.fragmentView.tapText("Sort chats")
        val page = LaunchActivity.getLastFragment().fragmentView
        page.tapText("Sorting tabs")
        page.tapText("Groups")
        back()
        main.tab(MainTabType.CHATS)!!.performClick()
        idle()
        assertNotNull(sortingTab("Channels"))
        assertNull(sortingTab("Groups"))
    }
}
