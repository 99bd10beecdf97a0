/*
 * Turns summary-domain messages into three request shapes, for any author, for channel posts and
 * for user dialogs, and turns the summary response into an AiSummary. Each message mapper recurses
 * into the reply and forwarded message, so nested messages become a nested request tree.
 */
package com.dalsaLix.storage.data.mapper.ai.summary

import com.dalsaLix.storage.data.network.model.request.ai.summary.AiAnyAuthorSummaryMessageRequest
import com.dalsaLix.storage.data.network.model.request.ai.summary.AiChannelSummaryMessageRequest
import com.dalsaLix.storage.data.network.model.request.ai.summary.AiUserDialogSummaryMessageRequest
import com.dalsaLix.storage.data.network.model.response.ai.summary.AiSummaryResponse
import com.dalsaLix.storage.domain.model.ai.AiSummary
import com.dalsaLix.storage.domain.model.ai.MessageForSummary

internal fun AiSummaryResponse.mapToDomain() = AiSummary(
    message = summary,
    creditsSpent = credits
)

/**
 * Reply and forward recurse through this same mapper, and an empty attachment list is sent as
 * null, the same as a missing one.
 */
fun MessageForSummary.mapAnyAuthorMessageToRequest(): AiAnyAuthorSummaryMessageRequest = AiAnyAuthorSummaryMessageRequest(
    messageId = id,
    fromUsername = fromUsername,
    fromName = fromName,
    text = text,
    reply = replyToMessage?.mapAnyAuthorMessageToRequest(),
    forward = forwardedMessage?.mapAnyAuthorMessageToRequest(),
    attachments = attachments?.takeIf { it.isNotEmpty() }
)

internal fun MessageForSummary.mapChannelMessageToRequest(): AiChannelSummaryMessageRequest = AiChannelSummaryMessageRequest(
    messageId = id,
    text = text,
    attachments = attachments?.takeIf { it.isNotEmpty() },
    time = date,
    viewsCount = viewsCount,
    reactionsCount = reactionsCount,
    reply = replyToMessage?.mapAnyAuthorMessageToRequest(),
    forward = forwardedMessage?.mapAnyAuthorMessageToRequest()
)

/**
 * The reply keeps the dialog form and the same userId, but a forwarded message switches to the
 * any-author form; userId is only handed on to the reply mapping.
 */
internal fun MessageForSummary.mapUserDialogMessageToRequest(userId: Long): AiUserDialogSummaryMessageRequest = AiUserDialogSummaryMessageRequest(
    from = if (isOutgoing) "me" else "interlocutor",
    id = id,
    text = text,
    attachments = attachments?.takeIf { it.isNotEmpty() },
    replyToMessage = replyToMessage?.mapUserDialogMessageToRequest(userId),
    forwardedMessage = forwardedMessage?.mapAnyAuthorMessageToRequest()
)
