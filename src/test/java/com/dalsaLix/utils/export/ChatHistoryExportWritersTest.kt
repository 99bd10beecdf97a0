/*
 * Writes a fixed four-message chat to a temporary file with each writer, in the order begin, a
 * date divider whenever the day changes, one write per message, then finish. Each file is checked
 * against the writer's own byte count. The JSON test parses the file back as one object. The HTML
 * test looks for escaped text, a grouped sender, a reply anchor, a poll line and the day markers.
 * Two further tests call the entity segmenter directly on overlapping and co-starting entities.
 */
package com.dalsaLix.utils.export

import com.dalsaLix.model.export.ChatHistoryExportFormat
import com.dalsaLix.model.export.ChatHistoryExportRequest
import com.dalsaLix.utils.export.model.JsonTextEntity
import com.dalsaLix.utils.export.model.JsonlMessageRow
import com.dalsaLix.utils.export.model.PollData
import com.dalsaLix.utils.export.model.PollOption
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.tgnet.TLRPC

/** A chat exported to each format the way the export service drives the writers. */
@RunWith(RobolectricTestRunner::class)
class ChatHistoryExportWritersTest {

    /**
     * Unix seconds. The day index 1_700_000_000 / 86_400 is 19675 with 80_000 seconds left over,
     * so adding 10 or 20 stays on that day, while adding 86_400 moves to day 19676.
     */
    private val day = 1_700_000_000

    /**
     * A service row, two messages from sender 7 where the second replies to the first, and a poll
     * from sender 8 on the next day.
     */
    private val rows = listOf(
        JsonlMessageRow(id = 1, date = day, type = "service", serviceText = "Ann created the group"),
        JsonlMessageRow(
            id = 2, date = day + 10, fromId = 7, fromName = "Ann Lee", textPlain = "a <b> & c",
            textEntities = listOf(JsonTextEntity("plain", "a <b> & c")),
        ),
        JsonlMessageRow(id = 3, date = day + 20, fromId = 7, fromName = "Ann Lee", textPlain = "second", replyToMsgId = 2),
        JsonlMessageRow(
            id = 4, date = day + 86_400, fromId = 8, fromName = "Bob",
            poll = PollData("Lunch?", true, false, false, listOf(PollOption("Yes", 2, true, false)), 2),
        ),
    )

    private fun export(format: ChatHistoryExportFormat): Pair<String, Long> {
        val file = File.createTempFile("export", ".out")
        // The quoted title and the negative id test the escaping in the HTML and the round trip of
        // the raw values in the JSON.
        val request = ChatHistoryExportRequest(dialogId = -100L, chatTitle = "Team \"A\"", description = "notes", format = format)
        val writer: ChatHistoryExportWriter = when (format) {
            ChatHistoryExportFormat.HTML -> ChatHistoryHtmlWriter(file, request)
            ChatHistoryExportFormat.JSON -> ChatHistoryJsonWriter(file, request)
        }
        writer.use {
            it.begin()
            var prev: JsonlMessageRow? = null
            for (row in rows) {
                // A divider goes before the first row and wherever the integer day index changes.
                // With these rows that is before messages 1 and 4, which gives the two day markers
                // the HTML test expects.
                if (prev == null || prev.date / 86_400 != row.date / 86_400) it.writeDateDivider(row.date)
                // Only message 3 can be grouped: message 2 follows the service row, and message 4
                // has a different sender than message 3.
                it.write(row, prev != null && prev.fromId == row.fromId && prev.type == "default" && row.type == "default")
                prev = row
            }
            it.finish()
            // The file is read after finish but before use closes the writer, so finish must leave
            // every byte on disk.
            return file.readText() to it.writtenBytes()
        }
    }

