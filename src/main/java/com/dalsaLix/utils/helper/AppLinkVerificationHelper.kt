package com.dalsaLix.utils.helper

import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.os.Build
import org.telegram.messenger.ApplicationLoader

/**
 * Whether the user should be asked to let the app open its links: from Android 12 on, links open
 * in the app only once the user has selected its domains.
 */
object AppLinkVerificationHelper {

    @JvmStatic
    fun shouldAskVerification(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val context = ApplicationLoader.applicationContext
        val manager = context.getSystemService(DomainVerificationManager::class.java) ?: return false
        val state = try {
            manager.getDomainVerificationUserState(context.packageName)
        } catch (e: Exception) {
            null
        } ?: return false
        return state.isLinkHandlingAllowed &&
            state.hostToStateMap.values.any { it == DomainVerificationUserState.DOMAIN_STATE_NONE }
    }
}
