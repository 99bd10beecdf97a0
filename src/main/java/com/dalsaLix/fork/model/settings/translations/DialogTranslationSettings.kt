package com.dalsaLix.fork.model.settings.translations

/**
 * Automatic translation in one dialog: of incoming messages into incomingTargetLangCode (null is
 * the app language) and of outgoing ones into outgoingTargetLangCode.
 */
data class DialogTranslationSettings(
    val dialogId: Long,
    val isIncomingTranslationEnabled: Boolean,
    val incomingTargetLangCode: String?,
    val isOutgoingTranslationEnabled: Boolean,
    val outgoingTargetLangCode: String,
) {
    fun toggleIncomingTranslationEnabled() = copy(isIncomingTranslationEnabled = !isIncomingTranslationEnabled)

    fun setIncomingTargetLangCode(langCode: String?) = copy(incomingTargetLangCode = langCode)

    fun toggleOutgoingTranslationEnabled() = copy(isOutgoingTranslationEnabled = !isOutgoingTranslationEnabled)

    fun setOutgoingTargetLangCode(langCode: String) = copy(outgoingTargetLangCode = langCode)

    /** Nothing is translated, so the dialog needs no row. */
    val isDisabled: Boolean
        get() = !isIncomingTranslationEnabled && !isOutgoingTranslationEnabled

    companion object {
        fun newInstance(dialogId: Long) = DialogTranslationSettings(dialogId, false, null, false, "en")
    }
}
