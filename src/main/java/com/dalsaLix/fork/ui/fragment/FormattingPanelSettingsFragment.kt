/*
 * Builds the settings screen for the message formatting panel. It shows a switch row for the panel
 * type and, when the type is not DEFAULT, a header, one checkable row per formatting item in the
 * order the settings give, and a drag hint. Each edit replaces the settings field with the value
 * returned by the settings object's own methods, and saveSettings hands the latest value to
 * textFormattingManager. lastSelectedPanelType holds the last non-DEFAULT type, so switching the
 * panel back on restores it.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.FormattingPanelType
import com.dalsaLix.fork.enums.MessageFormattingType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.text_formatting.TextFormattingSettings
import com.dalsaLix.fork.recycler.item.FormattingItemConfigItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.NotificationsCheckCellWithIconItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.ReorderDelegate
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.SettingsTabConfigCell
import com.dalsaLix.utils.dialogs.createFormattingPanelTypeChooserDialog
import org.telegram.messenger.R
import org.telegram.ui.Components.BulletinFactory

class FormattingPanelSettingsFragment : BaseAccountSettingsFragment(), ReorderDelegate {
	private lateinit var settings: TextFormattingSettings

	/**
	 * Fallback for the switch: if the saved type is DEFAULT, turning the panel on picks this type.
	 */
	private var lastSelectedPanelType = FormattingPanelType.ALTERNATIVE_WEB

	override fun onViewReady() {
		// Registers this fragment as the reorder delegate so drags in the list reach onReorder.
		listView.enableReorder(this)
	}

	override fun getActionBarTitle() = forkString(R.string.settings_messages_formatting_title)

	override fun readSettings() {
		settings = textFormattingSettings
		// DEFAULT means the panel is off, so only a real type replaces the fallback.
		if (settings.panelType != FormattingPanelType.DEFAULT) {
			lastSelectedPanelType = settings.panelType
		}
	}

	override fun saveSettings() {
		textFormattingManager.setSettings(settings)
	}

	override fun fillItems(items: MutableList<SimpleItem>) {
		val isFormattingPanelEnabled = settings.panelType != FormattingPanelType.DEFAULT
		// The toggle uses isFormattingPanelEnabled as captured when the list was filled: on goes
		// to DEFAULT, off goes to lastSelectedPanelType. A click on the row opens the type
		// chooser, and any pick goes through setPanelType.
		items += NotificationsCheckCellWithIconItem(
			key = "formattingPanelSwitch",
			text = forkString(R.string.settings_messages_formatting_title),
			value = settings.panelType.title,
			iconResId = R.drawable.fork_formatting_messages,
			isChecked = isFormattingPanelEnabled,
			onCheckBoxToggleAction = { _ -> setPanelType(if (isFormattingPanelEnabled) FormattingPanelType.DEFAULT else lastSelectedPanelType) },
			onClickAction = {
				showDialog(
					createFormattingPanelTypeChooserDialog(
						_context = context,
						resourcesProvider = resourceProvider,
						currentItem = settings.panelType,
						items = FormattingPanelType.selectableItems,
						onItemSelectedCallback = { setPanelType(it) },
					)
				)
			}
		)

		// With the panel off, only the switch row is shown.
		if (!isFormattingPanelEnabled) return

		items += HeaderCellItem(forkString(R.string.settings_messages_formatting_header))

		items += settings.getSortedItems(currentAccount).map { type: MessageFormattingType ->
			FormattingItemConfigItem(
				itemType = type,
				isChecked = settings.isItemEnabled(type),
				onClickAction = { onItemRowClicked(type, it) }
			)
		}

		items += TextInfoPrivacyCellItem(forkString(R.string.settings_items_drag_and_drop_hint), false)
	}

	override fun onReorder(fromItem: SimpleItem, toItem: SimpleItem) {
		// Drags that involve the header or hint rows are ignored.
		val from = (fromItem as? FormattingItemConfigItem)?.itemType ?: return
		val to = (toItem as? FormattingItemConfigItem)?.itemType ?: return
		settings = settings.swapItems(from, to)
	}

	private fun setPanelType(panelType: FormattingPanelType) {
		if (panelType != FormattingPanelType.DEFAULT) {
			lastSelectedPanelType = panelType
		}
		// The list is refreshed so the switch and the item rows follow the new type.
		settings = settings.setPanelType(panelType)
		listView.updateItems()
	}

	/**
	 * Example: with A and B enabled, clicking A turns it off, and clicking B then shows the
	 * bulletin and leaves B on. A disabled item can be switched on at any time.
	 */
	private fun onItemRowClicked(itemType: MessageFormattingType, cell: SettingsTabConfigCell) {
		// The last enabled item cannot be switched off
		if (settings.isItemEnabled(itemType) && settings.getEnabledItems(currentAccount).size <= 1) {
			BulletinFactory.of(this).createSimpleBulletin(
				R.raw.info,
				forkString(R.string.settings_messages_formatting_last_item_info)
			).show()
			return
		}
		// The cell flips its own checkbox, and the list is not refreshed here.
		cell.toggleCheckBox()
		settings = settings.toggleItemEnabled(itemType)
	}

	companion object
}
