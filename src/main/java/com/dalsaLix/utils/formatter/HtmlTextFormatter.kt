/*
 * Converts between message text with TLRPC entity lists and HTML-like markup in both directions.
 * applyTagsToFormattedText turns text plus entities into short custom tags (b, me, h, cem, nme…),
 * and extractEntities and mapHtmlToFormattedText parse that markup back with Jsoup into plain text
 * plus offset/length entities. Writing and reading share one tag vocabulary:
 * getOpenTag/getCloseTag emit the names that createEntityFromElement recognizes, so both sides
 * must change together. renderHtml is a separate path that emits standard HTML (strong, em,
 * classed anchors) and escapes each character. The object holds no mutable state, so each call
 * works only on its arguments.
 */
package com.dalsaLix.utils.formatter

import android.text.SpannableStringBuilder

import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.fork.extensions.toArrayList
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.domain.utils.system.StorageGateway

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Entities
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.telegram.messenger.MediaDataController
import org.telegram.messenger.MessageObject
import org.telegram.tgnet.TLRPC

import timber.log.Timber

import kotlin.reflect.KClass

/**
 * Stateless holder of formatting functions; every member either builds a new string or fills a
 * list passed in by the caller.
 */
object HtmlTextFormatter {
    /**
     * Builds markup by turning each entity into an open and a close event, sorting them and
     * copying text between them. Example: "hello world" with bold 0..11 and italic 6..11 gives
     * "<b>hello <i>world</i></b>". Italic closes first because both end at 11 and italic starts
     * later.
     */
    fun applyTagsToFormattedText(
        messageEntities: List<TLRPC.MessageEntity>,
        originalMessage: CharSequence,
        notTranslate: Boolean = true,
        newlineToBr: Boolean = true,
        filter: EntityFilter? = null,
        escapeText: Boolean = true,
    ): String {
        // An entity is kept when "matches any listed type" equals isInclusion, so inclusion keeps
        // only those types and exclusion drops them. A null filter keeps the whole list.
        val entities = filter?.let { filterConfig ->
            messageEntities.filter {
                filterConfig.isInclusion == filterConfig.types.any { predicate ->
                    predicate.isInstance(it)
                }
            }
        } ?: messageEntities

        val events = mutableListOf<TagEvent>()
        entities.forEach { entity ->
            val start = entity.offset
            val end = entity.offset + entity.length

            // Zero-length, negative or overflowing spans are skipped and produce no tags, so their
            // text is still copied untagged. They are logged only when logs are enabled.
            if (start >= 0 && end <= originalMessage.length && start < end) {
                // Each event carries both bounds of its entity so compareEvents can break ties at
                // equal positions.
                events += TagEvent(start, true, entity, start, end)
                events += TagEvent(end, false, entity, start, end)
            } else {
                if (StorageGateway.isLogsEnabled()) {
                    Timber.d(
                        "[Translation] invalid entity bounds | " +
                            "start: $start, end: $end, messageLength: ${originalMessage.length}",
                    )
                }
            }
        }

        // The order here decides nesting. Without sorting, tags would be emitted in entity-list
        // order and text positions would go backwards.
        events.sortWith(::compareEvents)

        val result = StringBuilder()
        var currentPosition = 0

        events.forEach { event ->
            if (event.position > currentPosition) {
                result.append(originalMessage.subSequence(currentPosition, event.position).toString().let { if (escapeText) escapeHtml(it) else it })
                currentPosition = event.position
            }

            if (event.isStart) {
                result.append(getOpenTag(event.entity, originalMessage, notTranslate))
            } else {
                result.append(getCloseTag(event.entity, notTranslate))
            }
        }

        // Copies whatever follows the last event, or the whole message when no valid entity
        // exists.
        if (currentPosition < originalMessage.length) {
            result.append(originalMessage.subSequence(currentPosition, originalMessage.length).toString().let { if (escapeText) escapeHtml(it) else it })
        }

        // Runs after escaping, so the inserted <br> tags are not themselves escaped. It applies to
        // the entire result, attribute values included.
        return result.toString().let {
            if (newlineToBr) {
                it.replace("\n", "<br>")
            } else {
                it
            }
        }
    }

