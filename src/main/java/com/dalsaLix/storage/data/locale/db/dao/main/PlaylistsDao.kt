package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao

import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao

@Dao
internal abstract class PlaylistsDao : BaseAccountSettingsDao {
    /**
     * Settings for this DAO live in PlaylistsDb, with dialogId as the sub primary key.
     */
    override fun getTableName() = "PlaylistsDb"

    override fun getSubPrimaryKey() = "dialogId"
}
