/*
 * Factory helpers for lazy delegates: an unsynchronized lazy for single-thread use, and resettable
 * lazies that default to the manager held by an MVP fragment's or bottom sheet's base delegate.
 */
package com.dalsaLix.utils.extentions.delegate

import com.dalsaLix.ui.base.mvp.MvpBottomSheet
import com.dalsaLix.ui.base.mvp.MvpFragment

fun <T> unsafeLazy(init: () -> T) = lazy(LazyThreadSafetyMode.NONE) { init() }

fun <T> MvpFragment.resettableLazy(
    manager: ResettableLazyManager = mvpBaseDelegate.resettableLazyManager,
    init: () -> T
) = ResettableLazy(manager, init)

fun <T> MvpBottomSheet.resettableLazy(
    manager: ResettableLazyManager = mvpBaseDelegate.resettableLazyManager,
    init: () -> T
) = ResettableLazy(manager, init)