    /**
     * Returns the visible text and entities whose offsets index into that text. Whitespace runs
     * are collapsed because parseNode uses TextNode.text().
     */
    fun extractEntities(htmlContent: String): Pair<String, ArrayList<TLRPC.MessageEntity>> {
        // fixHtmlText first turns raw newlines into <br>, so line breaks survive the whitespace
        // collapsing as "\n" characters.
        val document = Jsoup.parseBodyFragment(fixHtmlText((htmlContent)))
        document.outputSettings().prettyPrint(false)

        val entities = mutableListOf<TLRPC.MessageEntity>()
        // Parsing starts at offset 0; the final offset equals the text length and is not needed.
        val (text, _) = parseNodes(document.body().childNodes(), 0, entities)

        return text to entities.toArrayList()
    }

    /**
     * A null input gives null. The text keeps its original whitespace, and duplicate entities are
     * dropped before spans are attached to a SpannableStringBuilder.
     */
    @JvmStatic
    fun mapHtmlToFormattedText(content: String?): CharSequence? {
        return content?.let {
            val (textWithNewLines, entities) = extractEntitiesPreserveNewLines(it)
            val deduplicated = removeDuplicates(entities)
            SpannableStringBuilder(textWithNewLines).apply {
                MessageObject.addEntitiesToText(this, deduplicated, true, false, false, false)
            }
        }
    }

    /**
     * Entities are detected from the sequence itself, and only Url and TextUrl survive the filter.
     * Text is neither escaped nor given <br>, and no notranslate spans are added. The result is
     * the original text with links wrapped in <a href> tags.
     */
    @JvmStatic
    fun mapFormattedTextToHtml(content: CharSequence): String {
        val entities = extractEntitiesFromCharSequence(content)
        val linkTypes = listOf(TLRPC.TL_messageEntityUrl::class, TLRPC.TL_messageEntityTextUrl::class)
        return applyTagsToFormattedText(
            messageEntities = entities,
            originalMessage = content,
            notTranslate = false,
            newlineToBr = false,
            filter = EntityFilter(linkTypes, isInclusion = true),
            escapeText = false,
        )
    }

    /**
     * Only newlines change. <, > and & stay as they are, so the input must already be valid markup
     * text.
     */
    fun prepareSimpleTextToHtml(text: String): String {
        return text.replace("\n", "<br>")
    }

    /**
     * Only the exact sequence <br> becomes a newline, and it does so before unescaping. That way
     * an escaped "&lt;br&gt;" stays visible text.
     */
    fun convertHtmlToSimpleText(text: String): String {
        return text
            .replace("<br>", "\n")
            .let { Entities.unescape(it) }
    }

    /**
     * Null or empty input gives "". Input without entities is only escaped with newlines turned
     * into <br/>. Otherwise tags are placed into per-index buckets and merged while each character
     * is escaped.
     */
    fun renderHtml(sequence: CharSequence?, list: List<TLRPC.MessageEntity>?): String {
        if (sequence.isNullOrEmpty()) {
            return ""
        }

        val text = sequence.toString()
        if (list.isNullOrEmpty()) {
            return escapeRawWithNewLines(text)
        }

        // Outer entities (same offset, longer length) come first
        val entities = list.filter { entity ->
            val length = entity.length
            // Drops empty and out-of-range entities. The sort puts lower offsets first and, at
            // equal offsets, longer entities first, so outer tags open before inner ones.
            length > 0 && entity.offset >= 0 && entity.offset + length <= text.length
        }.sortedWith(compareBy<TLRPC.MessageEntity>({ it.offset }, { -it.length }))

        // Has one extra slot so entities ending exactly at text.length have somewhere to put their
        // close tag.
        val openTags = Array(text.length + 1) { StringBuilder() }
        val closeTags = Array(text.length + 1) { StringBuilder() }
        entities.forEach { entity ->
            val openTag = htmlOpenTagFor(entity, text) ?: return@forEach
            val closeTag = htmlCloseTagFor(entity) ?: return@forEach
            openTags[entity.offset].append(openTag)
            // Close tags are prepended so the entity processed later (the inner one) closes first.
            // For bold 0..5 and italic 2..5, slot 5 holds "</em></strong>".
            closeTags[entity.offset + entity.length].insert(0, closeTag)
        }

        // At each index, pending closes come before new opens and then the escaped character.
        // After the final close tags, newlines become <br/>.
        return buildString(text.length + 64) {
            text.indices.forEach { index ->
                if (closeTags[index].isNotEmpty()) {
                    append(closeTags[index])
                }
                if (openTags[index].isNotEmpty()) {
                    append(openTags[index])
                }
                appendEscapedHtmlChar(this, text[index])
            }
            if (closeTags[text.length].isNotEmpty()) {
                append(closeTags[text.length])
            }
        }.replace("\n", "<br/>")
    }

