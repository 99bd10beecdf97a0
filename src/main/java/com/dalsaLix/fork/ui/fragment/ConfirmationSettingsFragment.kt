/*
 * Shows a settings screen of confirmation and voice/video-message switches, a round-video camera
 * picker and a premium-gated cross-platform sync switch, all backed by one OtherSettings value.
 * readSettings loads that value and records whether sync was on, fillItems builds the list cells
 * whose click handlers replace otherSettings with the toggled copy, and saveSettings persists it
 * through otherManager. readSettings must run before fillItems or saveSettings, because
 * otherSettings is lateinit and reading it earlier throws. Turning sync off also queues a clear of
 * the sync state, but only when a save turns it from on to off.
 */
package com.dalsaLix.fork.ui.fragment

import android.widget.LinearLayout
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.enums.RoundVideoCameraType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.OtherSettings
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextSettingsCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.R
import org.telegram.messenger.Utilities
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.RadioColorCell

class ConfirmationSettingsFragment : BaseAccountSettingsFragment() {

    /**
     * Baseline for detecting a sync on-to-off transition; it is set in readSettings and after each
     * save.
     */
    private var initialSyncEnabled: Boolean = true

    override fun getActionBarTitle(): String {
        return forkString(R.string.settings_interface_confirmation_header)
    }

    /**
     * Overrides the base property with a local working copy; readSettings fills it from the base
     * class getter, and every click handler writes its edits back here.
     */
    override lateinit var otherSettings: OtherSettings
    override fun readSettings() {
        otherSettings = super.otherSettings
        initialSyncEnabled = otherSettings.isSyncEnabled
    }

    override fun saveSettings() {
        otherManager.setSettings(otherSettings)
        // Compares against the baseline rather than the stored value, so clearing happens once per
        // transition: loaded true, user switches off, save posts the clear; a second save with
        // sync still off finds the baseline false and does nothing.
        if (initialSyncEnabled && !otherSettings.isSyncEnabled) {
            // The clear is posted to Utilities.stageQueue instead of running inline on the calling
            // thread.
            Utilities.stageQueue.postRunnable {
                forkController.clearSyncState()
            }
        }

        // Moving the baseline forward stops a later save from clearing again; switching on and
        // saving sets it back to true.
        initialSyncEnabled = otherSettings.isSyncEnabled
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items.addAll(
            listOf(
                TextCheckCellItem(
                    text = forkString(R.string.settings_interface_calls_confirmation),
                    isChecked = otherSettings.isCallsConfirmationEnabled,
                    onClickAction = Callback1 {
                        // Each toggle stores the returned settings object; nothing is persisted
                        // until saveSettings runs.
                        otherSettings = otherSettings.toggleCallsConfirmationEnabled()
                    }
                ),
                TextCheckCellItem(
                    text = forkString(R.string.settings_interface_delete_cloud_confirmation),
                    isChecked = otherSettings.isDeleteCloudConfirmationEnabled,
                    onClickAction = Callback1 {
                        otherSettings = otherSettings.toggleDeleteCloudConfirmationEnabled()
                    }
                ),
                TextCheckCellItem(
                    text = forkString(R.string.settings_interface_sending_gif_confirmation),
                    isChecked = otherSettings.isSendingGifConfirmationEnabled,
                    onClickAction = Callback1 {
                        otherSettings = otherSettings.toggleSendingGifConfirmationEnabled()
                    }
                ),
                TextCheckCellItem(
                    text = forkString(R.string.settings_interface_sending_sticker_confirmation),
                    isChecked = otherSettings.isSendingStickerConfirmationEnabled,
                    onClickAction = Callback1 {
                        otherSettings = otherSettings.toggleSendingStickerConfirmationEnabled()
                    }
                ),
                TextCheckCellItem(
                    text = forkString(R.string.settings_interface_speak_without_hold),
                    isChecked = otherSettings.isSpeakWithoutHoldEnabled,
                    onClickAction = Callback1 {
                        otherSettings = otherSettings.toggleSpeakWithoutHoldEnabled()
                    }
                ),
                TextCheckCellItem(
                    text = forkString(R.string.settings_interface_video_speak_without_hold),
                    isChecked = otherSettings.isVideoSpeakWithoutHoldEnabled,
                    onClickAction = Callback1 {
                        otherSettings = otherSettings.toggleVideoSpeakWithoutHoldEnabled()
                    }
                ),
                TextSettingsCellItem(
                    text = forkString(R.string.settings_interface_video_voice_camera),
                    valueText = otherSettings.roundVideoCameraType.title,
                    onClickAction = Callback1 {
                        // Single-choice dialog with one radio cell per camera type
                        val selectedType = otherSettings.roundVideoCameraType
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle(forkString(R.string.settings_interface_video_voice_camera))
                        builder.setSubtitle(null)
                        builder.setNegativeButton(forkString(R.string.common_cancel), null)
                        val layout = LinearLayout(context)
                        layout.orientation = LinearLayout.VERTICAL
                        // One radio cell per camera type, in enum declaration order.
                        for (type in RoundVideoCameraType.values()) {
                            val cell = RadioColorCell(context)
                            cell.setHorizontalPadding(4)
                            cell.setCheckColor(
                                Theme.getColor(Theme.key_radioBackground, null as Theme.ResourcesProvider?),
                                Theme.getColor(Theme.key_dialogRadioBackgroundChecked, null as Theme.ResourcesProvider?)
                            )
                            // The check mark follows the type that was current when the dialog
                            // opened, not any later change.
                            cell.setTextAndValue(type.title, type == selectedType)
                            cell.setOnClickListener {
                                // Tapping the already selected type does nothing and leaves the
                                // dialog open.
                                if (type == selectedType) {
                                    return@setOnClickListener
                                }
                                otherSettings = otherSettings.setRoundVideoCameraType(type)
                                // Rebuilds the list so the row's value text shows the new type's
                                // title.
                                listView.updateItems()
                                // The dialog closes only after a different type has been stored.
                                builder.dismissRunnable.run()
                            }
                            layout.addView(cell)
                        }
                        showDialog(builder.setView(layout).create())
                    }
                ),
                TextCheckCellItem(
                    text = forkString(R.string.fork_premium_cross_platform_sync_title),
                    isChecked = otherSettings.isSyncEnabled,
                    onClickAction = Callback1 {
                        // Without premium the switch does not change; the premium dialog for
                        // cross-platform sync opens instead.
                        if (ForkPremiumHelper.isPremium()) {
                            otherSettings = otherSettings.toggleSyncEnabled()
                            // The list is refreshed so the check cell reflects the new
                            // isSyncEnabled value.
                            listView.updateItems()
                        } else {
                            ForkPremiumHelper.showPremiumRequiredDialog(
                                fragment = this,
                                feature = ForkPremiumFeatureData.CROSS_PLATFORM_SYNC
                            )
                        }
                    },
                ),
            )
        )
    }
}
