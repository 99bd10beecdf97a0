/*
 * Abstract type with no members, so only a concrete subclass can be created.
 */
package com.dalsaLix.storage.data.locale.db.model.todo

abstract class ToDoRecommendedFolderDbEntity
