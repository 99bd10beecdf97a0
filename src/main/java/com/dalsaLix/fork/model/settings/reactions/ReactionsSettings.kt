/*
 * Holds reaction settings as an immutable value: a master switch, a quick switch and a
 * per-dialog-type map. Every setter and toggle returns a modified copy, so callers must keep the
 * returned instance. Among these methods only mergeDialogTypes adds new keys; the bulk methods
 * rewrite existing entries only.
 */
package com.dalsaLix.fork.model.settings.reactions

import com.dalsaLix.fork.enums.ReactionsDialogType
import com.dalsaLix.fork.model.settings.base.ISettings

data class ReactionsSettings(

    val isSettingsEnabled: Boolean,

    val isQuickEnabled: Boolean,

    val dialogTypes: Map<ReactionsDialogType, ReactionsDialogTypeSettings>

) : ISettings {

    fun setSettingsEnabled(isSettingsEnabled: Boolean): ReactionsSettings {

        return copy(isSettingsEnabled = isSettingsEnabled)

    }

    fun toggleSettingsEnabled(): ReactionsSettings {

        return setSettingsEnabled(!isSettingsEnabled)

    }

    fun setQuickEnabled(isQuickEnabled: Boolean): ReactionsSettings {

        return copy(isQuickEnabled = isQuickEnabled)

    }

    fun toggleQuickEnabled(): ReactionsSettings {

        return setQuickEnabled(!isQuickEnabled)

    }

    /**
     * Listed types missing from the map are ignored, and every existing key not listed becomes
     * disabled, so an empty list disables all.
     */
    fun setEnabledDialogTypes(enabledDialogTypes: List<ReactionsDialogType>): ReactionsSettings {

        return copy(
            dialogTypes = dialogTypes.toMutableMap().apply {

                keys.forEach { key ->

                    get(key)?.let { value ->

                        put(key, value.setEnabled(enabledDialogTypes.contains(key)))

                    }

                }

            }.toMap()
        )

    }

    fun toggleAllDialogTypesEnabled(): ReactionsSettings {

        // Enables everything only when nothing is enabled, otherwise disables everything
        val isAllDisabled = dialogTypes.values.none { it.isEnabled }

        return copy(
            dialogTypes = dialogTypes.toMutableMap().apply {

                keys.forEach { key ->

                    get(key)?.let { value ->

                        put(key, value.setEnabled(isAllDisabled))

                    }

                }

            }.toMap()
        )

    }

    /**
     * On a shared key the entry from map wins, e.g. a disabled entry there replaces an enabled one
     * here.
     */
    fun mergeDialogTypes(map: Map<ReactionsDialogType, ReactionsDialogTypeSettings>): ReactionsSettings {

        return copy(dialogTypes = dialogTypes + map)

    }

    /**
     * A type with no entry counts as disabled.
     */
    fun isDialogTypeEnabled(dialogType: ReactionsDialogType): Boolean {

        return dialogTypes[dialogType]?.isEnabled == true

    }

    /**
     * The order follows dialogTypes iteration, and each name comes from the entry's own dialogType
     * rather than its key.
     */
    fun getEnabledDialogTypes(): List<ReactionsDialogType> {

        return dialogTypes.values
            .filter { it.isEnabled }
            .map { it.dialogType }

    }

}
