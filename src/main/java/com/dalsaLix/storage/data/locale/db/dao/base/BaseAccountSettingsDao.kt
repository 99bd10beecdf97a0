package com.dalsaLix.storage.data.locale.db.dao.base

import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Each implementation supplies its own table and key names, so raw queries can be built against
 * that table.
 */
interface BaseAccountSettingsDao<T> {

    fun getTableName() : String

    fun getSubPrimaryKey() : String

    fun getUserData(sql: SupportSQLiteQuery): List<T>

    fun insertOrReplace(list: List<T>)

    fun deleteUserDataByPrimaryKeys(sql: SupportSQLiteQuery): Int

    fun clearUserData(sql: SupportSQLiteQuery): Int
}
