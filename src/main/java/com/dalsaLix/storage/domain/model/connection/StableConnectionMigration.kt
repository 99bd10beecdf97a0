package com.dalsaLix.storage.domain.model.connection

internal object StableConnectionMigration {

    /** Если выбор не задан, а ручной режим включён, считаем выбор равным false. */
    fun manualChoice(choice: Boolean?, manual: Boolean): Boolean? = if (choice == null && manual) false else choice

    /**
     * True only when no time has elapsed, the help has not been shown and no choice is set.
     */
    fun isFirstHelpEligible(elapsedMs: Long, shown: Boolean, choice: Boolean?): Boolean = elapsedMs <= 0L && !shown && choice == null
}
