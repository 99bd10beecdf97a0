/*
 * Room table holding one passcode record per account and dialog, keyed by user_id plus dialog_id.
 * The passcode is stored only as hash and salt strings, next to its type, fingerprint and lock
 * flags, failed-attempt count and timing values. Every field is a plain column, and no checking or
 * conversion happens in this class.
 */
package com.dalsaLix.storage.data.locale.db.model.dialog_passcodes

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "dialog_passcodes",
    indices = [
        Index("user_id"),
        Index("dialog_id"),
    ],
    primaryKeys = ["user_id", "dialog_id"],
)
data class DialogPasscodeDbEntity(
    @ColumnInfo("user_id")
    val userId: Long,
    @ColumnInfo("dialog_id")
    val dialogId: Long,
    @ColumnInfo("type")
    val type: Int,
    @ColumnInfo("hash")
    val hash: String,
    @ColumnInfo("salt")
    val salt: String,
    @ColumnInfo("is_use_fingerprint")
    val isUseFingerprint: Boolean,
    @ColumnInfo("is_locked")
    val isLocked: Boolean,
    @ColumnInfo("bad_passcode_tries")
    val badPasscodeTries: Int,
    @ColumnInfo("time_in_ms")
    val passcodeRetryInMs: Long,
    @ColumnInfo("last_uptime_millis")
    val lastUptimeMillis: Long,
    @ColumnInfo("second_to_timeout")
    val timeout: Int,
    @ColumnInfo("last_accept_time")
    val lastAcceptedTime: Int,
) {
    companion object
}
