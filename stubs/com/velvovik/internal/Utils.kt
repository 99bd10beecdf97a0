// Stand-in for the CAS mediation SDK's internal helpers: settings parsing, error logging, owner refs.
package com.velvovik.internal

import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import java.lang.ref.WeakReference
import org.json.JSONObject

object CASUtils {
    /** A unit's settings JSON as a map with lowercase keys; an empty text gives an empty map. */
    @JvmStatic
    fun parseSettings(settings: String): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        if (settings.isBlank()) return map
        val json = JSONObject(settings)
        for (key in json.keys()) map[key.lowercase()] = json.get(key)
        return map
    }

    /** A price for the log: two decimals, such as "1.50". */
    @JvmStatic
    fun formatPrice(price: Double): String = String.format(java.util.Locale.US, "%.2f", price)
}

object StringUtils {
    @JvmStatic
    fun stringBuilderOf(text: String, separator: Char): StringBuilder = StringBuilder(text).append(separator)
}

object ErrorLogger {
    @JvmStatic
    fun log(error: Throwable, message: StringBuilder, unit: DebugUnit, level: Int) {
        Services.log(level, unit, message.append(error.toString()).toString())
    }
}

/** A weak reference to the object that owns an ad. */
class OwnerRef(var ref: WeakReference<Any?>?)