    /**
     * Each character is escaped one at a time through appendEscapedHtmlChar, so existing entities
     * such as "&amp;" are escaped again.
     */
    fun escapeHtml(raw: String): String {
        return buildString(raw.length) {
            raw.forEach { appendEscapedHtmlChar(this, it) }
        }
    }

    /**
     * Example: bullets "x", header "H", summary "S" gives "<b>x<br>H</b><br><bq>S</bq>". These are
     * the same tags createEntityFromElement reads back as bold and blockquote. The arguments are
     * inserted without escaping.
     */
    fun wrapSummaryText(bullets: String?, headerText: String, summaryText: String): String {
        return buildString {
            append(wrapWithTag(buildString { if (bullets != null) append("$bullets<br>"); append(headerText) }, "b"))
            append("<br>")
            append(wrapWithTag(summaryText, "bq"))
        }
    }

    /**
     * Types are matched with isInstance, so subclasses of a listed type match too.
     */
    class EntityFilter(
        val types: List<KClass<out TLRPC.MessageEntity>>,
        val isInclusion: Boolean,
    )

    /**
     * The same as extractEntities, except that TextNode.wholeText keeps every whitespace
     * character. Offsets therefore count spaces exactly as they appear in the markup.
     */
    private fun extractEntitiesPreserveNewLines(html: String): Pair<String, ArrayList<TLRPC.MessageEntity>> {
        val document = Jsoup.parseBodyFragment(fixHtmlText(html))
        document.outputSettings().prettyPrint(false)

        val entities = mutableListOf<TLRPC.MessageEntity>()
        val (text, _) = parseNodes(document.body().childNodes(), 0, entities, true)

        return text to entities.toArrayList()
    }

    private fun extractEntitiesFromCharSequence(content: CharSequence): ArrayList<TLRPC.MessageEntity> {
        val entities = MediaDataController.getInstance(staticCurrentAccount)
            .getEntities(arrayOf(content), true)
        // The detected list may hold several equal entities, so it is deduplicated before use.
        return removeDuplicates(entities)
    }

    /**
     * Two entities are treated as duplicates when their class, offset, length and url all match.
     * The first one is kept and order is preserved. Bold and italic over the same span both stay,
     * but two bolds over it collapse into one.
     */
    private fun removeDuplicates(entities: ArrayList<TLRPC.MessageEntity>): ArrayList<TLRPC.MessageEntity> {
        val seen = hashSetOf<Pair<Class<*>, Triple<Int, Int, String?>>>()
        val result = mutableListOf<TLRPC.MessageEntity>()

        for (entity in entities) {
            val key = entity.javaClass to Triple(entity.offset, entity.length, entity.url)
            if (seen.add(key)) {
                result += entity
            }
        }

        return ArrayList(result)
    }

