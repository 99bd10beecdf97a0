/*
 * Room type converters that store String, Int and Long lists as JSON array text and read them back
 * with the default Json instance.
 */
package com.dalsaLix.storage.data.locale.db.database.converter

import androidx.room.TypeConverter
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Lists of the main database are stored as JSON arrays. Text that can't be read back gives an
 * empty list, so one bad row never fails a whole query.
 */
object AppMainConverter {
    private val stringList = ListSerializer(String.serializer())
    private val intList = ListSerializer(Int.serializer())
    private val longList = ListSerializer(Long.serializer())

    /**
     * listOf('a', 'b') is written as a JSON array of two strings, and an empty list becomes [],
     * which reads back as empty.
     */
    @TypeConverter
    @JvmStatic
    fun convertStringListToString(value: List<String>): String = Json.encodeToString(stringList, value)

    @TypeConverter
    @JvmStatic
    fun convertStringToStringList(value: String): List<String> = decode(value) { Json.decodeFromString(stringList, it) }

    @TypeConverter
    @JvmStatic
    fun convertIntListToString(value: List<Int>): String = Json.encodeToString(intList, value)

    @TypeConverter
    @JvmStatic
    fun convertStringToIntList(value: String): List<Int> = decode(value) { Json.decodeFromString(intList, it) }

    @TypeConverter
    @JvmStatic
    fun convertLongListToString(value: List<Long>): String = Json.encodeToString(longList, value)

    @TypeConverter
    @JvmStatic
    fun convertStringToLongList(value: String): List<Long> = decode(value) { Json.decodeFromString(longList, it) }

    /**
     * Blank text gives an empty list without parsing; otherwise the block decodes it. A
     * SerializationException, which extends IllegalArgumentException, is logged and also yields an
     * empty list. For example, '[1,2]' read as an Int list gives [1, 2], while an array of strings
     * read the same way fails and gives [].
     */
    private inline fun <T> decode(value: String, block: (String) -> List<T>): List<T> = try {
        if (value.isBlank()) emptyList() else block(value)
    } catch (e: IllegalArgumentException) {
        timberErr(e)
        emptyList()
    }
}
