/*
 * Holds the visibility switches of the translate actions and a map of per-dialog translation
 * settings, all changed by returning copies. getDialogTranslation and setDialogTranslation work as
 * a pair: a read falls back to fresh defaults when a dialog has no entry, and a write drops
 * entries that have nothing switched on, so the map only keeps dialogs with some translation
 * enabled.
 */
package com.dalsaLix.fork.model.settings.translations

import com.dalsaLix.fork.model.settings.base.ISettings

/**
 * Where the translate actions show, and the per-dialog automatic translations.
 */
data class TranslationsSettings(
    val isMessageButtonVisible: Boolean,
    val isSendMenuOptionVisible: Boolean,
    val isBotHelpOptionVisible: Boolean,
    val dialogsTranslations: Map<Long, DialogTranslationSettings>,
) : ISettings {
    fun toggleMessageButtonVisible() = copy(isMessageButtonVisible = !isMessageButtonVisible)

    fun toggleSendMenuOptionVisible() = copy(isSendMenuOptionVisible = !isSendMenuOptionVisible)

    fun toggleBotHelpOptionVisible() = copy(isBotHelpOptionVisible = !isBotHelpOptionVisible)

    fun getDialogTranslation(dialogId: Long): DialogTranslationSettings =
        dialogsTranslations[dialogId] ?: DialogTranslationSettings.newInstance(dialogId)

    /** Stores the dialog's settings; a dialog with nothing switched on is removed. */
    fun setDialogTranslation(settings: DialogTranslationSettings) = copy(
        dialogsTranslations = if (settings.isDisabled) {
            // Removing a key that is absent leaves the map unchanged, so turning off a dialog that
            // was never stored adds nothing.
            dialogsTranslations - settings.dialogId
        } else {
            dialogsTranslations + (settings.dialogId to settings)
        }
    )
}
