/*
 * Holds one synced snapshot of multi-panel settings as private nullable fields behind getter and
 * setter pairs. The fields are a master settings flag, one flag each for private chats, groups,
 * channels, bots and topics, a hide-on-scroll flag, and a map of per-dialog-type button layouts
 * keyed by string. isNotValidState checks all eight fields at once, so a partly filled snapshot is
 * reported as unusable.
 */
package com.dalsaLix.storage.domain.model.sync.multi_panel

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/**
 * Every parameter defaults to null, so an instance built without arguments is invalid until all
 * eight fields are set.
 */
class MultiPanelState(
    private var isSettingsEnabled: Boolean? = null,
    private var isEnabledInPrivateChats: Boolean? = null,
    private var isEnabledInGroups: Boolean? = null,
    private var isEnabledInChannels: Boolean? = null,
    private var isEnabledInBots: Boolean? = null,
    private var isEnabledInTopics: Boolean? = null,
    private var isHideOnScrollEnabled: Boolean? = null,
    private var dialogTypes: Map<String, MultiPanelDialogTypeState>? = null
) : IFeatureSyncState {

    fun isSettingsEnabled(): Boolean? {
        return isSettingsEnabled
    }

    /**
     * Setters accept null and do no checks, so validity is judged by isNotValidState.
     */
    fun setSettingsEnabled(value: Boolean?) {
        this.isSettingsEnabled = value
    }

    fun isEnabledInPrivateChats(): Boolean? {
        return isEnabledInPrivateChats
    }

    fun setEnabledInPrivateChats(value: Boolean?) {
        this.isEnabledInPrivateChats = value
    }

    fun isEnabledInGroups(): Boolean? {
        return isEnabledInGroups
    }

    fun setEnabledInGroups(value: Boolean?) {
        this.isEnabledInGroups = value
    }

    fun isEnabledInChannels(): Boolean? {
        return isEnabledInChannels
    }

    fun setEnabledInChannels(value: Boolean?) {
        this.isEnabledInChannels = value
    }

    fun isEnabledInBots(): Boolean? {
        return isEnabledInBots
    }

    fun setEnabledInBots(value: Boolean?) {
        this.isEnabledInBots = value
    }

    fun isEnabledInTopics(): Boolean? {
        return isEnabledInTopics
    }

    fun setEnabledInTopics(value: Boolean?) {
        this.isEnabledInTopics = value
    }

    fun isHideOnScrollEnabled(): Boolean? {
        return isHideOnScrollEnabled
    }

    fun setHideOnScrollEnabled(value: Boolean?) {
        this.isHideOnScrollEnabled = value
    }

    fun getDialogTypes(): Map<String, MultiPanelDialogTypeState>? {
        return dialogTypes
    }

    fun setDialogTypes(dialogTypes: Map<String, MultiPanelDialogTypeState>?) {
        this.dialogTypes = dialogTypes
    }

    /**
     * With all seven flags set and dialogTypes set to an empty map, this returns false because the
     * map is non-null. Setting isEnabledInBots back to null makes it return true.
     */
    override fun isNotValidState(): Boolean {
        return isSettingsEnabled == null || isEnabledInPrivateChats == null || isEnabledInGroups == null ||
                isEnabledInChannels == null || isEnabledInBots == null || isEnabledInTopics == null ||
                isHideOnScrollEnabled == null || dialogTypes == null
    }
}
