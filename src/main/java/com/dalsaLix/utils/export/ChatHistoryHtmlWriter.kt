/*
 * Streams the chat as one HTML page through a counting UTF-8 file writer. begin writes the head,
 * the style sheet and the header. Each day divider and each message then appends its own block,
 * and finish closes the page and flushes. Every piece of chat text goes through esc before it is
 * written, except a row's textHtml. writtenBytes flushes first, so it counts what has reached the
 * file so far.
 */
package com.dalsaLix.utils.export

import android.text.TextUtils
import com.dalsaLix.model.export.ChatHistoryExportRequest
import com.dalsaLix.utils.export.model.JsonlMessageRow
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the export as one self-contained HTML page: a header with the chat's name, then the
 * messages with their senders' initials in coloured circles, grouped by day.
 */
class ChatHistoryHtmlWriter(file: File, private val request: ChatHistoryExportRequest) : ChatHistoryExportWriter {

    private val out = CountingFileWriter(file)
    /**
     * Both formatters use the device's locale and default time zone, so the day and time labels
     * follow the device that exports.
     */
    private val dayFormat = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    private fun esc(text: String): String = TextUtils.htmlEncode(text)

    override fun begin() {
        out.writer.write(
            """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>${esc(request.chatTitle)}</title>
<style>
body{font-family:sans-serif;background:#fff;color:#000;margin:0}
.header{background:#517da2;color:#fff;padding:12px 16px;font-size:18px}
.day{text-align:center;color:#888;margin:16px 0 8px}
.message{display:flex;padding:4px 16px}
.avatar{width:40px;height:40px;border-radius:20px;color:#fff;text-align:center;line-height:40px;font-weight:bold;flex:none;margin-right:10px}
.grouped .avatar{visibility:hidden;height:0}
.from{font-weight:bold;color:#3a6d99}
.grouped .from{display:none}
.time{color:#999;font-size:12px;margin-left:8px}
.service{text-align:center;color:#666;margin:8px 0}
.quote{color:#888;border-left:2px solid #3a6d99;padding-left:6px}
.c1{background:#e17076}.c2{background:#faa774}.c3{background:#a695e7}.c4{background:#7bc862}
.c5{background:#6ec9cb}.c6{background:#65aadd}.c7{background:#ee7aae}.c8{background:#f5a66a}
</style></head><body>
<div class="header">${esc(request.chatTitle)}</div>
"""
        )
    }

    override fun writeDateDivider(date: Int) {
        // Dates are unix seconds. Multiplying by 1000L makes the product a Long, since a current
        // timestamp times 1000 overflows an Int.
        out.writer.write("<div class=\"day\">${esc(dayFormat.format(Date(date * 1000L)))}</div>\n")
    }

    override fun write(row: JsonlMessageRow, grouped: Boolean) {
        // A service row gets only a centred line of text, with no avatar, sender or time.
        if (row.type == "service") {
            out.writer.write("<div class=\"service\">${esc(row.serviceText.orEmpty())}</div>\n")
            return
        }
        val w = out.writer
        // The grouped class makes the style sheet hide the avatar and the sender's name. The id is
        // the anchor that reply links below point to.
        w.write("<div class=\"message${if (grouped) " grouped" else ""}\" id=\"message${row.id}\">")
        w.write("<div class=\"avatar c${ChatHistoryAvatarColor.cssClassIndexFor(row.fromId)}\">${esc(ChatHistoryAvatarColor.initialsFor(row.fromName))}</div>")
        w.write("<div class=\"body\"><span class=\"from\">${esc(row.fromName)}</span>")
        w.write("<span class=\"time\">${esc(timeFormat.format(Date(row.date * 1000L)))}</span>")
        row.forwardedFromName?.let { w.write("<div class=\"quote\">${esc(it)}</div>") }
        // A reply is only a back-arrow link to the quoted message's anchor, and it resolves only
        // when that message is in the same page.
        row.replyToMsgId?.let { w.write("<div class=\"quote\"><a href=\"#message$it\">&#8617;</a></div>") }
        // textHtml is taken as markup and written unchanged, and only the plain fallback is
        // escaped. With neither, or with an empty result, no text block is written.
        val text = row.textHtml ?: row.textPlain?.let(::esc)
        if (!text.isNullOrEmpty()) w.write("<div class=\"text\">$text</div>")
        row.stickerAlt?.let { w.write("<div class=\"text\">${esc(it)}</div>") }
        row.transcription?.let { w.write("<div class=\"quote\">${esc(it)}</div>") }
        row.poll?.let { poll ->
            w.write("<div class=\"text\"><b>${esc(poll.question)}</b><ul>")
            poll.options.forEach { option -> w.write("<li>${esc(option.text)} — ${option.voters}</li>") }
            w.write("</ul></div>")
        }
        w.write("</div></div>\n")
    }

    override fun finish() {
        out.writer.write("</body></html>\n")
        out.writer.flush()
    }

    override fun writtenBytes(): Long = out.bytes()

    override fun close() = out.writer.close()
}
