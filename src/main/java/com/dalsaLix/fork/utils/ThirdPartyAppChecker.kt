/*
 * Reports whether a third-party app's package is installed. The package manager is asked once per
 * app. Each answer is cached, including false on any lookup exception, and cache entries are never
 * removed.
 */
package com.dalsaLix.fork.utils

import com.dalsaLix.fork.enums.ThirdPartyApp
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import org.telegram.messenger.ApplicationLoader

object ThirdPartyAppChecker {

    private val installationCache = LinkedHashMap<ThirdPartyApp, Boolean>()

    @JvmStatic
    fun isInstalled(externalApp: ThirdPartyApp): Boolean = installationCache.computeIfAbsent(externalApp) {
        try {
            val packageManager = ApplicationLoader.applicationContext.packageManager
            packageManager.getPackageInfo(externalApp.packageName, 0)
            true
        } catch (e: Exception) {
            timberErr(e)
            false
        }
    }
}