    /**
     * Positions are never negative here, so subtraction cannot overflow.
     */
    private fun compareEvents(a: TagEvent, b: TagEvent): Int {
        if (a.position != b.position) {
            return a.position - b.position
        }

        // At the same position, closes sort before opens, which gives "</b><i>" for adjacent spans
        // instead of overlapping tags.
        if (a.isStart != b.isStart) {
            return if (a.isStart) {
                1
            } else {
                -1
            }
        }

        // Among opens at one position, the one ending later comes first, so it is the outer tag.
        // Among closes, the one starting later comes first, so it is the inner tag.
        return if (a.isStart) {
            b.endPosition - a.endPosition
        } else {
            b.startPosition - a.startPosition
        }
    }

    /**
     * Maps each entity to its short tag, with attributes inserted unescaped. Unmapped types give
     * "", so their text is still copied.
     */
    private fun getOpenTag(
        entity: TLRPC.MessageEntity,
        message: CharSequence,
        notTranslate: Boolean,
    ): String {
        // Code, mentions, hashtags and cashtags are wrapped in a notranslate span
        var isNotTranslateExceptionTag = false
        val tag = when (entity) {
            is TLRPC.TL_messageEntityBold -> "b"
            is TLRPC.TL_messageEntityItalic -> "i"
            is TLRPC.TL_messageEntityUnderline -> "u"
            is TLRPC.TL_messageEntityStrike -> "s"
            is TLRPC.TL_messageEntitySpoiler -> "spoiler"
            is TLRPC.TL_messageEntityBlockquote -> "bq"
            is TLRPC.TL_messageEntityTextUrl -> "a".addAttribute("href", entity.url)
            is TLRPC.TL_messageEntityPre -> "pre".addAttribute("lang", entity.language)
            is TLRPC.TL_messageEntityCustomEmoji -> "cem".addAttribute("id", entity.document_id.toString())
            is TLRPC.TL_messageEntityMentionName -> "nme".addAttribute("id", entity.user_id.toString())
            is TLRPC.TL_messageEntityCashtag -> {
                isNotTranslateExceptionTag = true
                "cashtag"
            }
            is TLRPC.TL_messageEntityCode -> {
                isNotTranslateExceptionTag = true
                "code"
            }
            is TLRPC.TL_messageEntityMention -> {
                isNotTranslateExceptionTag = true
                "me"
            }
            is TLRPC.TL_messageEntityHashtag -> {
                isNotTranslateExceptionTag = true
                "h"
            }
            is TLRPC.TL_messageEntityUrl -> {
                // When url is null, the covered text is used. The bounds were already checked in
                // applyTagsToFormattedText, so subSequence stays in range.
                val url = entity.url ?: message.subSequence(
                    entity.offset,
                    (entity.offset + entity.length),
                ).toString()
                "a".addAttribute("href", url)
            }
            is TLRPC.TL_messageEntityBotCommand -> "cmd"
            is TLRPC.TL_messageEntityEmail -> "email"
            is TLRPC.TL_messageEntityPhone -> "phone"
            is TLRPC.TL_messageEntityUnknown -> "unknown"
            else -> null
        }?.createOpenTag().orEmpty()

        // The span opens inside the entity tag, giving "<code><span class=\"notranslate\">".
        return if (isNotTranslateExceptionTag && notTranslate) {
            "${tag}<span class=\"notranslate\">"
        } else {
            tag
        }
    }

