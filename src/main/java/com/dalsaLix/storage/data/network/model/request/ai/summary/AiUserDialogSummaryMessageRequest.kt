/*
 * Holds one dialog message as a serializable request body for an AI summary; a reply nests the
 * same type recursively, and a forward uses a separate type.
 */
package com.dalsaLix.storage.data.network.model.request.ai.summary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fields are private vals with no getters, so their values are read only through
 * serialization.
 */
@Serializable
class AiUserDialogSummaryMessageRequest(
    @SerialName("from")
    private val from: String,
    @SerialName("id")
    private val id: Int,
    @SerialName("text")
    private val text: String?,
    @SerialName("attachments")
    private val attachments: List<String>?,
    @SerialName("replyToMessage")
    private val replyToMessage: AiUserDialogSummaryMessageRequest?,
    @SerialName("forwardedMessage")
    private val forwardedMessage: AiAnyAuthorSummaryMessageRequest?,
)
