/*
 * Builds an account's chat settings screen as a list of cells backed by local copies of four
 * settings objects. readSettings seeds the copies from the base class, and cell actions replace a
 * copy with the object returned by its toggle or set method. saveSettings then hands each copy to
 * its manager. Several cells open sub-screens or dialogs instead of editing a value. The code
 * needs readSettings to run before fillItems or saveSettings, because both read the lateinit
 * fields.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.OtherSettings
import com.dalsaLix.fork.model.settings.multi_panel.MultiPanelSettings
import com.dalsaLix.fork.model.settings.templates.TemplatesSettings
import com.dalsaLix.fork.model.settings.unread_dialogs_navigation.UnreadDialogsNavigationSettings
import com.dalsaLix.fork.recycler.item.base.NotificationsCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextSettingsCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.storage.data.utils.extentions.addAll
import com.dalsaLix.storage.data.utils.extentions.joinBySpacedComma
import com.dalsaLix.ui.messages_filter.MessagesFiltersFragment
import com.dalsaLix.utils.dialogs.createTemplatesPanelTypeChooserDialog
import com.dalsaLix.utils.dialogs.showInfoDialog

import org.telegram.messenger.R

class ChatsSettingsFragment : BaseAccountSettingsFragment() {

    /**
     * These four lateinit fields override base-class properties. Reading any of them before
     * readSettings assigns it throws UninitializedPropertyAccessException.
     */
    override lateinit var multiPanelSettings: MultiPanelSettings
    override lateinit var templatesSettings: TemplatesSettings
    override lateinit var unreadDialogsNavigationSettings: UnreadDialogsNavigationSettings
    override lateinit var otherSettings: OtherSettings

    /**
     * This must run before fillItems and saveSettings, since both read all four fields.
     */
    override fun readSettings() {
        // super reads the base class's property rather than this override. Reading the override
        // here would hit the still-uninitialized lateinit field.
        multiPanelSettings = super.multiPanelSettings
        templatesSettings = super.templatesSettings
        unreadDialogsNavigationSettings = super.unreadDialogsNavigationSettings
        otherSettings = super.otherSettings
    }

    /**
     * All four copies are written back on every save, whether or not a cell changed them. Any
     * edits made only in the sub-screens opened below are not part of these copies.
     */
    override fun saveSettings() {
        // The copy passed here may have been replaced several times by toggle callbacks since
        // readSettings.
        multiPanelManager.setSettings(multiPanelSettings)
        templatesManager.setSettings(templatesSettings)
        unreadDialogsNavigationManager.setSettings(unreadDialogsNavigationSettings)
        otherManager.setSettings(otherSettings)
    }

    override fun getActionBarTitle() = forkString(R.string.settings_interface_chat_header)

    /**
     * Cells are added in display order.
     */
    override fun fillItems(items: MutableList<SimpleItem>) {
        // The two notification-style cells call listView.updateItems after a toggle so their value
        // summary is rebuilt. The multi-reply, chat themes, remember-chat and hide-keyboard cells
        // only reassign otherSettings, and the last three toggle on a plain click. The multi-reply
        // click shows a hint dialog instead. The templates cell opens a chooser with the current
        // panel type preselected, stores the picked type and refreshes the list. The remaining
        // cells just present other fragments.
        items.addAll(
            NotificationsCheckCellItem(
                text = forkString(R.string.settings_multi_panel_item_title),
                value = if (multiPanelSettings.isSettingsEnabled) {
                    // Maps each enabled type to its title and joins the titles with
                    // joinBySpacedComma. With no enabled types, takeIf(List::isNotEmpty) returns
                    // null and the elvis branch shows the no-buttons text. For example, an empty
                    // list becomes null and then settings_interface_multi_panel_no_buttons.
                    multiPanelSettings.getEnabledDialogTypes().map { type -> type.title }
                        .takeIf(List<String>::isNotEmpty)
                        ?.joinBySpacedComma() ?: forkString(R.string.settings_interface_multi_panel_no_buttons)
                } else {
                    // While the feature is disabled, the summary is the "off" value from the
                    // folder tabs sorting resource, regardless of which types are enabled.
                    forkString(R.string.folder_tabs_sorting_settings_item_value_off)
                },
                isChecked = multiPanelSettings.isSettingsEnabled,
                onCheckBoxToggleAction = {
                    multiPanelSettings = multiPanelSettings.toggleEnabled()
                    listView.updateItems()
                },
                onClickAction = {
                    presentFragment(MultiPanelSettingsFragment())
                }
            ),
            NotificationsCheckCellItem(
                text = forkString(R.string.settings_interface_swipe_to_next_unread_dialog),
                value = if (unreadDialogsNavigationSettings.isSettingsEnabled) {
                    // This follows the same rule as the multi-panel summary, reading the
                    // enabledDialogTypes property instead of calling a method. An empty list falls
                    // back to the multi-panel no-buttons string.
                    unreadDialogsNavigationSettings.enabledDialogTypes.map { type -> type.title }
                        .takeIf(List<String>::isNotEmpty)
                        ?.joinBySpacedComma() ?: forkString(R.string.settings_interface_multi_panel_no_buttons)
                } else {
                    // When unread-dialog navigation is switched off, the summary is the same off
                    // string that the multi-panel cell uses.
                    forkString(R.string.folder_tabs_sorting_settings_item_value_off)
                },
                isChecked = unreadDialogsNavigationSettings.isSettingsEnabled,
                onCheckBoxToggleAction = {
                    unreadDialogsNavigationSettings = unreadDialogsNavigationSettings.toggleSettingsEnabled()
                    listView.updateItems()
                },
                onClickAction = {
                    presentFragment(UnreadDialogsNavigationSettingsFragment())
                }
            ),
            TextCheckCellItem(
                text = forkString(R.string.settings_tools_multi_reply),
                isChecked = otherSettings.isMultiReplyEnabled,
                onCheckBoxToggleAction = {
                    otherSettings = otherSettings.toggleMultiReplyEnabled()
                },
                onClickAction = {
                    showInfoDialog(forkString(R.string.settings_tools_multi_reply_hint))
                }
            ),
            TextCheckCellItem(
                text = forkString(R.string.settings_interface_chat_themes),
                isChecked = otherSettings.isDialogThemesEnabled,
                onClickAction = {
                    otherSettings = otherSettings.toggleDialogThemesEnabled()
                }
            ),
            TextCheckCellItem(
                text = forkString(R.string.settings_tools_remember_chat),
                isChecked = otherSettings.isRememberLastDialogEnabled,
                onClickAction = {
                    otherSettings = otherSettings.toggleRememberLastDialogEnabled()
                }
            ),
            TextCheckCellItem(
                text = forkString(R.string.settings_interface_chat_hide_keyboard_on_scroll),
                isChecked = otherSettings.isHideKeyboardOnScrollInDialogEnabled,
                onClickAction = {
                    otherSettings = otherSettings.toggleHideKeyboardOnScrollInDialogEnabled()
                }
            ),
            TextSettingsCellItem(
                text = forkString(R.string.chat_templates),
                valueText = templatesSettings.panelType.title,
                onClickAction = {
                    showDialog(
                        context.createTemplatesPanelTypeChooserDialog(
                            selectedType = templatesSettings.panelType,
                            onTypeClick = { panelType ->
                                templatesSettings = templatesSettings.setPanelType(panelType)
                                listView.updateItems()
                            }
                        )
                    )
                }
            ),
            TextCellItem(
                text = forkString(R.string.settings_interface_chat_attach_alert_buttons),
                onClickAction = {
                    presentFragment(ChatAttachAlertSettingsFragment())
                },
            ),
            TextCellItem(
                text = forkString(R.string.settings_interface_chat_user_options_by_avatar_click_subtitle),
                onClickAction = {
                    presentFragment(GroupMemberActionsSettingsFragment())
                }
            ),
            TextCellItem(
                text = forkString(R.string.settings_chat_effects_title),
                onClickAction = {
                    presentFragment(ChatEffectsSettingsFragment())
                },
            ),
            TextCellItem(
                text = forkString(R.string.fork_premium_hiding_messages_by_filters_title),
                iconResId = R.drawable.fork_ic_premium_feature,
                onClickAction = {
                    presentFragment(MessagesFiltersFragment.newInstance())
                },
            ),
            TextCellItem(
                text = forkString(R.string.common_ime_ai),
                iconResId = R.drawable.fork_ic_premium_feature,
                onClickAction = {
                    presentFragment(AiSettingsFragment())
                },
            ),
        )
    }
}
