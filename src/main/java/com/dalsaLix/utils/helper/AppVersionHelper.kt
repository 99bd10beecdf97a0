/*
 * Tracks the app's version history and install timing. syncVersionCode moves the stored current
 * code into "previous" when the build version changes, and returns the previous code. The
 * install-time methods read the package info through the application context, and
 * getFirstInstallTime caches what it finds in a field.
 */
package com.dalsaLix.utils.helper

import android.content.pm.PackageManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.SharedConfig

object AppVersionHelper: KoinComponent {

    private val preferenceHelper by inject<PreferenceHelper>()

    /**
     * -1 means no install time has been cached yet.
     */
    private var firstInstallTime: Long = -1

    @JvmStatic
    fun syncVersionCode(): Int {
        val versionCode = SharedConfig.buildVersion()
        if (versionCode <= 0) {
            // A non-positive build version skips the update and returns the stored previous code.
            return preferenceHelper.previousAppVersionCode
        }

        val currentApp = preferenceHelper.currentAppVersionCode

        // Example: stored current is 5 and the build is 6, so previous becomes 5 and current
        // becomes 6. Repeat calls with 6 change nothing and still return 5.
        if (currentApp != versionCode) {
            preferenceHelper.setPreviousAppVersionCode(currentApp)
            preferenceHelper.setCurrentAppVersionCode(versionCode)
        }

        return preferenceHelper.previousAppVersionCode
    }

    @JvmStatic
    fun getFirstInstallTimeOrNull() : Long? {
        val context = ApplicationLoader.applicationContext ?: return null
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    @JvmStatic
    fun isExistingInstall(): Boolean {
        val context = ApplicationLoader.applicationContext ?: return false
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Equal times mean the package was never updated after its first install.
            if (packageInfo.lastUpdateTime > packageInfo.firstInstallTime) {
                return true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // ignored
        }

        return false
    }

    @JvmStatic
    fun getFirstInstallTime(): Long {
        if (this.firstInstallTime != -1L) return firstInstallTime
        getFirstInstallTimeOrNull()?.let {
            this.firstInstallTime = it
            return it
        }

        // The current time is not cached, so later calls retry the lookup.
        return now()
    }
}
