/*
 * Walks the entities in order of offset, taking the longer one first when offsets tie, and cuts
 * the text with a cursor that only moves forward. Gaps between entities become plain segments, and
 * any tail after the last entity is added at the end. segmentOf maps each entity class to its type
 * name and its extra data.
 */
package com.dalsaLix.utils.export

import org.telegram.tgnet.TLRPC

/**
 * Splits a message's text into runs by its entities, for the JSON export: plain runs between
 * entities, and one run per entity with its type and data. Nested entities keep the outer run.
 */
object ChatHistoryJsonEntitySegmenter {

    /**
     * Holds the same fields as JsonTextEntity, with type set to the name segmentOf gives.
     */
    data class Segment(
        val type: String,
        val text: String,
        val href: String? = null,
        val userId: Long? = null,
        val documentId: Long? = null,
        val language: String? = null,
    )

    @JvmStatic
    fun segment(text: String, entities: List<TLRPC.MessageEntity>): List<Segment> {
        val result = mutableListOf<Segment>()
        var position = 0
        /**
         * Example: on "Hello world", a bold entity (0, 11) and an italic one (6, 5) sort bold
         * first. Bold takes the whole text and moves position to 11, so italic, which starts at 6,
         * is skipped.
         */
        for (entity in entities.sortedWith(compareBy<TLRPC.MessageEntity> { it.offset }.thenByDescending { it.length })) {
            // Offsets are clamped to the text, so an entity lying past its end becomes empty and
            // the next check skips it.
            val start = entity.offset.coerceIn(0, text.length)
            val end = (entity.offset + entity.length).coerceIn(0, text.length)
            if (start < position || end <= start) continue
            if (start > position) result += Segment("plain", text.substring(position, start))
            result += segmentOf(entity, text.substring(start, end))
            position = end
        }
        if (position < text.length) result += Segment("plain", text.substring(position))
        return result
    }

    /**
     * A URL entity's link is its own text, and an empty pre language becomes null. Entity classes
     * not listed here give plain segments.
     */
    private fun segmentOf(entity: TLRPC.MessageEntity, part: String): Segment = when (entity) {
        is TLRPC.TL_messageEntityBold -> Segment("bold", part)
        is TLRPC.TL_messageEntityItalic -> Segment("italic", part)
        is TLRPC.TL_messageEntityUnderline -> Segment("underline", part)
        is TLRPC.TL_messageEntityStrike -> Segment("strikethrough", part)
        is TLRPC.TL_messageEntitySpoiler -> Segment("spoiler", part)
        is TLRPC.TL_messageEntityCode -> Segment("code", part)
        is TLRPC.TL_messageEntityPre -> Segment("pre", part, language = entity.language?.takeIf { it.isNotEmpty() })
        is TLRPC.TL_messageEntityBlockquote -> Segment("blockquote", part)
        is TLRPC.TL_messageEntityTextUrl -> Segment("text_link", part, href = entity.url)
        is TLRPC.TL_messageEntityUrl -> Segment("link", part, href = part)
        is TLRPC.TL_messageEntityEmail -> Segment("email", part)
        is TLRPC.TL_messageEntityPhone -> Segment("phone", part)
        is TLRPC.TL_messageEntityMention -> Segment("mention", part)
        is TLRPC.TL_messageEntityMentionName -> Segment("mention_name", part, userId = entity.user_id)
        is TLRPC.TL_messageEntityHashtag -> Segment("hashtag", part)
        is TLRPC.TL_messageEntityCashtag -> Segment("cashtag", part)
        is TLRPC.TL_messageEntityBotCommand -> Segment("bot_command", part)
        is TLRPC.TL_messageEntityBankCard -> Segment("bank_card", part)
        is TLRPC.TL_messageEntityCustomEmoji -> Segment("custom_emoji", part, documentId = entity.document_id)
        else -> Segment("plain", part)
    }
}
