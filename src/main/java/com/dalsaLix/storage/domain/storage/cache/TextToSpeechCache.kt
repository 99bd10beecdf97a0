package com.dalsaLix.storage.domain.storage.cache

import com.dalsaLix.storage.domain.gateway.TelegramGateway
import java.io.File
import java.security.MessageDigest

/**
 * Spoken audio kept in the app's cache folder, one file per provider [type] and text, so the
 * same text is not synthesized or downloaded twice. Files of a type are named "<type>_<hash>.<ext>".
 */
class TextToSpeechCache(private val telegramGateway: TelegramGateway) {

    private val directory: File
        get() = File(telegramGateway.getCacheDirectory(), "tts").apply { mkdirs() }

    fun getFile(type: String, corpus: CharSequence, extension: String): File? =
        fileOf(type, corpus, extension).takeIf { it.exists() }

    fun getFile(fileName: String): File? = File(directory, fileName).takeIf { it.exists() }

    fun createFile(type: String, corpus: CharSequence, extension: String): File =
        fileOf(type, corpus, extension).apply { if (!exists()) createNewFile() }

    fun createFile(fileName: String): File = File(directory, fileName).apply { if (!exists()) createNewFile() }

    /** Deletes every file of the provider [type]. */
    fun clear(type: String) {
        directory.listFiles { file -> file.name.startsWith("${type}_") }?.forEach { it.delete() }
    }

    private fun fileOf(type: String, corpus: CharSequence, extension: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(corpus.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(directory, "${type}_$hash.$extension")
    }
}
