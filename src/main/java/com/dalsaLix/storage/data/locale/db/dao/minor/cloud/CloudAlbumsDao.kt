/*
 * Room access to stored CloudAlbumDb rows, reusing BaseDao for writes.
 */
package com.dalsaLix.storage.data.locale.db.dao.minor.cloud

import androidx.room.Dao
import androidx.room.Query

import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao
import com.dalsaLix.storage.data.locale.db.model.cloud.CloudAlbumDb

@Dao
abstract class CloudAlbumsDao : BaseDao<CloudAlbumDb> {

    /**
     * Returns the rows as a plain list, not an Rx type, so the read runs on the caller's thread.
     */
    @Query("select * from CloudAlbumDb")
    abstract fun getAllData(): List<CloudAlbumDb?>?
}
