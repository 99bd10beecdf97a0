/*
 * Ties the shared account-settings DAO contract to the HistoryDialogDb table, with dialogId as its
 * sub primary key column.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao
import com.dalsaLix.storage.data.locale.db.model.recent_dialogs.RecentDialogDbEntity

@Dao
abstract class RecentDialogsDao : BaseAccountSettingsDao<RecentDialogDbEntity> {

    override fun getTableName() = "HistoryDialogDb"
    override fun getSubPrimaryKey(): String = "dialogId"
}
