package com.dalsaLix.storage.domain.model.todo

enum class ToDoPriority {
    HIGH,
    MEDIUM,
    LOW,
    NONE;

    companion object {
        /**
         * Ignores case; null or unknown text falls back to NONE.
         */
        fun fromRaw(raw: String?): ToDoPriority =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: NONE
    }
}

/** The priority picked in the to-do menus; the same values as ToDoPriority. */
typealias Priority = ToDoPriority
