/*
 * Keeps settings-tab items in two maps, and each type's isFeature flag decides which map holds it.
 * Every mutator works the same way: it picks a map through getItems, rebuilds it, and writes it
 * back into a copy through setItems. The other map stays untouched. The read methods turn one map
 * into a list of types ordered by their order field and drop any type that is not available.
 */
package com.dalsaLix.fork.model.settings.settings_tab

import com.dalsaLix.fork.enums.SettingsTabItemType
import com.dalsaLix.fork.model.settings.base.ISettings

data class SettingsTabSettings(
    val shortcuts: Map<SettingsTabItemType, SettingsTabItemSettings>,
    val features: Map<SettingsTabItemType, SettingsTabItemSettings>,
) : ISettings {
    fun setItemEnabled(itemType: SettingsTabItemType, value: Boolean) = run {
        val isFeature = itemType.isFeature

        setItems(
            isFeature = isFeature,
            items = getItems(isFeature = isFeature)
                .toMutableMap()
                .apply {
                    // A type missing from the map is not added. return@apply only ends the block,
                    // so the unchanged map is written back.
                    this[itemType] = this[itemType]?.setEnabled(value)
                        ?: return@apply
                }
                .toMap(),
        )
    }

    /**
     * A missing item reads as disabled, so toggling it asks to enable it, and setItemEnabled then
     * finds nothing to change.
     */
    fun toggleItemEnabled(itemType: SettingsTabItemType) = setItemEnabled(
        itemType,
        !isItemEnabled(itemType),
    )

    fun reorderItems(
        isFeature: Boolean,
        items: List<SettingsTabItemType>,
    ) = setItems(
        isFeature = isFeature,
        items = getItems(isFeature)
            .toMutableMap()
            .apply {
                // Each listed type takes its list index as order, so [B, A] gives B 0 and A 1.
                // Unlisted types keep their old order, which can create ties. Unknown types are
                // skipped one by one.
                items.forEachIndexed { index, itemType ->
                    this[itemType] = this[itemType]?.setOrder(index)
                        ?: return@forEachIndexed
                }
            }
            .toMap(),
    )

    /**
     * Incoming entries replace existing ones with the same key. Each goes to the map that matches
     * its isFeature flag.
     */
    fun mergeItems(items: Map<SettingsTabItemType, SettingsTabItemSettings>) = copy(
        shortcuts = shortcuts + items.filter { (itemType, _) ->
            itemType.isFeature.not()
        },
        features = features + items.filter { (itemType, _) ->
            itemType.isFeature
        },
    )

    fun isItemEnabled(itemType: SettingsTabItemType): Boolean {
        return getItems(itemType.isFeature)[itemType]?.isEnabled
            ?: false
    }

    /**
     * Includes disabled items. sortedBy is stable, so items with equal order keep the map's
     * iteration order.
     */
    fun getSortedItems(isFeature: Boolean): List<SettingsTabItemType> {
        return getItems(isFeature = isFeature)
            .values
            .sortedBy { it.order }
            .map { it.itemType }
            .filter { it.isAvailable }
    }

    /**
     * Same as getSortedItems, except disabled items are removed before sorting.
     */
    fun getVisibleItems(isFeature: Boolean): List<SettingsTabItemType> {
        return getItems(isFeature)
            .values
            .filter { it.isEnabled }
            .sortedBy { it.order }
            .map { it.itemType }
            .filter { it.isAvailable }
    }

    private fun getItems(isFeature: Boolean) = when (isFeature) {
        true -> features
        false -> shortcuts
    }

    private fun setItems(
        isFeature: Boolean,
        items: Map<SettingsTabItemType, SettingsTabItemSettings>,
    ) = when (isFeature) {
        true -> copy(features = items)
        false -> copy(shortcuts = items)
    }
}
