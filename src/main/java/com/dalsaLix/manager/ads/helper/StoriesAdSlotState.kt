/*
 * An immutable snapshot of the inputs the slot policy reads, built by AdsStoriesHelper before each
 * resolve.
 */
package com.dalsaLix.manager.ads.helper

class StoriesAdSlotState(
    val isAdClosed: Boolean,
    val hasAnySubscription: Boolean,
    val isPlacementOpened: Boolean,
    val openedPosition: Int,
    val adsInterval: Int,
    val loadedAdCount: Int,
    val isLoading: Boolean,
    val canShowByTimeout: Boolean,
    val reservedPosition: Int,
    val maxInstantiatedPosition: Int
)
