/*
 * Stores keyed parameters under lowercased keys behind a single lock, with the map filled lazily
 * through the ensureParameters hook that subclasses may override. Reads, writes and key listing
 * call the hook first whenever the map is still null. The typed getters and isCoreUnit all build
 * on getParameter or getUnitLabel.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.MediationParameters

internal abstract class ParameterStore : MediationParameters {

    var parameters: HashMap<String, Any>? = null
    private val lock = Any()

    final override fun getStrParameter(key: String): String? {
        return getParameter(key)?.toString()
    }

    final override fun getIntParameter(key: String, defValue: Int): Int {
        val obj = getParameter(key)
        return if (obj != null) {
            // Numbers are truncated by toInt and strings are parsed, so "42" gives 42 while "abc"
            // or any other type gives defValue.
            if (obj is Number) obj.toInt() else (obj as? String)?.toIntOrNull() ?: defValue
        } else defValue
    }

    fun getBoolParameter(key: String, defValue: Boolean): Boolean {
        // The -1 sentinel treats negative stored values like missing ones, so "1" gives true, "0"
        // gives false, and absent or -5 gives defValue.
        val value = getIntParameter(key, -1)
        return if (value < 0) defValue else value != 0
    }

    override fun getParameter(key: String): Any? {
        return synchronized(lock) {
            if (parameters == null) {
                ensureParameters()
            }
            parameters?.get(key.lowercase())
        }
    }

    final override fun setParameter(key: String, value: Any?) {
        val lowerKey = key.lowercase()
        synchronized(lock) {
            // A null value removes the key without calling ensureParameters.
            if (value == null) {
                parameters?.remove(lowerKey)
                return
            }
            if (parameters == null) {
                ensureParameters()
            }
            // If the hook leaves the map null, a fresh map is created so the value is still
            // stored.
            if (parameters == null) {
                parameters = HashMap()
            }
            parameters?.put(lowerKey, value)
        }
    }

    fun removeParameter(key: String): Any? {
        return synchronized(lock) {
            // The key is lowercased to match how keys are stored.
            parameters?.remove(key.lowercase())
        }
    }

    override fun getParameterKeys(): Set<String> {
        return synchronized(lock) {
            if (parameters == null) {
                ensureParameters()
            }
            // A copy of the map's keys, not a view.
            parameters?.keys?.toSet() ?: emptySet()
        }
    }

    final override fun isCoreUnit(): Boolean {
        val label = getUnitLabel()
        // The check is case-sensitive, so "CoreX" and "XCore" match but "core" does not.
        return label.startsWith("Core") || label.endsWith("Core")
    }

    open fun ensureParameters() {}
}
