/*
 * Immutable multi-panel settings: a global switch, a hide-on-scroll switch and per-dialog-type
 * settings that each hold a button map. Each mutator copies the maps, replaces at most one entry
 * and returns a new instance, so callers must keep the returned value. Toggles never add absent
 * dialog types or buttons, which read back as disabled.
 */
package com.dalsaLix.fork.model.settings.multi_panel

import com.dalsaLix.fork.enums.MultiPanelButtonType
import com.dalsaLix.fork.enums.MultiPanelDialogType
import com.dalsaLix.fork.model.settings.base.ISettings
import com.dalsaLix.storage.data.utils.extentions.orZero

data class MultiPanelSettings(
    val isSettingsEnabled: Boolean,
    val isHideOnScrollEnabled: Boolean,
    val dialogTypes: Map<MultiPanelDialogType, MultiPanelDialogTypeSettings>,
) : ISettings {

    fun setEnabled(isEnabled: Boolean) = copy(isSettingsEnabled = isEnabled)
    fun toggleEnabled() = setEnabled(!isSettingsEnabled)

    fun setHideOnScrollEnabled(isEnabled: Boolean) = copy(isHideOnScrollEnabled = isEnabled)
    fun toggleHideOnScrollEnabled() = setHideOnScrollEnabled(!isHideOnScrollEnabled)

    /**
     * If dialogType has no entry, the map is copied unchanged and the result equals the original.
     */
    fun toggleDialogTypeEnabled(dialogType: MultiPanelDialogType) = dialogTypes
        .toMutableMap()
        .apply {
            get(dialogType)?.toggleEnabled()?.let { dialog ->
                put(
                    key = dialogType,
                    value = dialog
                )
            }
        }.toMap().let { map ->
            copy(dialogTypes = map)
        }

    /**
     * Rebuilds two levels: first a new button map, then a new dialog entry holding it. A missing
     * button still re-puts the dialog entry, with an equal button map.
     */
    fun setButtonEnabled(
        dialogType: MultiPanelDialogType,
        button: MultiPanelButtonType,
        isEnabled: Boolean,
    ) = dialogTypes
        .toMutableMap()
        .apply {
            get(dialogType)?.let { dialogTypeSettings ->
                dialogTypeSettings.buttons.toMutableMap().apply {
                    get(button)?.setEnabled(isEnabled)?.let { buttonSettings ->
                        put(
                            key = button,
                            value = buttonSettings
                        )
                    }
                }.toMap().let { buttons ->
                    put(
                        key = dialogType,
                        value = dialogTypeSettings.copy(buttons = buttons)
                    )
                }
            }
        }.toMap().let { map ->
            copy(dialogTypes = map)
        }

    /**
     * The current state is read first. A missing button reads as false, so this asks to enable it,
     * and setButtonEnabled then ignores the request.
     */
    fun toggleButtonEnabled(
        dialogType: MultiPanelDialogType,
        button: MultiPanelButtonType,
    ) = setButtonEnabled(
        dialogType = dialogType,
        button = button,
        isEnabled = !isButtonEnabled(dialogType, button)
    )

    /**
     * Entries in map replace existing ones for the same key, because Kotlin's map plus keeps the
     * right operand's value.
     */
    fun mergeDialogTypes(map: Map<MultiPanelDialogType, MultiPanelDialogTypeSettings>) = copy(
        dialogTypes = this.dialogTypes + map
    )

    fun isDialogTypeEnabled(dialogType: MultiPanelDialogType) =
        dialogTypes[dialogType]?.isEnabled == true

    fun isButtonEnabled(dialogType: MultiPanelDialogType, buttonType: MultiPanelButtonType) =
        dialogTypes[dialogType]?.isButtonEnabled(buttonType) == true

    /**
     * Sorted by MultiPanelDialogType's natural order, so the output does not depend on map
     * iteration order.
     */
    fun getEnabledDialogTypes() = dialogTypes.map { (_, dialogTypeSettings) ->
        dialogTypeSettings
    }.filter { dialogTypeSettings ->
        dialogTypeSettings.isEnabled
    }.map { dialogTypeSettings ->
        dialogTypeSettings.dialogType
    }.sorted()

    fun getEnabledButtons(dialogType: MultiPanelDialogType) = dialogTypes[dialogType]
        ?.getEnabledButtons().orEmpty()

    /**
     * An unknown dialog type yields an empty list, so the count is zero.
     */
    fun getEnabledButtonsCount(dialogType: MultiPanelDialogType) = getEnabledButtons(dialogType)
        .size
        .orZero()

}
