package com.dalsaLix.storage.domain.utils.system

import timber.log.Timber
import java.io.File

/**
 * A Timber tree that appends each log line to a file. Planting one makes the network request log
 * go to that file too.
 */
class FileLogger(private val file: File) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        synchronized(this) {
            file.appendText("${System.currentTimeMillis()} $priority ${tag.orEmpty()} $message\n")
            t?.stackTraceToString()?.let { if (!message.contains(it)) file.appendText(it + "\n") }
        }
    }
}
