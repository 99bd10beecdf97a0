/*
 * Edits the context-menu settings, a message-popup aggregator switch plus one switch per menu
 * item, for either message popups or the photo viewer, chosen by a tab. fillItems builds the
 * aggregator cell, the tab chooser and the item switches for the current tab, and every click
 * stores the toggled settings copy in the settings field. saveSettings sends an analytics event
 * for each changed message-popup item, then persists the whole settings object.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.MessagePopupItemType
import com.dalsaLix.fork.enums.PhotoViewerMenuItemType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.context_menu.ContextMenuSettings
import com.dalsaLix.fork.recycler.item.ContextMenusChooserItem
import com.dalsaLix.fork.recycler.item.base.TextCheckBoxCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import org.telegram.messenger.R

/**
 * Selects which tab fillItems lists; it defaults to message popups and is changed by the chooser.
 */
class ContextMenuSettingsFragment(private var isMessagesSelected: Boolean = true) : BaseAccountSettingsFragment() {

    override fun getActionBarTitle(): String {
        return forkString(R.string.settings_interface_message_context_menu)
    }

    /**
     * Working copy, set in readSettings; fillItems and saveSettings throw if they read it before
     * that.
     */
    private lateinit var settings: ContextMenuSettings

    override fun readSettings() {
        settings = contextMenuSettings
    }

    override fun saveSettings() {
        // The stored settings are the baseline that the edited copy is compared with; the cast
        // throws if the manager holds another type.
        val prevSettings = contextMenuManager.settings as ContextMenuSettings
        val prevItems = prevSettings.messagePopupItems
        // The lambda's settings parameter shadows the field and is one entry's value. Only
        // message-popup keys present in both maps with a changed enabled flag are tracked, so
        // photo-viewer changes and new keys send no event.
        settings.messagePopupItems.forEach { (key, settings) ->
            val prevSetting = prevItems[key]
            if (prevSetting != null && prevSetting.isEnabled != settings.isEnabled) {
                AnalyticsManager.trackEvent(AnalyticsEvent.ContextMenuOptionModified(key.name, settings.isEnabled))
            }
        }

        // Persisted after the comparison, because the comparison reads the previously stored
        // settings.
        contextMenuManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items += TextCheckBoxCellItem(
            text = forkString(R.string.settings_interface_message_popup_aggregator),
            isChecked = settings.isMessagePopupAggregatorEnabled,
            onClickAction = Callback1 {
                settings = settings.toggleMessagePopupAggregatorEnabled()
            }
        )
        items += ContextMenusChooserItem(
            isMessagesSelected,
        ) {
            // Changing tabs rebuilds the list with a transition, so the other enum's switches
            // replace the current ones.
            isMessagesSelected = it
            listView.updateItemsWithTabTransition()
        }
        if (isMessagesSelected) {
            // Message-popup types with isAvailable false get no switch.
            items += MessagePopupItemType.entries.filter { it.isAvailable }.map { type ->
                TextCheckCellItem(
                    text = type.title,
                    isChecked = settings.isMessagePopupItemEnabled(type),
                    onClickAction = Callback1 {
                        settings = settings.toggleMessagePopupItemEnabled(type)
                    }
                )
            }
        } else {
            items += PhotoViewerMenuItemType.entries.map { type ->
                TextCheckCellItem(
                    text = type.title,
                    isChecked = settings.isPhotoViewerMenuItemEnabled(type),
                    onClickAction = Callback1 {
                        settings = settings.togglePhotoViewerMenuItemEnabled(type)
                    }
                )
            }
        }
    }
}
