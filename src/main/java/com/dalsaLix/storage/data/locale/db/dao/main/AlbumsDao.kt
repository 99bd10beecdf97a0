/*
 * Binds BaseAccountSettingsDao to AlbumDbEntity by naming the AlbumsDb table and the dialogId
 * column as its sub primary key.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao
import com.dalsaLix.storage.data.locale.db.model.albums.AlbumDbEntity

@Dao
abstract class AlbumsDao: BaseAccountSettingsDao<AlbumDbEntity> {

    override fun getTableName(): String = "AlbumsDb"

    override fun getSubPrimaryKey(): String = "dialogId"

}
