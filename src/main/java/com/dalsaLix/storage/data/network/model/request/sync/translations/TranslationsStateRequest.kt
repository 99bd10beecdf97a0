/*
 * Sends translation settings: three visibility switches and per-dialog translation options keyed
 * by a Long dialog id, which JSON holds as a decimal string.
 */
package com.dalsaLix.storage.data.network.model.request.sync.translations

import kotlinx.serialization.Serializable

@Serializable
class TranslationsStateRequest(
    val isMessageButtonVisible: Boolean? = null,
    val isSendMenuOptionVisible: Boolean? = null,
    val isBotHelpOptionVisible: Boolean? = null,
    val dialogsTranslations: Map<Long, DialogTranslationStateRequest?>? = null,
)

/**
 * The incoming target language may be null, but the outgoing one must always be given, even when
 * outgoing translation is off.
 */
@Serializable
class DialogTranslationStateRequest(
    val dialogId: Long,
    val isIncomingTranslationEnabled: Boolean,
    val incomingTargetLangCode: String?,
    val isOutgoingTranslationEnabled: Boolean,
    val outgoingTargetLangCode: String,
)
