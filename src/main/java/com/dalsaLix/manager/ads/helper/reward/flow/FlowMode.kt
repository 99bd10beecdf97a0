package com.dalsaLix.manager.ads.helper.reward.flow

/**
 * Mode of [com.dalsaLix.manager.ads.helper.reward.flow.FullscreenPriceRace].
 *
 * NORMAL — the race decides what to show by price.
 * PRELOAD_ONLY — both types are loaded in the background, nothing is shown by price.
 */
enum class FlowMode {
    /**
     * Only NORMAL passes appliesTo, and only PRELOAD_ONLY passes preloadsBoth.
     */
    NORMAL,
    PRELOAD_ONLY,
}
