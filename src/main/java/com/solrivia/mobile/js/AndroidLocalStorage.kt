package com.solrivia.mobile.js

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.solrivia.mobile.js.modules.LocalStorageBase

class AndroidLocalStorage(context: Context) : LocalStorageBase() {

  /**
   * Preferences load on first access, not when the storage is constructed.
   */
  private val prefs: SharedPreferences by lazy {
    PreferenceManager.getDefaultSharedPreferences(context)
  }

  override suspend fun setItem(key: String, value: String?) {
    // A null value removes the key, and apply() writes to disk asynchronously.
    prefs.edit().putString(key, value).apply()
  }

  // A value stored under the key with another type is dropped and read as absent.
  override suspend fun getItem(key: String): String? =
    try {
      prefs.getString(key, null)
    } catch (e: ClassCastException) {
      prefs.edit().remove(key).apply()
      null
    }
}
