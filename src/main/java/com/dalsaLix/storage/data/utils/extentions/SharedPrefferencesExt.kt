/*
 * One-line writers for SharedPreferences, each opening an editor, storing a single value and
 * saving it. All but putStringNow save with apply, which writes to disk in the background, while
 * putStringNow uses commit, which blocks until the write finishes.
 */
package com.dalsaLix.storage.data.utils.extentions

import android.content.SharedPreferences

fun SharedPreferences.putString(key: String, value: String?) {
    edit()
            .putString(key, value)
            .apply()
}

fun SharedPreferences.putStringNow(key: String, value: String?) {
    edit()
            .putString(key, value)
            .commit()
}

fun SharedPreferences.putBoolean(key: String, value: Boolean) {
    edit()
            .putBoolean(key, value)
            .apply()
}

fun SharedPreferences.putInt(key: String, value: Int) {
    edit()
            .putInt(key, value)
            .apply()
}

fun SharedPreferences.putLong(key: String, value: Long) {
    edit()
            .putLong(key, value)
            .apply()
}

fun SharedPreferences.putFloat(key: String, value: Float) {
    edit()
            .putFloat(key, value)
            .apply()
}
