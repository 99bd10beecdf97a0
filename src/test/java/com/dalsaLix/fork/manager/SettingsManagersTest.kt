/*
 * Tests the per-account settings managers through each account's ForkController, running posted
 * work on the Robolectric main looper. A stories change must post storiesUpdated for that account
 * only and stay stored for it alone. Stored attach-menu button sets are migrated once, only for
 * dialog types that offer the added buttons. A synced change to one floating button keeps the
 * other enabled buttons. Fresh manager instances are built to read back what was stored, not what
 * is held in memory.
 */
package com.dalsaLix.fork.manager

import android.os.Looper
import com.dalsaLix.fork.enums.ChatAttachAlertButtonType
import com.dalsaLix.fork.enums.ChatAttachAlertDialogType
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.all_dialogs_tab.AllDialogsTabState
import com.dalsaLix.storage.domain.model.sync.common.FloatingActionButtonState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig

/** The per-account settings managers as the app reaches them, through the account's ForkController. */
@RunWith(RobolectricTestRunner::class)
class SettingsManagersTest {

    private val account = UserConfig.selectedAccount
    /**
     * The modulo wraps the last account index to 0, so this is always a different account within
     * the valid range.
     */
    private val otherAccount = (account + 1) % UserConfig.MAX_ACCOUNT_COUNT

    /**
     * Runs the tasks that the managers post to the main looper, such as the notification posts,
     * before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aChangedSettingIsKeptForItsAccountAndPostsTheUiEvent() {
        val posted = mutableListOf<Int>()
        // Records the account number of each storiesUpdated notification that reaches the
        // observer.
        val observer = NotificationCenter.NotificationCenterDelegate { _, postedAccount, _ -> posted += postedAccount }
        NotificationCenter.getInstance(account).addObserver(observer, NotificationCenter.storiesUpdated)

        forkController(account).storiesManager.editSettings { setPanelEnabled(false) }
        idle()

        // Exactly one notification is expected, and it is for the changed account.
        assertEquals(listOf(account), posted)
        // A new manager reads from storage, so this checks the stored value rather than the
        // controller's in-memory settings.
        assertFalse(StoriesManager(account).settings.isPanelEnabled)
        // The other account still has the panel on, so the change is kept per account.
        assertTrue(StoriesManager(otherAccount).settings.isPanelEnabled)
    }

    @Test
    fun storedAttachButtonsGetEachMigrationOnceAndOnlyWhereTheDialogTypeOffersTheButton() {
        val preferences = UserConfig.getInstance(account).preferences
        // commit writes synchronously, so the sets are stored before the manager reloads them.
        preferences.edit()
            .putStringSet(ChatAttachAlertManager.PreferenceKeys.enabledButtons(ChatAttachAlertDialogType.CHAT), setOf("DOCUMENTS"))
            .putStringSet(ChatAttachAlertManager.PreferenceKeys.enabledButtons(ChatAttachAlertDialogType.CHANNEL), setOf("GEO"))
            .commit()

        // Read again from what is stored (an earlier test may have had the account's manager read it).
        val migrated = forkController(account).chatAttachAlertManager.apply { reload() }.settings
        idle()

        // CHAT had DOCUMENTS only and gains MONEY, CHECKLIST and ARTICLE from the migrations.
        assertEquals(
            setOf(ChatAttachAlertButtonType.DOCUMENTS, ChatAttachAlertButtonType.MONEY, ChatAttachAlertButtonType.CHECKLIST, ChatAttachAlertButtonType.ARTICLE),
            migrated.getEnabledButtons(ChatAttachAlertDialogType.CHAT).toSet(),
        )
        // CHANNEL gains only ARTICLE, so the other migrated buttons are added only where that
        // dialog type offers them.
        assertEquals(
            setOf(ChatAttachAlertButtonType.GEO, ChatAttachAlertButtonType.ARTICLE),
            migrated.getEnabledButtons(ChatAttachAlertDialogType.CHANNEL).toSet(),
        )

        // Turned off after the migration, it stays off: the migrations don't run again.
        forkController(account).chatAttachAlertManager.editSettings {
            setButtonEnabled(ChatAttachAlertDialogType.CHAT, ChatAttachAlertButtonType.MONEY, false)
        }
        idle()
        // If the migrations ran again on reading, MONEY would come back on for CHAT.
        assertFalse(ChatAttachAlertManager(account).settings.isButtonEnabled(ChatAttachAlertDialogType.CHAT, ChatAttachAlertButtonType.MONEY))
    }

    @Test
    fun aSyncedChangeOfOneFloatingButtonKeepsTheOtherEnabledButtons() {
        val manager = forkController(account).allDialogsTabManager
        manager.editSettings {
            setEnabledButtons(setOf(FloatingActionButtonType.CREATE_CHAT, FloatingActionButtonType.ARCHIVE, FloatingActionButtonType.BOOKMARKS))
        }
        idle()

        // Another device turned only the bookmarks button off.
        val bookmarks = FloatingActionButtonType.BOOKMARKS.name
        // The synced map names only BOOKMARKS, so CREATE_CHAT and ARCHIVE are absent from it and
        // must keep their local state.
        manager.setFeatureSyncState(
            AllDialogsTabState(true, true, mapOf(bookmarks to FloatingActionButtonState(bookmarks, false))),
            SyncState(),
        )
        idle()

        // Only BOOKMARKS is removed from the three buttons set above.
        assertEquals(setOf(FloatingActionButtonType.CREATE_CHAT, FloatingActionButtonType.ARCHIVE), manager.settings.enabledButtons)
    }
}
