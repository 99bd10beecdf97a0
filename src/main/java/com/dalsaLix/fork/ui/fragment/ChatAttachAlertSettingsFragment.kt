/*
 * Builds a settings screen where the user picks which attach-menu buttons each dialog type shows,
 * turns contact suggestions on or off, and shows or hides the gallery camera tile. readSettings
 * loads the stored attach-alert settings into a local field. Item callbacks replace that field
 * with toggled copies and change a pending suggestions flag. saveSettings then hands the field to
 * the manager and pushes the flag only if it changed. fillItems builds the list from the current
 * dialog type, so switching tabs redraws the buttons for that type.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.ChatAttachAlertButtonType
import com.dalsaLix.fork.enums.ChatAttachAlertDialogType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.mapper.mapToBase
import com.dalsaLix.fork.mapper.mapToChatAttachAlert
import com.dalsaLix.fork.model.settings.chat_attach_alert.ChatAttachAlertSettings
import com.dalsaLix.fork.recycler.item.ChatAttachAlertButtonItem
import com.dalsaLix.fork.recycler.item.DialogTypesChooserItem
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.storage.data.utils.extentions.addAll

import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.tgnet.TLRPC
import org.telegram.ui.Components.AlertsCreator

/**
 * The constructor argument picks the first tab shown, CHAT by default, and later changes through
 * the tab chooser.
 */
class ChatAttachAlertSettingsFragment(
    private var selectedDialogType: ChatAttachAlertDialogType = ChatAttachAlertDialogType.CHAT,
) : BaseAccountSettingsFragment() {
    /**
     * Set only by readSettings, which must run before fillItems or saveSettings touch it.
     */
    private lateinit var settings: ChatAttachAlertSettings

    /**
     * Starts as the stored value and is changed only by the check cell below, so nothing reaches
     * the config until saving.
     */
    private var isSuggestionsEnabled = userConfig.suggestContacts
    /**
     * Turning suggestions off first clears cached top peers, then writes the flag to the user
     * config and sends the same flag to the server with an empty callback, so any reply or error
     * is ignored.
     */
    fun saveSuggestContacts() {
        if (!isSuggestionsEnabled)
            mediaDataController.clearTopPeers()

        userConfig.suggestContacts = isSuggestionsEnabled
        userConfig.saveConfig(false)

        connectionsManager.sendRequest(
            TLRPC.TL_contacts_toggleTopPeers().apply {
                enabled = isSuggestionsEnabled
            }
        ) { _, _ -> }
    }

    override fun getActionBarTitle(): String = forkString(R.string.settings_interface_chat_attach_alert_buttons)

    override fun readSettings() {
        settings = chatAttachAlertSettings
    }

    override fun saveSettings() {
        // If the user ends where they began, for example off then back on, both the config write
        // and the network request are skipped.
        if (isSuggestionsEnabled != userConfig.suggestContacts)
            saveSuggestContacts()

        chatAttachAlertManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {

        // Every dialog type is offered as a tab, mapped to the chooser's own type.
        val allDialogs = ChatAttachAlertDialogType.entries.map(ChatAttachAlertDialogType::mapToBase)
        items.add(
            DialogTypesChooserItem(
                dialogTypes = allDialogs,
                selectedType = selectedDialogType.mapToBase(),
                onDialogTypeSelect = {
                    (it.mapToChatAttachAlert() ?: return@DialogTypesChooserItem).let {
                        // Reached only when the chosen tab maps back to an attach-alert type;
                        // otherwise the lambda returns early and the current tab stays.
                        selectedDialogType = it
                        listView.updateItemsWithTabTransition()
                    }
                },
            )
        )

        // Read once per fill, so the MONEY button is listed only when the wallet was available at
        // that moment.
        val walletAvailable = messagesController.config.walletAvailable.get()

        items.addAll(
            selectedDialogType.buttons
                .filter { it != ChatAttachAlertButtonType.MONEY || walletAvailable }
                .map { button ->
                    ChatAttachAlertButtonItem(
                        buttonType = button,
                        isSelected = settings.run { isButtonEnabled(selectedDialogType, button) },
                        onCheckChanged = {
                            settings = settings.run {
                                // Each toggle returns a new settings value that replaces the field
                                // for selectedDialogType only; it is stored later by saveSettings.
                                toggleButtonEnabled(selectedDialogType, button)
                            }
                        }
                    )
                }
        )

        // The camera tile is checked when the preview is not disabled; toggling it also posts the
        // global cameraInitied notification.
        items.addAll(
            DividerCellItem(false),
            HeaderCellItem(
                text = telegramString(R.string.FilterBots)
            ),
            TextCheckCellItem(
                text = forkString(R.string.chat_attach_alert_bot_buttons),
                isChecked = isSuggestionsEnabled,
                onClickAction = {
                    if (isSuggestionsEnabled) {
                        // Only turning suggestions off asks for confirmation; the callback stores
                        // the inverse of retry. Turning on just sets the flag.
                        AlertsCreator.showDisableSuggestionsAlert(this) { retry ->
                            isSuggestionsEnabled = retry.not()
                            // Rebuilds the items so the check cell reflects the answer from the
                            // dialog.
                            listView.updateItems()
                        }
                    } else
                        isSuggestionsEnabled = true
                }
            ),
            DividerCellItem(false),
            HeaderCellItem(
                text = telegramString(R.string.VoipCamera)
            ),
            TextCheckCellItem(
                text = forkString(R.string.settings_tools_show_camera_tile),
                isChecked = settings.isGalleryCameraPreviewDisabled.not(),
                onClickAction = {
                    settings = settings.toggleGalleryCameraPreviewDisabled()
                    NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.cameraInitied)
                }
            )
        )
    }
}
