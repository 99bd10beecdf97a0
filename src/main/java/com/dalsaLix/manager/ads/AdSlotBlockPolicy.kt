package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.model.advertisement.AdSlotBlockReason

/**
 * Порядок важен: «стоп-гейты» (placement/min_unread/cooldown/TG-реклама) проверяются ДО
 * учёта лимита показов и timeout'а за слот.
 */
object AdSlotBlockPolicy {
    /**
     * Принимает источники состояния лямбдами: каждая вычисляется, только если до её
     * гейта дошла очередь.
     */
    fun resolve(
        isStopped: Boolean,
        isPlacementEnabled: Boolean,
        loadedAdCount: () -> Number,
        isDailyLimitExceeded: () -> Boolean,
        isInterpostForDialog: () -> Boolean,
        isChatsListLimitReached: () -> Boolean,
        canShowByTimeout: () -> Boolean,
        isMinUnreadReached: () -> Boolean,
        isDialogCooldownActive: () -> Boolean,
        isPlacementDailyLimitReached: () -> Boolean,
        isTelegramAdPresent: () -> Boolean,
    ): ResolvedSlotBlock {
        // Plain flags go first, so no lambda runs when stopped or disabled.
        if (isStopped) return ResolvedSlotBlock(AdSlotBlockReason.STOPPED)
        if (!isPlacementEnabled) return ResolvedSlotBlock(AdSlotBlockReason.PLACEMENT_DISABLED)
        // Реклама Telegram уже есть: кэш и таймаут не трогаем.
        if (isTelegramAdPresent()) return ResolvedSlotBlock(AdSlotBlockReason.TG_AD_PRESENT)
        // Непрочитанных меньше `min_unread`: кэш и таймаут не трогаем.
        if (!isMinUnreadReached()) return ResolvedSlotBlock(AdSlotBlockReason.MIN_UNREAD_NOT_REACHED)
        // Диалоговый кулдаун: кэш и таймаут не трогаем.
        if (isDialogCooldownActive()) return ResolvedSlotBlock(AdSlotBlockReason.DIALOG_COOLDOWN)
        // Read once, before the daily-limit gate, because that gate's timeout flag depends on it.
        val interpostForDialog = isInterpostForDialog()
        // The daily limit also blocks inter-post; only this gate and the empty cache can ask for a
        // timeout bootstrap.
        if (isDailyLimitExceeded()) return blocked(AdSlotBlockReason.DAILY_LIMIT, interpostForDialog, canShowByTimeout)

        // Лимиты показов placement'а и списка чатов к inter-post'у не относятся.
        if (!interpostForDialog) {
            if (isPlacementDailyLimitReached()) return ResolvedSlotBlock(AdSlotBlockReason.PLACEMENT_DAILY_LIMIT)
            if (isChatsListLimitReached()) return ResolvedSlotBlock(AdSlotBlockReason.CHATS_LIST_LIMIT)
        }

        // toInt() truncates, so any count below 1, such as 0.7, counts as an empty cache.
        if (loadedAdCount().toInt() == 0) return blocked(AdSlotBlockReason.CACHE_EMPTY, interpostForDialog, canShowByTimeout)
        // Inter-post пропускает таймаут, но не пустой кэш — без рекламы нечего показать.
        if (interpostForDialog) return ResolvedSlotBlock(AdSlotBlockReason.NONE)
        // Reached only outside inter-post with ads loaded; the timeout is the last gate.
        if (!canShowByTimeout()) return ResolvedSlotBlock(AdSlotBlockReason.TIMEOUT_INTERVAL)
        return ResolvedSlotBlock(AdSlotBlockReason.NONE)
    }

    // Запуск таймаута нужен, только если это не inter-post и таймаут ещё не истёк.
    private fun blocked(
        reason: AdSlotBlockReason,
        interpostForDialog: Boolean,
        canShowByTimeout: () -> Boolean,
    ): ResolvedSlotBlock = ResolvedSlotBlock(
        reason = reason,
        isBlockedByShowInterval = !interpostForDialog && !canShowByTimeout(),
    )
}
