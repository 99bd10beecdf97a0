package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import android.content.SharedPreferences
import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.BasePreferenceHelper

/**
 * One shared-preferences file. Account keys begin with the selected account's id, or with the scope
 * when one is given, as the keys by user id and the premium flag migration name them; so a scoped
 * helper reads and writes the values of that account.
 */
abstract class BasePreference(
    preferenceName: String,
    private val telegramGateway: TelegramGateway,
    context: Context,
    private val scope: String? = null,
) : BasePreferenceHelper {

    @get:JvmName("mPrefValue")
    val mPref: SharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

    fun getMPref(): SharedPreferences = mPref

    // Named apart on the JVM from the String.withTgAccount() extension, which has the same signature there.
    @JvmName("withTgAccountOf")
    fun withTgAccount(key: String): String = withPrefix((scope ?: telegramGateway.selectedAccountId).toString(), key)

    fun scopedKey(key: String): String = withTgAccount(key)

    fun withPrefix(prefix: String, key: String): String = "${prefix}_$key"

    fun withEnvironment(key: String): String = withPrefix(EnvironmentManager.environment.name, key)

    override fun String.withTgAccount(): String = withTgAccount(this)

    override fun hasKey(key: String): Boolean = mPref.contains(key)

    override fun remove(key: String) {
        mPref.edit().remove(key).apply()
    }
}
