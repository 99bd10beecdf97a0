/*
 * Runs an SQL query against store.d and returns its single numeric result as an Int, or 0 if there
 * is no database or the query throws SQLiteException.
 */
package com.inmobi.media

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteException

class ll(val store: ul, val sql: String) : suspend () -> Int {
    override suspend fun invoke(): Int {
        val database = store.d ?: return 0

        return try {
            // longForQuery reads the first column of the first row, and toInt keeps only the low
            // 32 bits, so values above Int.MAX_VALUE wrap.
            DatabaseUtils.longForQuery(database, sql, null).toInt()
        } catch (e: SQLiteException) {
            e.message
            0
        }
    }
}
