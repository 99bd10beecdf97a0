package com.solrivia.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/** The SDK's main-thread dispatcher: ad views, dialogs and bridge replies run on it. */
val solriviaMain: MainCoroutineDispatcher
    get() = Dispatchers.Main

/** Wall-clock time in milliseconds, as the SDK stamps its events. */
fun solriviaNowMs(): Long = System.currentTimeMillis()
