package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.settingsTabManager
import com.dalsaLix.fork.extensions.settingsTabSettings
import com.dalsaLix.fork.model.settings.settings_tab.SettingsTabSettings
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import org.telegram.messenger.R

/**
 * The settings tab's shortcuts, or its features ([isFeatures]): one switch per item, in the
 * order the tab shows them.
 */
class SettingsTabItemsSettingsFragment(private val isFeatures: Boolean) : BaseAccountSettingsFragment() {

    private lateinit var settings: SettingsTabSettings

    override fun getActionBarTitle(): String = forkString(
        if (isFeatures) R.string.settings_features_configuration else R.string.settings_shortcuts_configuration
    )

    override fun readSettings() {
        settings = currentAccount.settingsTabSettings()
    }

    override fun saveSettings() {
        currentAccount.settingsTabManager().setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        settings.getSortedItems(isFeatures).forEach { itemType ->
            items += TextCheckCellItem(
                text = itemType.title,
                isChecked = settings.isItemEnabled(itemType),
                onClickAction = Callback1 { settings = settings.toggleItemEnabled(itemType) },
            )
        }
    }
}
