/*
 * Sort choices for to-dos, each tied to a raw string that can differ from its constant name.
 */
package com.dalsaLix.storage.domain.model.todo

enum class ToDoSortOption(val rawName: String) {
    PRIORITY_HIGH_LOW("PRIORITY_TOP"),
    PRIORITY_LOW_HIGH("PRIORITY_BOTTOM"),
    DATE_TIME("DATETIME"),
    NEWEST_FIRST("LATEST_TOP"),
    OLDEST_FIRST("LATEST_BOTTOM"),
    A_TO_Z("A-Z"),
    Z_TO_A("Z-A"),
    CUSTOM("CUSTOM");

    companion object {
        /**
         * Matches rawName, not the constant name, ignoring case: "a-z" gives A_TO_Z, but "A_TO_Z"
         * gives null.
         */
        fun map(rawName: String): ToDoSortOption? {
            return ToDoSortOption.entries.firstOrNull {
                it.rawName.equals(rawName, ignoreCase = true)
            }
        }
    }
}
