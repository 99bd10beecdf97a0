/*
 * Pure functions that decide where the single stories ad page goes and how story indices map
 * around it, where -1 means there is no slot. An existing slot is kept while it still fits. A new
 * one is placed after the opened story, the interval and every page already created.
 */
package com.dalsaLix.manager.ads.helper

import kotlin.math.max

object StoriesAdSlotPolicy {

    fun resolveReservedPosition(
        storiesCount: Int,
        state: StoriesAdSlotState
    ): Int {
        // Any one of these blocks the slot outright.
        if (
            state.isAdClosed ||
            state.hasAnySubscription ||
            !state.isPlacementOpened
        ) {
            return -1
        }
        if (state.openedPosition < 0) return -1
        val existingPosition = state.reservedPosition
        // 1. Если слот уже зарезервирован, пытаемся его сохранить.
        if (existingPosition != -1) {
            return keepReservedPositionIfPossible(
                storiesCount = storiesCount,
                state = state
            )
        }
        // 2. Не создаём новый резерв, если показ запрещён таймаутом или нет ни загруженной, ни загружающейся рекламы.
        if (!canReserveNewSlot(state)) return -1
        // 3. Слот не раньше openedPosition + adsInterval и только после уже созданных страниц.
        val startPosition = max(
            state.openedPosition + state.adsInterval,
            max(
                state.openedPosition + 1,
                state.maxInstantiatedPosition + 1
            )
        )

        return if (startPosition.isSlotWithinBounds(storiesCount)) {
            startPosition
        } else {
            -1
        }
    }

    private fun keepReservedPositionIfPossible(
        storiesCount: Int,
        state: StoriesAdSlotState
    ): Int {
        if (!state.reservedPosition.isSlotWithinBounds(storiesCount)) {
            return -1
        }
        // A slot whose page is already created is kept even once new reservations are blocked, so
        // a page that is already built keeps its ad.
        if (canReserveNewSlot(state) || state.maxInstantiatedPosition >= state.reservedPosition) {
            return state.reservedPosition
        }

        return -1
    }

    private fun canReserveNewSlot(state: StoriesAdSlotState): Boolean =
        state.canShowByTimeout && (state.loadedAdCount > 0 || state.isLoading)

    private fun Int.isSlotWithinBounds(storiesCount: Int): Boolean =
        this in 1..(storiesCount - 1)

    fun countAdsForStoriesBeforePosition(
        storiesPosition: Int,
        reservedAdPosition: Int
    ): Int = if (reservedAdPosition != -1 && storiesPosition >= reservedAdPosition) {
        1
    } else {
        0
    }

    fun resolvePagerPositionForDataIndex(
        dataPosition: Int,
        reservedAdPosition: Int
    ): Int = if (reservedAdPosition != -1 && dataPosition >= reservedAdPosition) {
        // Example with the slot at 3: data index 2 stays 2, and data index 3 moves to 4.
        dataPosition + 1
    } else {
        dataPosition
    }

    fun shouldShowAdsStoryForPosition(pagePosition: Int, reservedAdPosition: Int): Boolean =
        reservedAdPosition != -1 && pagePosition == reservedAdPosition
}
