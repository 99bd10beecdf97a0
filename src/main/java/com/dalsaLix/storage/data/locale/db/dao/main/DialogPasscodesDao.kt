package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao

@Dao
abstract class DialogPasscodesDao: BaseAccountSettingsDao {

    /**
     * This has the same contract as AlbumsDao; only the table name differs.
     */
    override fun getTableName(): String = "DialogPasscodeConfigDb"

    override fun getSubPrimaryKey(): String = "dialogId"

}
