/*
 * Specializes BaseAccountSettingsDao for filter customizations by returning FilterSettingsDb as
 * its table and filterId as its sub primary key column.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao
import com.dalsaLix.storage.data.locale.db.model.filter.FilterCustomizationDbEntity

@Dao
abstract class FilterCustomizationsDao :
    BaseAccountSettingsDao<FilterCustomizationDbEntity> {

    override fun getTableName(): String = "FilterSettingsDb"
    override fun getSubPrimaryKey(): String = "filterId"
}
