/*
 * Serializable translation settings: optional visibility flags and per-dialog settings keyed by
 * dialog id. These are plain classes, so equality is by identity. In each dialog entry, only
 * incomingTargetLangCode may be absent.
 */
package com.dalsaLix.storage.data.network.model.response.sync.translations

import kotlinx.serialization.Serializable

@Serializable
class TranslationsStateResponse(
    val isMessageButtonVisible: Boolean? = null,
    val isSendMenuOptionVisible: Boolean? = null,
    val isBotHelpOptionVisible: Boolean? = null,
    val dialogsTranslations: Map<Long, DialogTranslationStateResponse>? = null,
)

@Serializable
class DialogTranslationStateResponse(
    val dialogId: Long,
    val isIncomingTranslationEnabled: Boolean,
    val incomingTargetLangCode: String? = null,
    val isOutgoingTranslationEnabled: Boolean,
    val outgoingTargetLangCode: String,
)
