/*
 * Routes a tapped settings-tab entry to its destination screen. Most entries build an argument
 * Bundle and push a new screen onto the given fragment's stack. The rest go through the
 * LaunchActivity singleton or a helper object. The current user's id is read once from the
 * fragment's account and used only by the saved-messages and profile entries. The daily check-in
 * entry is asynchronous: nothing opens until its status request calls back.
 */
package com.dalsaLix.fork.utils

import android.os.Bundle
import com.dalsaLix.fork.enums.SettingsTabItemType
import com.dalsaLix.fork.integrator.DialogsActivityIntegrator
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.utils.extentions.common.showForkErrorBulletin
import com.dalsaLix.utils.helper.AdsPlatformHelper
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import org.telegram.messenger.UserConfig
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.CallLogActivity
import org.telegram.ui.ChatActivity
import org.telegram.ui.ContactsActivity
import org.telegram.ui.DialogsActivity
import org.telegram.ui.LaunchActivity
import org.telegram.ui.ProfileActivity

object SettingsTabItemHelper {

    @JvmStatic
    fun open(fragment: BaseFragment, type: SettingsTabItemType) {
        // The id comes from the account the fragment belongs to, so a fragment in a secondary
        // account opens that account's own chat and profile.
        val userId = UserConfig.getInstance(fragment.currentAccount).clientUserId

        when (type) {
            SettingsTabItemType.SAVED_MESSAGES -> {
                val bundle = Bundle().apply {
                    // Saved messages is opened as an ordinary chat whose user_id is the current
                    // user's own id.
                    putLong("user_id", userId)
                }
                fragment.presentFragment(ChatActivity(bundle))
            }

            SettingsTabItemType.MY_PROFILE -> {
                val bundle = Bundle().apply {
                    putLong("user_id", userId)
                    // The my_profile flag sets this profile apart from the plain chat opened with
                    // the same user_id above.
                    putBoolean("my_profile", true)
                }
                fragment.presentFragment(ProfileActivity(bundle))
            }

            SettingsTabItemType.ARCHIVE -> {
                val bundle = Bundle().apply {
                    putInt("folderId", 1)
                }
                fragment.presentFragment(DialogsActivity(bundle))
            }

            SettingsTabItemType.CONTACTS -> {
                val bundle = Bundle().apply {
                    putBoolean("needPhonebook", true)
                }
                fragment.presentFragment(ContactsActivity(bundle))
            }

            SettingsTabItemType.CALLS -> {
                val bundle = Bundle().apply {
                    putBoolean("needFinishFragment", false)
                }

                fragment.presentFragment(CallLogActivity(bundle))
            }

            SettingsTabItemType.BOOKMARKS -> {
                // The safe call means this entry, and the other LaunchActivity entries below,
                // silently do nothing when no LaunchActivity instance exists.
                LaunchActivity.instance?.openBookmarksFragment()
            }

            SettingsTabItemType.AI_CHAT -> {
                LaunchActivity.instance?.openAiChatFromMenu()
            }

            SettingsTabItemType.ADS_PLATFORM -> {
                AdsPlatformHelper.open(fragment)
            }

            SettingsTabItemType.WALLET -> {
                // The analytics event sits inside the let, so it is tracked only when the wallet
                // screen can actually be opened.
                LaunchActivity.instance?.let {
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.OpenWalletScreen(AnalyticsEvent.OpenWalletScreen.Source.MENU)
                    )
                    it.openWalletScreen()
                }
            }
            SettingsTabItemType.TODO -> {
                LaunchActivity.instance?.openToDoScreen()
            }

            SettingsTabItemType.DAILY_CHECK_IN -> {
                // The cache is bypassed so the flow always works from a fresh status. The result
                // arrives through callbacks that keep a reference to the fragment. On failure, a
                // bulletin is shown only for a non-empty message, so an empty error passes
                // silently.
                DailyCheckInHelper.getStatus(
                    reloadIgnoringCache = true,
                    onSuccess = {
                        DailyCheckInHelper.showDailyCheckInFlow(
                            statusWithReward = it,
                            fragment = fragment,
                            fromDeepLink = false,
                            openSource = AnalyticsEvent.DailyLineAlertOpened.Source.SETTINGS
                        )
                    },
                    onError = { errorMessage ->
                        if (errorMessage.isNotEmpty())
                            fragment.showForkErrorBulletin(errorMessage)
                    }
                )
            }

            SettingsTabItemType.LIME_GAME -> {
                LaunchActivity.instance?.openLimeGameFromMenu()
            }

            SettingsTabItemType.MUSIC -> {
                LaunchActivity.instance?.openMusicScreen()
            }

            // Albums reuse a dialogs screen built by the integrator. It is tagged with the
            // settings source so analytics can tell where the screen was opened from.
            SettingsTabItemType.ALBUMS -> {
                fragment.presentFragment(
                    DialogsActivityIntegrator.newInstanceForAlbums(
                        AnalyticsEvent.CloudAlbums.SectionSource.SETTINGS
                    )
                )
            }
        }
    }

}
