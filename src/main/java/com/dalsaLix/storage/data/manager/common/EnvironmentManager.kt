package com.dalsaLix.storage.data.manager.common

import android.os.Process
import com.dalsaLix.storage.domain.model.common.Environment
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext

/**
 * The backend environment (production or stage) that the app talks to. It is stored in
 * PreferenceHelper; switching it restarts the app.
 */
object EnvironmentManager : KoinComponent {

    private val preferenceHelper: PreferenceHelper by inject()
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()

    /** Before Koin starts nothing is stored yet, so the default environment applies. */
    val environment: Environment
        get() = if (GlobalContext.getOrNull() == null) Environment.PRODUCTION else preferenceHelper.environment

    fun isProductionActive(): Boolean = environment == Environment.PRODUCTION

    @get:JvmName("currentEnvironmentInfoValue")
    val currentEnvironmentInfo: EnvironmentInfo
        get() = when (environment) {
            Environment.PRODUCTION -> EnvironmentInfo(
                adsConfigRefreshTimeInMinutes = 60,
                hintDefaultShowsCount = 3,
                bannerDelayMinutes = 60 * 24,
            )
            Environment.STAGE -> EnvironmentInfo(
                adsConfigRefreshTimeInMinutes = 5,
                hintDefaultShowsCount = 3,
                bannerDelayMinutes = 5,
            )
        }

    fun getCurrentEnvironmentInfo(): EnvironmentInfo = currentEnvironmentInfo

    fun switchEnvironmentTo(environment: Environment) {
        if (environment == this.environment) return
        preferenceHelper.environment = environment
        exit()
    }

    /** Ends the process, so that the next start reads every setting again. */
    fun exit() {
        Process.killProcess(Process.myPid())
    }

    class EnvironmentInfo(
        val adsConfigRefreshTimeInMinutes: Long,
        val hintDefaultShowsCount: Int,
        val bannerDelayMinutes: Long,
    ) {
        val walletBotUsername: String
            get() = appConfigPreferenceHelper.walletBotUsername

        val walletAppLink: String
            get() = appConfigPreferenceHelper.walletAppLink
    }
}
