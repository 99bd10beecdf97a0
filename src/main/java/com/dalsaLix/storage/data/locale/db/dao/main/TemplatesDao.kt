/*
 * Supplies the table name TemplatesDb and sub-key column messageId that BaseAccountSettingsDao
 * asks for, and declares no queries of its own.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao

import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao
import com.dalsaLix.storage.data.locale.db.model.templates.TemplateDbEntity

@Dao
abstract class TemplatesDao: BaseAccountSettingsDao<TemplateDbEntity> {

    override fun getTableName(): String {
        return "TemplatesDb"
    }

    override fun getSubPrimaryKey(): String {
        return "messageId"
    }
}
