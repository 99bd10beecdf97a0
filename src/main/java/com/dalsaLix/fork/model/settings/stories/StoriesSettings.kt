/*
 * Immutable stories flags. Each setter or toggle returns a copy with one field changed, and
 * updateEnabled recomputes the master flag.
 */
package com.dalsaLix.fork.model.settings.stories

import com.dalsaLix.fork.model.settings.base.ISettings

data class StoriesSettings(
    val isSettingsEnabled: Boolean,
    val isPanelEnabled: Boolean,
    val isAvatarsEnabled: Boolean,
    val isAvatarsInProfileEnabled: Boolean,
) : ISettings {
    fun setSettingsEnabled(isEnabled: Boolean) = copy(
        isSettingsEnabled = isEnabled,
    )

    /**
     * Flips only the master flag and leaves the three feature flags as they are.
     */
    fun toggleEnabled() = setSettingsEnabled(!isSettingsEnabled)

    fun setPanelEnabled(isEnabled: Boolean) = copy(
        isPanelEnabled = isEnabled,
    )

    fun togglePanelEnabled() = setPanelEnabled(!isPanelEnabled)

    fun setAvatarsEnabled(isEnabled: Boolean) = copy(
        isAvatarsEnabled = isEnabled,
    )

    fun toggleAvatarsEnabled() = setAvatarsEnabled(!isAvatarsEnabled)

    fun setAvatarsInProfileEnabled(isEnabled: Boolean) = copy(
        isAvatarsInProfileEnabled = isEnabled,
    )

    fun toggleAvatarsInProfileEnabled() = setAvatarsInProfileEnabled(!isAvatarsInProfileEnabled)

    /**
     * Sets the master flag to true when any feature flag is on. For example, panel off, avatars on
     * and profile avatars off gives true. The feature flags themselves are not changed.
     */
    fun updateEnabled() = copy(
        isSettingsEnabled = isPanelEnabled || isAvatarsEnabled || isAvatarsInProfileEnabled,
    )
}
