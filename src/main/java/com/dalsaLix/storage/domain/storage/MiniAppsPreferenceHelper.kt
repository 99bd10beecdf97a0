package com.dalsaLix.storage.domain.storage

/**
 * Mini apps state, kept in shared preferences.
 */
interface MiniAppsPreferenceHelper : BasePreferenceHelper {
    /** When the recent mini apps were last synced with Telegram, in ms. */
    var miniAppsSyncingLastTime: Long
}
