/*
 * Room DAO that ties BaseAccountSettingsDao to the PlaylistsDb table, with dialogId as the key
 * that goes alongside the account.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao

import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao
import com.dalsaLix.storage.data.locale.db.model.music.MusicPlaylistDbEntity

@Dao
internal abstract class PlaylistsDao : BaseAccountSettingsDao<MusicPlaylistDbEntity> {
    override fun getTableName() = "PlaylistsDb"

    override fun getSubPrimaryKey() = "dialogId"
}