    @Test
    fun jsonExportIsOneObjectWithEveryMessage() {
        val (text, bytes) = export(ChatHistoryExportFormat.JSON)
        // toByteArray encodes in UTF-8, so the writer's count must be in UTF-8 bytes. This matters
        // in the HTML, where the dash in the poll line is more than one byte.
        assertEquals(text.toByteArray().size.toLong(), bytes)
        val root = JSONObject(text)
        // The JSON keeps the title's quotes as they are; the HTML test expects them as &quot;.
        assertEquals("Team \"A\"", root.getString("name"))
        assertEquals(-100L, root.getLong("id"))
        assertEquals("notes", root.getString("description"))
        val messages = root.getJSONArray("messages")
        // The service row is a message too, so all four come out.
        assertEquals(4, messages.length())
        assertEquals("service", messages.getJSONObject(0).getString("type"))
        assertEquals("a <b> & c", messages.getJSONObject(1).getString("textPlain"))
        assertEquals(2, messages.getJSONObject(2).getInt("replyToMsgId"))
        assertEquals("Lunch?", messages.getJSONObject(3).getJSONObject("poll").getString("question"))
    }

    @Test
    fun htmlExportEscapesTextGroupsSendersAndDividesDays() {
        val (text, bytes) = export(ChatHistoryExportFormat.HTML)
        assertEquals(text.toByteArray().size.toLong(), bytes)
        assertTrue(text.startsWith("<!DOCTYPE html>"))
        assertTrue(text.contains("<title>Team &quot;A&quot;</title>"))
        // Two day markers, one for each distinct day index.
        assertEquals(2, Regex("class=\"day\"").findAll(text).count())
        assertTrue(text.contains("<div class=\"service\">Ann created the group</div>"))
        assertTrue(text.contains("a &lt;b&gt; &amp; c"))
        // Together with the line above, this shows <, > and & were escaped and none of the raw
        // text survives.
        assertFalse(text.contains("a <b> & c"))
        assertTrue(text.contains("<div class=\"message\" id=\"message2\"><div class=\"avatar c"))
        // AL is built from the first letters of "Ann Lee".
        assertTrue(text.contains(">AL</div>"))
        // Message 3 carries the grouped class because it follows message 2 from the same sender.
        assertTrue(text.contains("<div class=\"message grouped\" id=\"message3\">"))
        // Message 3's reply points at message 2's element id.
        assertTrue(text.contains("<a href=\"#message2\">"))
        // The poll's only option with its vote count of 2.
        assertTrue(text.contains("<li>Yes — 2</li>"))
        assertTrue(text.trimEnd().endsWith("</body></html>"))
    }

    @Test
    fun segmenterSplitsTextIntoRunsAndSkipsOverlaps() {
        val bold = TLRPC.TL_messageEntityBold().apply { offset = 0; length = 5 }
        val link = TLRPC.TL_messageEntityTextUrl().apply { offset = 6; length = 4; url = "https://x.test" }
        val inner = TLRPC.TL_messageEntityItalic().apply { offset = 7; length = 2 }
        // The entities are passed out of order, yet the runs come out by offset. Bold covers 0 to
        // 5 and the link covers 6 to 10. The italic at 7 to 9 lies inside the link and is dropped,
        // so the gaps " " and " end" become plain runs.
        val segments = ChatHistoryJsonEntitySegmenter.segment("Hello link end", listOf(inner, link, bold))
        assertEquals(listOf("bold", "plain", "text_link", "plain"), segments.map { it.type })
        assertEquals(listOf("Hello", " ", "link", " end"), segments.map { it.text })
        assertEquals("https://x.test", segments[2].href)
    }

    @Test
    fun segmenterKeepsTheOuterRunOfEntitiesStartingTogether() {
        val inner = TLRPC.TL_messageEntityItalic().apply { offset = 6; length = 2 }
        val link = TLRPC.TL_messageEntityTextUrl().apply { offset = 6; length = 4; url = "https://x.test" }
        // Both entities start at offset 6, and the link (length 4) wins over the italic (length
        // 2). "Hello " before it becomes a plain run.
        val segments = ChatHistoryJsonEntitySegmenter.segment("Hello link end", listOf(inner, link))
        assertEquals(listOf("plain", "text_link", "plain"), segments.map { it.type })
        assertEquals(listOf("Hello ", "link", " end"), segments.map { it.text })
    }
}