    /**
     * Must stay symmetric with getOpenTag. A type mapped on one side but not the other would leave
     * an unbalanced tag.
     */
    private fun getCloseTag(
        entity: TLRPC.MessageEntity,
        notTranslate: Boolean,
    ): String {
        var isNotTranslateExceptionTag = false
        val tag = when (entity) {
            is TLRPC.TL_messageEntityBold -> "b"
            is TLRPC.TL_messageEntityItalic -> "i"
            is TLRPC.TL_messageEntityUnderline -> "u"
            is TLRPC.TL_messageEntityStrike -> "s"
            is TLRPC.TL_messageEntitySpoiler -> "spoiler"
            is TLRPC.TL_messageEntityBlockquote -> "bq"
            is TLRPC.TL_messageEntityCode -> {
                isNotTranslateExceptionTag = true
                "code"
            }
            is TLRPC.TL_messageEntityPre -> "pre"
            is TLRPC.TL_messageEntityTextUrl -> "a"
            is TLRPC.TL_messageEntityCashtag -> {
                isNotTranslateExceptionTag = true
                "cashtag"
            }
            is TLRPC.TL_messageEntityMention -> {
                isNotTranslateExceptionTag = true
                "me"
            }
            is TLRPC.TL_messageEntityHashtag -> {
                isNotTranslateExceptionTag = true
                "h"
            }
            is TLRPC.TL_messageEntityUrl -> "a"
            is TLRPC.TL_messageEntityBotCommand -> "cmd"
            is TLRPC.TL_messageEntityEmail -> "email"
            is TLRPC.TL_messageEntityPhone -> "phone"
            is TLRPC.TL_messageEntityUnknown -> "unknown"
            is TLRPC.TL_messageEntityCustomEmoji -> "cem"
            is TLRPC.TL_messageEntityMentionName -> "nme"
            else -> null
        }?.createCloseTag().orEmpty()

        // The span closes before the entity tag, which mirrors the opening order.
        return if (isNotTranslateExceptionTag && notTranslate) {
            "</span>${tag}"
        } else {
            tag
        }
    }

    /**
     * Carries a running offset through sibling nodes. It returns their concatenated text together
     * with the offset just past it, counted in UTF-16 chars.
     */
    private fun parseNodes(
        nodes: List<Node>,
        offset: Int,
        entities: MutableList<TLRPC.MessageEntity>,
        preserveNewLines: Boolean = false,
    ): Pair<String, Int> {
        var currentOffset = offset
        val text = buildString {
            nodes.forEach { node ->
                val (nodeText, newOffset) = parseNode(node, currentOffset, entities, preserveNewLines)
                append(nodeText)
                currentOffset = newOffset
            }
        }
        return text to currentOffset
    }

    /**
     * Text nodes add their length, and <br> adds one "\n". Elements are parsed through their
     * children first, so the entity covers exactly the children's text. Other nodes, such as
     * comments, add nothing.
     */
    private fun parseNode(
        node: Node,
        offset: Int,
        entities: MutableList<TLRPC.MessageEntity>,
        preserveNewLines: Boolean,
    ): Pair<String, Int> {
        when (node) {
            is TextNode -> {
                val text = if (preserveNewLines) node.wholeText else node.text()
                return text to (offset + text.length)
            }

            is Element -> {
                if (node.tagName().equalsIgnoreCase("br")) {
                    return "\n" to (offset + 1)
                }

                val (text, newOffset) = parseNodes(node.childNodes(), offset, entities, preserveNewLines)
                val entity = createEntityFromElement(node)
                // Elements with empty content or unknown tags add no entity. Children are added
                // before their parent: "<b>ab<i>cd</i></b>" yields italic(2,2) and then bold(0,4).
                if (entity != null && text.isNotEmpty()) {
                    entity.offset = offset
                    entity.length = text.length
                    entities += entity
                }

                return text to newOffset
            }

            else -> return "" to offset
        }
    }

