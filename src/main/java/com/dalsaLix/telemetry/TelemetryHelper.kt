package com.dalsaLix.telemetry

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/**
 * Central point for Telemetry (Firebase) integration.
 * Collection is enabled ONLY when the APK signature is verified as authentic.
 */
object TelemetryHelper {

    /**
     * Written by init and read by isEnabled, possibly from different threads; stays false until
     * init has run.
     */
    @Volatile
    private var signatureValid = false

    @JvmStatic
    fun init(context: Context) {
        signatureValid = SignatureVerifier.isAuthentic(context)
        if (signatureValid) {
            // Collection is switched on only here; a failed check leaves the Crashlytics setting
            // as it was.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        } else {
            Timber.d("[Telemetry] Signature verification failed, collection disabled")
        }
    }

    /**
     * Returns true only when telemetry collection is permitted (signature valid).
     */
    @JvmStatic
    fun isEnabled() : Boolean = signatureValid
}
