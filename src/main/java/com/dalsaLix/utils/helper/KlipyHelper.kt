package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object KlipyHelper : KoinComponent {

    /**
     * Resolved lazily through Koin on first access, so Koin must be running before isGifsEnabled
     * is called.
     */
    private val appConfigPreference: AppConfigPreferenceHelper by inject()

    /**
     * Whether Klipy GIFs are enabled in the app config.
     */
    @JvmStatic
    fun isGifsEnabled(): Boolean = appConfigPreference.isKlipyGifsEnabled

}