    /**
     * An <a> without href gives null, so its text is kept without a link. Non-numeric ids make
     * toLongOrNull return null, which is then passed through orZero.
     */
    private fun createEntityFromElement(element: Element): TLRPC.MessageEntity? {
        return when (element.tagName()) {
            "b" -> TLRPC.TL_messageEntityBold()
            "i" -> TLRPC.TL_messageEntityItalic()
            "u" -> TLRPC.TL_messageEntityUnderline()
            "s" -> TLRPC.TL_messageEntityStrike()
            "spoiler" -> TLRPC.TL_messageEntitySpoiler()
            "bq" -> TLRPC.TL_messageEntityBlockquote()
            "a" -> element.attr("href").takeIf { it.isNotEmpty() }?.let {
                TLRPC.TL_messageEntityTextUrl().apply { url = it }
            }
            "pre" -> TLRPC.TL_messageEntityPre().apply { language = element.attr("lang") }
            "cem" -> TLRPC.TL_messageEntityCustomEmoji().apply {
                document_id = element.attr("id").toLongOrNull().orZero()
            }
            "nme" -> TLRPC.TL_messageEntityMentionName().apply {
                user_id = element.attr("id").toLongOrNull().orZero()
            }
            "code" -> TLRPC.TL_messageEntityCode()
            "me" -> TLRPC.TL_messageEntityMention()
            "h" -> TLRPC.TL_messageEntityHashtag()
            "cashtag" -> TLRPC.TL_messageEntityCashtag()
            "email" -> TLRPC.TL_messageEntityEmail()
            "phone" -> TLRPC.TL_messageEntityPhone()
            "cmd" -> TLRPC.TL_messageEntityBotCommand()
            "unknown" -> TLRPC.TL_messageEntityUnknown()
            else -> null
        }
    }

    // Moves whitespace out of notranslate spans and normalizes spacing inside tags
    private fun fixHtmlText(html: String): String {
        // Matches whitespace between a closing span and the next closing tag. The replacement
        // moves that whitespace after the tag.
        val spanWithSpaces = "(</span>)(\\s+)(</\\w+>)".toRegex()
        // Matches whitespace between an attribute-free opening tag and a notranslate span. The
        // replacement moves that whitespace before the tag. Example: "<code> <span
        // class=\"notranslate\">x" becomes " <code><span class=\"notranslate\">x".
        val tagWithSpacesSpan = "(<(\\w+)>)(\\s+)(<span class=\"notranslate\">)".toRegex()

        // The regexes run before the tag-space trims, because those trims would change what they
        // match. Bullets become "-" and newlines become <br>, so line breaks survive Jsoup
        // parsing.
        return html
            .replace(tagWithSpacesSpan) { matchResult -> "${matchResult.groupValues[3]}${matchResult.groupValues[1]}${matchResult.groupValues[4]}" }
            .replace(spanWithSpaces) { matchResult -> "${matchResult.groupValues[1]}${matchResult.groupValues[3]}${matchResult.groupValues[2]}" }
            .replace("</ ", "</")
            .replace("< ", "<")
            .replace(" >", ">")
            .replace("\u2022", "-")
            .replace("\n", "<br>")
    }

    private fun String.createOpenTag() = "<$this>"

    private fun String.createCloseTag() = "</$this>"

    /**
     * The value is not escaped, so a quote inside it ends the attribute early.
     */
    private fun String.addAttribute(name: String, value: String) = "$this $name=\"$value\""

    private fun wrapWithTag(content: String, tag: String): String {
        return "${tag.createOpenTag()}$content${tag.createCloseTag()}"
    }

    /**
     * Emits standard HTML with url and text attributes escaped. Url, Email, Phone and Mention take
     * their target from the covered text, not from entity.url. Mentions lose leading '@'.
     * Returning null makes renderHtml skip the entity.
     */
    private fun htmlOpenTagFor(entity: TLRPC.MessageEntity, source: String): String? {
        return when (entity) {
            is TLRPC.TL_messageEntityBold -> "<strong>"
            is TLRPC.TL_messageEntityItalic -> "<em>"
            is TLRPC.TL_messageEntityUnderline -> "<u>"
            is TLRPC.TL_messageEntityStrike -> "<s>"
            is TLRPC.TL_messageEntitySpoiler -> "<span class=\"spoiler\">"
            is TLRPC.TL_messageEntityCode -> "<code>"
            is TLRPC.TL_messageEntityPre -> "<pre>"
            is TLRPC.TL_messageEntityBlockquote -> "<blockquote>"
            is TLRPC.TL_messageEntityTextUrl -> "<a href=\"${escapeHtml(entity.url ?: "")}\">"
            is TLRPC.TL_messageEntityUrl -> "<a class=\"link\" href=\"${escapeHtml(entityText(entity, source))}\">"
            is TLRPC.TL_messageEntityEmail -> "<a class=\"email\" href=\"mailto:${escapeHtml(entityText(entity, source))}\">"
            is TLRPC.TL_messageEntityPhone -> "<a class=\"phone\" href=\"tel:${escapeHtml(entityText(entity, source))}\">"
            is TLRPC.TL_messageEntityMention -> "<a class=\"mention\" href=\"https://t.me/${escapeHtml(entityText(entity, source).trimStart('@'))}\">"
            is TLRPC.TL_messageEntityMentionName -> "<a class=\"mention_name\" href=\"tg://user?id=${entity.user_id}\" data-user-id=\"${entity.user_id}\">"
            is TLRPC.TL_messageEntityHashtag -> "<a class=\"hashtag\">"
            is TLRPC.TL_messageEntityCashtag -> "<a class=\"cashtag\">"
            is TLRPC.TL_messageEntityBotCommand -> "<a class=\"bot_command\">"
            is TLRPC.TL_messageEntityBankCard -> "<a class=\"bank_card\">"
            is TLRPC.TL_messageEntityCustomEmoji -> "<span class=\"emoji\" data-document-id=\"${entity.document_id}\">"
            else -> null
        }
    }

