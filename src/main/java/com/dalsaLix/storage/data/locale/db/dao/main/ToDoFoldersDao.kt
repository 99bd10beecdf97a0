package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao
import com.dalsaLix.storage.data.locale.db.model.todo.ToDoFolderDbEntity
import com.dalsaLix.storage.data.locale.db.model.todo.ToDoInviteLinkDbEntity
import com.dalsaLix.storage.domain.utils.system.StorageGateway

import io.reactivex.Flowable

import timber.log.Timber

@Dao
abstract class ToDoFoldersDao : BaseDao<ToDoFolderDbEntity> {

    @Transaction
    open fun upsertFolder(folder: ToDoFolderDbEntity) {
        if (StorageGateway.isLogsEnabled) {
            Timber.d("[TODO] upsertFolder() | folder: $folder")
        }
        val existing = getFolderSync(
            userId = folder.userId,
            folderId = folder.folderId,
            smartFolder = folder.smartFolder,
            name = folder.name,
            createdBy = folder.createdBy
        )
        if (existing != null) {
            updateFolder(folder)
        } else {
            insertFolder(folder)
        }
    }

    @Query("SELECT * FROM ToDoFolderDb WHERE additional_id = 1 LIMIT 1")
    abstract fun getFolderByFolderId(userId: Long, folderId: String): ToDoFolderDbEntity?

    @Transaction
    open fun removeInviteLinkLocally(userId: Long, folderId: String, linkId: String) {
        val folder = getFolderByFolderId(userId, folderId) ?: return
        val updatedLinks = folder.inviteLinks.filterNot { it.id == linkId }
        if (updatedLinks.size != folder.inviteLinks.size) {
            updateFolderLinks(
                userId = folder.userId,
                folderId = folder.folderId,
                smartFolder = folder.smartFolder,
                name = folder.name,
                createdBy = folder.createdBy,
                inviteLinks = updatedLinks
            )
        }
    }

    /**
     * REPLACE means an insert whose primary key conflicts overwrites the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertFolder(folder: ToDoFolderDbEntity)

    /**
     * ABORT makes a constraint violation during the update fail the call and roll back its
     * statement.
     */
    @Update(entity = ToDoFolderDbEntity::class, onConflict = OnConflictStrategy.ABORT)
    abstract fun updateFolder(folder: ToDoFolderDbEntity)

    @Query("UPDATE ToDoFolderDb SET inviteLinks = :inviteLinks WHERE additional_id = 1 AND userId = :userId")
    abstract fun updateFolderLinks(
        userId: Long, folderId: String, smartFolder: String, name: String, createdBy: String,
        inviteLinks: List<ToDoInviteLinkDbEntity>
    )

    @Delete
    abstract fun deleteFolders(folders: List<ToDoFolderDbEntity>)

    @Query("DELETE FROM ToDoFolderDb WHERE userId = :userId")
    abstract fun deleteAllFoldersByUserId(userId: Long)

    @Query("DELETE FROM ToDoFolderDb WHERE additional_id = 1 AND userId = :userId ")
    abstract fun deleteFolder(userId: Long, folderId: String)


    /**
     * Ordered by `orderIndex` ascending. The Flowable variant below runs the same query and emits
     * again whenever the table changes.
     */
    @Query("SELECT * FROM ToDoFolderDb WHERE userId = :userId ORDER BY orderIndex ASC")
    abstract fun getFolders(userId: Long): List<ToDoFolderDbEntity>

    @Query("SELECT * FROM ToDoFolderDb WHERE userId = :userId ORDER BY orderIndex ASC")
    abstract fun getFoldersFlowable(userId: Long): Flowable<List<ToDoFolderDbEntity>>

    @Query("SELECT COUNT(*) FROM ToDoFolderDb WHERE userId = :userId ORDER BY orderIndex ASC")
    abstract fun getFoldersCount(userId: Long): Int

    @Query("SELECT * FROM ToDoFolderDb WHERE additional_id = 1 AND userId = :userId AND folderId = :folderId LIMIT 1")
    abstract fun getFolderFlowable(
        userId: Long, folderId: String, smartFolder: String, name: String, createdBy: String
    ): Flowable<ToDoFolderDbEntity>

    @Query("SELECT * FROM ToDoFolderDb WHERE additional_id = 1 AND userId = :userId AND folderId = :folderId LIMIT 1")
    abstract fun getFolderSync(
        userId: Long, folderId: String, smartFolder: String, name: String, createdBy: String
    ): ToDoFolderDbEntity?

    @Transaction
    open fun upsertFolders(userId: Long, folders: List<ToDoFolderDbEntity>) {
        if (folders.isEmpty()) {
            deleteAllFoldersByUserId(userId)
            return
        }
        val storedFolders = getFolders(userId)
        if (storedFolders.isNotEmpty()) {
            val incomingCompositeFolderIds = folders.mapTo(HashSet()) { it.compositeId }
            storedFolders
                .filter { it.compositeId !in incomingCompositeFolderIds }
                .let { if (it.isNotEmpty()) deleteFolders(it) }
        }
        val storedFoldersMap = storedFolders.associateBy { it.compositeId }
        folders.forEach { folder ->
            when (val stored = storedFoldersMap[folder.compositeId]) {
                null -> insertFolder(folder)
                // Uses `equals` against the stored entity, so an unchanged folder causes no write.
                folder -> Unit
                else -> updateFolder(folder)
            }
        }
    }

}
