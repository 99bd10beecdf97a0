/*
 * Room DAO for recommended to-do folders. It inherits its operations from `BaseDao` and adds only
 * a tagged logger.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao

import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao
import com.dalsaLix.storage.data.locale.db.model.todo.ToDoRecommendedFolderDbEntity
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

@Dao
abstract class ToDoRecommendedFoldersDao : BaseDao<ToDoRecommendedFolderDbEntity> {

    private val toDoLogger = TaggedTimber("TODO DAO")

}