    /**
     * Must cover exactly the types that htmlOpenTagFor covers, because renderHtml drops an entity
     * when either side returns null.
     */
    private fun htmlCloseTagFor(entity: TLRPC.MessageEntity): String? {
        return when (entity) {
            is TLRPC.TL_messageEntityBold -> "</strong>"
            is TLRPC.TL_messageEntityItalic -> "</em>"
            is TLRPC.TL_messageEntityUnderline -> "</u>"
            is TLRPC.TL_messageEntityStrike -> "</s>"
            is TLRPC.TL_messageEntitySpoiler -> "</span>"
            is TLRPC.TL_messageEntityCode -> "</code>"
            is TLRPC.TL_messageEntityPre -> "</pre>"
            is TLRPC.TL_messageEntityBlockquote -> "</blockquote>"
            is TLRPC.TL_messageEntityTextUrl,
            is TLRPC.TL_messageEntityUrl,
            is TLRPC.TL_messageEntityEmail,
            is TLRPC.TL_messageEntityPhone,
            is TLRPC.TL_messageEntityMention,
            is TLRPC.TL_messageEntityMentionName,
            is TLRPC.TL_messageEntityHashtag,
            is TLRPC.TL_messageEntityCashtag,
            is TLRPC.TL_messageEntityBotCommand,
            is TLRPC.TL_messageEntityBankCard,
            -> "</a>"
            is TLRPC.TL_messageEntityCustomEmoji -> "</span>"
            else -> null
        }
    }

    /**
     * Gives "" for spans outside the source, so hrefs become empty instead of throwing.
     */
    private fun entityText(entity: TLRPC.MessageEntity, source: String): String {
        val start = entity.offset
        val end = entity.offset + entity.length
        return if (start >= 0 && end <= source.length && start < end) source.substring(start, end) else ""
    }

    private fun escapeRawWithNewLines(value: String): String {
        return buildString(value.length) {
            value.forEach { appendEscapedHtmlChar(this, it) }
        }.replace("\n", "<br/>")
    }

    /**
     * These five characters cover text content as well as both single- and double-quoted attribute
     * values.
     */
    private fun appendEscapedHtmlChar(builder: StringBuilder, char: Char) {
        when (char) {
            '&' -> builder.append("&amp;")
            '<' -> builder.append("&lt;")
            '>' -> builder.append("&gt;")
            '"' -> builder.append("&quot;")
            '\'' -> builder.append("&#39;")
            else -> builder.append(char)
        }
    }

    /**
     * One boundary of an entity, either its open or close point at position, used by compareEvents
     * to decide tag order.
     */
    private class TagEvent(
        val position: Int,
        val isStart: Boolean,
        val entity: TLRPC.MessageEntity,
        val startPosition: Int,
        val endPosition: Int,
    )
}
