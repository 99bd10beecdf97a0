package com.dalsaLix.utils.export

import com.dalsaLix.model.export.ChatHistoryExportRequest
import com.dalsaLix.utils.export.model.JsonlMessageRow
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Writes the export as one JSON object: the chat's name, id and description and a "messages"
 * array of the rows.
 */
class ChatHistoryJsonWriter(file: File, private val request: ChatHistoryExportRequest) : ChatHistoryExportWriter {

    private val out = CountingFileWriter(file)
    private val json = Json { encodeDefaults = false; explicitNulls = false }
    private var messageCount = 0

    override fun begin() {
        out.writer.write("{\n")
        out.writer.write("  \"name\": ${JsonPrimitive(request.chatTitle)},\n")
        out.writer.write("  \"id\": ${request.dialogId},\n")
        request.description?.let { out.writer.write("  \"description\": ${JsonPrimitive(it)},\n") }
        out.writer.write("  \"messages\": [")
    }

    override fun write(row: JsonlMessageRow, grouped: Boolean) {
        if (messageCount++ > 0) out.writer.write(",")
        out.writer.write("\n    ")
        out.writer.write(json.encodeToString(JsonlMessageRow.serializer(), row))
    }

    /** Days are visible from the message dates, so JSON has no dividers. */
    override fun writeDateDivider(date: Int) = Unit

    override fun finish() {
        out.writer.write("\n  ]\n}\n")
        out.writer.flush()
    }

    override fun writtenBytes(): Long = out.bytes()

    override fun close() = out.writer.close()
}
