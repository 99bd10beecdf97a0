package com.dalsaLix.storage.domain.model.banner

import kotlinx.serialization.Serializable

/**
 * Прогресс пошагового промо-баннера.
 *
 * Поля:
 *  - [step]: 0-based индекс ступени текущей лесенки.
 *
 *  - [seenDay]: дата day-epoch, когда баннер показался, но ответа ещё нет.
 *    -1L, если показа без ответа нет.
 *
 *  - [lastDay]: дата последнего ответа (или пропущенного показа) на ступени.
 *    Кулдаун следующей ступени считается от [lastDay]. -1L по умолчанию.
 *
 *  - [sharedDay]: день последней отправки приглашения. -1L, если отправки не было.
 */
@Serializable
data class PromoBannerProgress(
    val step: Int = 0,
    val seenDay: Long = -1L,
    val lastDay: Long = -1L,
    val sharedDay: Long = -1L,
)
