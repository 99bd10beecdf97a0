/*
 * Settings for a formatting panel: a panel type plus per-type entries that hold enabled flags and
 * sort orders. Each mutator copies the items map and returns a new instance, so callers must keep
 * the returned value. getEnabledItems builds on getSortedItems, which orders the entries and drops
 * types that are not available for an API level.
 */
package com.dalsaLix.fork.model.settings.text_formatting

import com.dalsaLix.fork.enums.FormattingPanelType
import com.dalsaLix.fork.enums.MessageFormattingType
import com.dalsaLix.fork.model.settings.base.ISettings

data class TextFormattingSettings(
    val panelType: FormattingPanelType,
    val items: Map<MessageFormattingType, FormattingItemSettings>
) : ISettings {

    // ================= CRUD OPERATIONS =================
    fun setPanelType(newValue: FormattingPanelType) = copy(panelType = newValue)

    fun isItemEnabled(
        itemType: MessageFormattingType
    ): Boolean = items[itemType]?.isEnabled == true

    /**
     * Only an existing entry is updated; a type missing from the map is not added, and a new
     * instance is returned either way.
     */
    fun setItemEnabled(
        itemType: MessageFormattingType,
        isEnabled: Boolean
    ): TextFormattingSettings {
        return copy(
            items = items.toMutableMap().also { map ->
                map[itemType]?.let { item ->
                    map[itemType] = item.setEnabled(isEnabled)
                }
            }.toMap()
        )
    }

    /**
     * For a missing type, current is false and setItemEnabled then changes nothing, so toggling
     * never creates an entry.
     */
    fun toggleItemEnabled(itemType: MessageFormattingType): TextFormattingSettings {
        val current = isItemEnabled(itemType)
        return setItemEnabled(itemType, !current)
    }

    /**
     * Orders 2 and 5 become 5 and 2; if either type is missing, the returned copy is unchanged.
     */
    fun swapItems(
        fromItem: MessageFormattingType,
        toItem: MessageFormattingType
    ): TextFormattingSettings {
        val itemsMap = items.toMutableMap()

        val fromSettings = items[fromItem]
        val toSettings = items[toItem]

        if (fromSettings != null && toSettings != null) {
            val fromOrder = fromSettings.order
            val toOrder = toSettings.order

            itemsMap[fromItem] = fromSettings.setOrder(toOrder)
            itemsMap[toItem] = toSettings.setOrder(fromOrder)
        }

        return copy(items = itemsMap.toMap())
    }

    /**
     * On duplicate keys the entry from newItems wins.
     */
    fun mergeItems(newItems: Map<MessageFormattingType, FormattingItemSettings>): TextFormattingSettings {
        return copy(items = items + newItems)
    }

    // ================= CALCULATED PROPERTIES =================

    /**
     * Отсортированные элементы
     */
    fun getSortedItems(apiVersion: Int): List<MessageFormattingType> {
        // Sorting happens before filtering, and sortedBy is stable, so equal orders keep map
        // iteration order. The types come from each value's itemType, not from its map key.
        return items.values
            .sortedBy { it.order }
            .map { it.itemType }
            .filter { it.isAvailable(apiVersion) }
    }

    fun getEnabledItems(
        apiVersion: Int,
        isPremium: Boolean = true
    ) = getSortedItems(apiVersion).filter {
        // With isPremium false, types whose isRichOnly() is true are dropped even when enabled.
        isItemEnabled(it) && (isPremium || !it.isRichOnly())
    }
}
