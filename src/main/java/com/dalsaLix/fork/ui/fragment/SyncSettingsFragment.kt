/*
 * Shows a single premium-gated toggle for cross-platform sync between a header and a description.
 * readSettings records the flag as it was at load; saveSettings persists, and only when sync went
 * from on to off since that baseline does it clear the sync state on the stage queue. Non-premium
 * taps open a premium-required dialog instead of toggling.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.OtherSettings
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.R
import org.telegram.messenger.Utilities

class SyncSettingsFragment : BaseAccountSettingsFragment() {

    /**
     * Overrides the base property so toggles replace this field; readSettings fills it from the
     * base value.
     */
    override lateinit var otherSettings: OtherSettings
    /**
     * Baseline for detecting an on-to-off change between saves.
     */
    private         var initialSyncEnabled = true

    override fun getActionBarTitle() = forkString(R.string.fork_premium_cross_platform_sync_title)

    override fun readSettings() {
        otherSettings = super.otherSettings
        initialSyncEnabled = otherSettings.isSyncEnabled
    }

    override fun saveSettings() {
        otherManager.setSettings(otherSettings)

        // true then false triggers clearing; false then true, or no change, does not.
        if (initialSyncEnabled && otherSettings.isSyncEnabled.not()) {
            // Posted to Utilities.stageQueue, so clearing runs off the calling thread after the
            // save.
            Utilities.stageQueue.postRunnable {
                forkController.clearSyncState()
            }
        }

        // Resetting the baseline keeps a second save without changes from clearing again.
        initialSyncEnabled = otherSettings.isSyncEnabled
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items += HeaderCellItem(text = forkString(R.string.settings_sync_header))

        items += TextCheckCellItem(
            text = forkString(R.string.fork_premium_cross_platform_sync_title),
            isChecked = otherSettings.isSyncEnabled,
            isLocked = ForkPremiumHelper.isPremium().not(),
            onClickAction = callback@{
                if (ForkPremiumHelper.isPremium()) {
                    otherSettings = otherSettings.toggleSyncEnabled()
                    listView.updateItems()

                    return@callback
                }

                ForkPremiumHelper.showPremiumRequiredDialog(
                    fragment = this,
                    feature = ForkPremiumFeatureData.CROSS_PLATFORM_SYNC,
                )
            }
        )

        items += TextInfoPrivacyCellItem(
            text = forkString(R.string.fork_premium_cross_platform_sync_description),
        )
    }
}
