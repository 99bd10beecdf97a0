/*
 * Per-dialog translation settings; incoming target language is nullable, outgoing target language
 * is not.
 */
package com.dalsaLix.storage.domain.model.sync.translations

class DialogTranslationState(
    val dialogId: Long,
    val isIncomingTranslationEnabled: Boolean,
    val incomingTargetLangCode: String?,
    val isOutgoingTranslationEnabled: Boolean,
    val outgoingTargetLangCode: String
)
