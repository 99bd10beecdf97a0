package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao

import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao

@Dao
internal abstract class HiddenDialogsDao : BaseAccountSettingsDao {
    /**
     * Settings for this DAO live in HiddenChatsDb, with dialogId as the sub primary key.
     */
    override fun getTableName() = "HiddenChatsDb"

    override fun getSubPrimaryKey() = "dialogId"
}
