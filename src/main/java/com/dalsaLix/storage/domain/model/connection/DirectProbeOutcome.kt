package com.dalsaLix.storage.domain.model.connection

/**
 * Итог пробы прямого пути: прошла, провалилась или ничего не доказала.
 */
enum class DirectProbeOutcome {
    PASS,
    FAIL,
    /**
     * INCONCLUSIVE neither earns a block nor moves the verdict to SUSPECT.
     */
    INCONCLUSIVE,
}
