/*
 * Binds BaseAccountSettingsDao to DialogPasscodeDbEntity by naming the DialogPasscodeConfigDb
 * table and the dialogId column as its sub primary key.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao
import com.dalsaLix.storage.data.locale.db.model.dialog_passcodes.DialogPasscodeDbEntity

@Dao
abstract class DialogPasscodesDao: BaseAccountSettingsDao<DialogPasscodeDbEntity> {

    override fun getTableName(): String = "DialogPasscodeConfigDb"

    override fun getSubPrimaryKey(): String = "dialogId"

}
