package com.dalsaLix.utils.export

import com.dalsaLix.utils.export.model.JsonlMessageRow
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer

/**
 * Writes an exported chat to a file, from the oldest message to the newest: begin, then the date
 * dividers and messages, then finish.
 */
interface ChatHistoryExportWriter : Closeable {
    fun begin()

    /** grouped: the message follows one of the same sender, so the sender isn't repeated. */
    fun write(row: JsonlMessageRow, grouped: Boolean)

    /** Starts a new day; date is in unix seconds. */
    fun writeDateDivider(date: Int)

    fun finish()

    fun writtenBytes(): Long
}

/** A UTF-8 writer to file that counts the bytes it has written. */
internal class CountingFileWriter(file: File) {
    private var count = 0L

    private val stream: OutputStream = object : FilterOutputStream(FileOutputStream(file)) {
        override fun write(b: Int) {
            out.write(b)
            count++
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            count += len
        }
    }

    val writer: Writer = OutputStreamWriter(stream, Charsets.UTF_8).buffered()

    fun bytes(): Long {
        writer.flush()
        return count
    }
}
