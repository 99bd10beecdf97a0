/*
 * Specializes BaseAccountSettingsDao for translation settings by returning
 * DialogTranslationSettingsDb as its table and dialogId as its sub primary key column.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao
import com.dalsaLix.storage.data.locale.db.model.translation.DialogTranslationDbEntity

@Dao
abstract class DialogTranslationsDao :
    BaseAccountSettingsDao<DialogTranslationDbEntity> {

    override fun getTableName(): String = "DialogTranslationSettingsDb"
    override fun getSubPrimaryKey(): String = "dialogId"
}
