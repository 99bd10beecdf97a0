package com.dalsaLix.utils.export.model

import kotlinx.serialization.Serializable

/**
 * One message of an export as kept in the intermediate JSONL file: what the writers need of it.
 * type is "default" or "service".
 */
@Serializable
data class JsonlMessageRow(
    val id: Int,
    val date: Int,
    val editDate: Int = 0,
    val fromId: Long = 0,
    val fromName: String = "",
    val fromColor: Int = 0,
    val isOutgoing: Boolean = false,
    val type: String = "default",
    val serviceText: String? = null,
    val textHtml: String? = null,
    val textPlain: String? = null,
    val textEntities: List<JsonTextEntity> = emptyList(),
    val transcription: String? = null,
    val stickerAlt: String? = null,
    val replyToMsgId: Int? = null,
    val forwardedFromName: String? = null,
    val poll: PollData? = null,
)

/** A run of message text with one formatting type ("plain" for none). */
@Serializable
data class JsonTextEntity(
    val type: String,
    val text: String,
    val href: String? = null,
    val userId: Long? = null,
    val documentId: Long? = null,
    val language: String? = null,
)

@Serializable
data class PollData(
    val question: String,
    val isAnonymous: Boolean,
    val isQuiz: Boolean,
    val isClosed: Boolean,
    val options: List<PollOption>,
    val totalVoters: Int,
)

@Serializable
data class PollOption(
    val text: String,
    val voters: Int,
    val chosen: Boolean,
    val correct: Boolean,
)
