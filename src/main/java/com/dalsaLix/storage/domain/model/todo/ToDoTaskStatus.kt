/*
 * Task status parsed leniently from text.
 */
package com.dalsaLix.storage.domain.model.todo

enum class ToDoTaskStatus {
    DONE,
    IN_PROGRESS;

    fun isCompleted(): Boolean = this == DONE

    companion object {
        /**
         * Matches names case-insensitively, so null or unrecognized text falls back to
         * IN_PROGRESS.
         */
        fun map(status: String?): ToDoTaskStatus = entries
            .find { it.name.equals(status, ignoreCase = true) }
            ?: IN_PROGRESS
    }
}
