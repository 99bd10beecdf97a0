/*
 * Holds immutable settings for two menus: an aggregator flag plus two maps from item type to
 * per-item settings. Every mutator builds a new instance with copy and leaves the receiver
 * unchanged, so callers must keep the returned value. Toggles change only item types that are
 * already keys. Merges add entries or replace existing ones. Queries treat a missing entry as
 * disabled.
 */
package com.dalsaLix.fork.model.settings.context_menu

import com.dalsaLix.fork.enums.MessagePopupItemType
import com.dalsaLix.fork.enums.PhotoViewerMenuItemType
import com.dalsaLix.fork.model.settings.base.ISettings

data class ContextMenuSettings(
    val isMessagePopupAggregatorEnabled: Boolean,
    val messagePopupItems: Map<MessagePopupItemType, MessagePopupItemSettings>,
    val photoViewerMenuItems: Map<PhotoViewerMenuItemType, PhotoViewerMenuItemSettings>
) : ISettings {

    fun setMessagePopupAggregatorEnabled(isMessagePopupAggregatorEnabled: Boolean): ContextMenuSettings {
        return copy(isMessagePopupAggregatorEnabled = isMessagePopupAggregatorEnabled)
    }

    fun toggleMessagePopupAggregatorEnabled(): ContextMenuSettings {
        val isMessagePopupAggregatorEnabled = this.isMessagePopupAggregatorEnabled
        return setMessagePopupAggregatorEnabled(!isMessagePopupAggregatorEnabled)
    }

    /**
     * Works on a mutable copy so the shared original map is never changed. If itemType is absent,
     * nothing is added, and the result holds the same entries as before.
     */
    fun toggleMessagePopupItemEnabled(itemType: MessagePopupItemType): ContextMenuSettings {
        val updatedItems = messagePopupItems.toMutableMap()

        updatedItems[itemType]?.let { settings ->
            updatedItems[itemType] = settings.toggleEnabled()
        }

        return copy(messagePopupItems = updatedItems.toMap())
    }

    fun togglePhotoViewerMenuItemEnabled(itemType: PhotoViewerMenuItemType): ContextMenuSettings {
        val updatedItems = photoViewerMenuItems.toMutableMap()

        updatedItems[itemType]?.let { settings ->
            updatedItems[itemType] = settings.toggleEnabled()
        }

        return copy(photoViewerMenuItems = updatedItems.toMap())
    }

    /**
     * With map `+`, the argument wins on duplicate keys: existing {A: on} merged with {A: off, B:
     * on} gives {A: off, B: on}.
     */
    fun mergeMessagePopupItems(
        map: Map<MessagePopupItemType, MessagePopupItemSettings>
    ): ContextMenuSettings {
        return copy(
            messagePopupItems = messagePopupItems + map
        )
    }

    fun mergePhotoViewerMenuItems(
        map: Map<PhotoViewerMenuItemType, PhotoViewerMenuItemSettings>
    ): ContextMenuSettings {
        return copy(
            photoViewerMenuItems = photoViewerMenuItems + map
        )
    }

    /**
     * A type with no entry reads as disabled rather than failing.
     */
    fun isMessagePopupItemEnabled(itemType: MessagePopupItemType): Boolean {
        return messagePopupItems[itemType]?.isEnabled ?: false
    }

    fun isPhotoViewerMenuItemEnabled(itemType: PhotoViewerMenuItemType): Boolean {
        return photoViewerMenuItems[itemType]?.isEnabled ?: false
    }

    /**
     * Order follows the map's iteration order. The returned type is each value's own itemType, not
     * its map key.
     */
    fun getEnabledMessagePopupItems(): List<MessagePopupItemType> {
        return messagePopupItems.values
            .filter { it.isEnabled }
            .map { it.itemType }
    }

    fun getEnabledPhotoViewerMenuItems(): List<PhotoViewerMenuItemType> {
        return photoViewerMenuItems.values
            .filter { it.isEnabled }
            .map { it.itemType }
    }

}
