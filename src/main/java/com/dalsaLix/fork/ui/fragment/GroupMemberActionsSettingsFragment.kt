/*
 * Builds the settings screen for actions on group members opened from an avatar click. A master
 * switch sets whether the feature is on, and its hint row has text only while the feature is off.
 * When the feature is on, an open-on-click switch, a divider, a header and one checkbox row per
 * GroupMemberActionItemType follow. Every change reassigns settings from the value the settings
 * methods return, and saveSettings passes it to groupMemberActionsManager.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.GroupMemberActionItemType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.group_member_actions.GroupMemberActionsSettings
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckBoxCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import org.telegram.messenger.R

class GroupMemberActionsSettingsFragment : BaseAccountSettingsFragment() {
	private lateinit var settings: GroupMemberActionsSettings

	override fun getActionBarTitle() =
		forkString(R.string.settings_interface_chat_user_options_by_avatar_click_subtitle)

	override fun readSettings() {
		settings = groupMemberActionsSettings
	}

	override fun saveSettings() {
		groupMemberActionsManager.setSettings(settings)
	}

	override fun fillItems(items: MutableList<SimpleItem>) {
		// The list is refreshed after the toggle because the hint and every row below depend on
		// the enabled flag.
		items += TextCheckCellItem(
			text = forkString(R.string.settings_interface_chat_user_options_by_avatar_click_subtitle),
			isChecked = settings.isSettingsEnabled,
			onClickAction = {
				settings = settings.toggleSettingsEnabled()
				listView.updateItems()
			}
		)
		// When the feature is on, the hint cell gets null text.
		items += TextInfoPrivacyCellItem(
			if (settings.isSettingsEnabled) null
			else forkString(R.string.settings_interface_chat_user_options_by_avatar_click_hint),
			false
		)

		// With the feature off, only the switch and its hint are shown.
		if (!settings.isSettingsEnabled) return

		// No refresh is needed here because no other row depends on this flag.
		items += TextCheckCellItem(
			text = forkString(R.string.settings_interface_chat_user_options_by_avatar_click_title),
			isChecked = settings.shouldOpenOnClick,
			onClickAction = {
				settings = settings.toggleOpenOnClick()
			}
		)
		items += DividerCellItem(false)
		items += HeaderCellItem(forkString(R.string.wallet_transaction_details_section_actions))
		// There is one row per enum entry, in declaration order, and each callback only swaps the
		// settings value.
		items += GroupMemberActionItemType.entries.map {
			TextCheckBoxCellItem(
				text = it.title,
				isChecked = settings.isItemEnabled(it),
				onClickAction = { _ -> settings = settings.toggleItemEnabled(it) }
			)
		}
	}
}
