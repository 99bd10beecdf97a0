/*
 * Shows a screen with two rows that each open SettingsTabItemsSettingsFragment, with false for
 * shortcuts configuration and true for features configuration.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.recycler.item.base.TextCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.storage.data.utils.extentions.addAll
import org.telegram.messenger.R

class MainToolbarSettingsFragment : BaseAccountSettingsFragment() {

    override fun getActionBarTitle() = forkString(R.string.settings_tools_base_toolbar)

    /**
     * The screen holds no settings of its own, so reading and saving do nothing.
     */
    override fun readSettings() = Unit

    override fun saveSettings() = Unit

    override fun fillItems(items: MutableList<SimpleItem>) {
        // This is the vararg addAll extension from the storage utils, so the items are passed
        // directly.
        items.addAll(
            TextCellItem(
                text = forkString(R.string.settings_shortcuts_configuration),
                onClickAction = {
                    presentFragment(SettingsTabItemsSettingsFragment(false))
                }
            ),
            TextCellItem(
                text = forkString(R.string.settings_features_configuration),
                onClickAction = {
                    presentFragment(SettingsTabItemsSettingsFragment(true))
                }
            )
        )
    }
}
