package com.dalsaLix.storage.domain.model.banner

/**
 * Тип промо-баннера.
 */
enum class PromoBannerType {
    APP_REVIEW,
    /**
     * Only one type may hold the shared daily slot.
     */
    STABLE_INVITE,             //Пошаговые приглашения в stable.
    APP_SHARE,                 // share_app — пошаговый кулдаун 2→7→21→60 дней, потолок 90 дн
}
