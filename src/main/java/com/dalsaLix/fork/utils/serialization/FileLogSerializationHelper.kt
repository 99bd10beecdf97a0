/*
 * Turns Telegram TL objects and TL errors into compact JSON strings for logs, with
 * TLObjectSerializer doing the field-by-field encoding. Field names placed in privateFields are
 * left out by that serializer. A null input returns null, and if encoding throws, the object's own
 * toString is returned instead.
 */
package com.dalsaLix.fork.utils.serialization

import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.contextual
import org.telegram.tgnet.TLObject
import org.telegram.tgnet.TLRPC

@OptIn(ExperimentalSerializationApi::class)
object FileLogSerializationHelper {

    @JvmStatic
    var privateFields = HashSet<String>()

    /**
     * Built on first use; encodeDefaults off and no pretty printing keep each log entry short.
     */
    private val json by unsafeLazy {
        Json {
            prettyPrint = false
            ignoreUnknownKeys = true
            encodeDefaults = false
            isLenient = true
            serializersModule = SerializersModule {
                contextual(TLObjectSerializer)
            }
        }
    }

    fun toJson(obj: TLObject?): String? {
        if (obj == null) return null

        return try {
            json.encodeToString(TLObjectSerializer, obj)
        } catch (e: Exception) {
            obj.toString()
        }
    }

    fun toJson(tlError: TLRPC.TL_error?): String? {
        if (tlError == null) return null

        return try {
            json.encodeToString(TLObjectSerializer, tlError)
        } catch (e: Exception) {
            tlError.toString()
        }
    }
}
