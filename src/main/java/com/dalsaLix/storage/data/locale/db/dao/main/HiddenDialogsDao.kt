/*
 * Room DAO that ties BaseAccountSettingsDao to the HiddenChatsDb table, with dialogId as the key
 * that goes alongside the account.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao

import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao
import com.dalsaLix.storage.data.locale.db.model.hidden_dialogs.HiddenDialogDbEntity

@Dao
internal abstract class HiddenDialogsDao : BaseAccountSettingsDao<HiddenDialogDbEntity> {
    override fun getTableName() = "HiddenChatsDb"

    override fun getSubPrimaryKey() = "dialogId"
}
