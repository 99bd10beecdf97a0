/*
 * Builds a DeviceData snapshot of screen, build, locale, network and identifier details.
 * getDeviceData fetches the advertising ID and then the App Set ID, each inside its own IO block
 * and one after the other. It then reads the user agent, display metrics, build fields, telephony
 * and connectivity state on the caller's context. Lookups that fail or give no usable ID go
 * through reportIdUnavailable, which logs a session event at most once per identifier and failure
 * kind, tracked in a set shared by every instance. The advertising ID is also stored in
 * InitParamsHolder.ifa as a side effect.
 */
package com.solrivia.mobile.ads

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.solrivia.ktx.nullIfEmpty
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SdkPlugin
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads everything through the given Context; sdkPlugin supplies only the mediation source.
 */
class AndroidDeviceDataService(
    internal val context: Context,
    private val sdkPlugin: SdkPlugin
) : DeviceDataService {

    override suspend fun getDeviceData(): DeviceData {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Starts as true, so a lookup that throws leaves the result with limited tracking and no
        // ID.
        var limitAdTrackingEnabled = true
        var adId: String? = null
        withContext(Dispatchers.IO) {
            @Suppress("TooGenericExceptionCaught")
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                adId = realAdIdOrNull(adInfo.id)
                // A missing or invalid identifier is reported as limit-ad-tracking.
                limitAdTrackingEnabled = adId == null || adInfo.isLimitAdTrackingEnabled
                // Share the advertising ID with the SDK; stays null when it is unavailable.
                InitParamsHolder.ifa = adId
                if (adId == null) {
                    // The detail string records the platform's limit flag next to the missing ID.
                    reportIdUnavailable(
                        identifier = "gaid",
                        detail = "limitAdTracking=${adInfo.isLimitAdTrackingEnabled}"
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown ahead of the generic catch so coroutine cancellation is not treated as
                // a missing ID and logged.
                throw e
            } catch (e: Exception) {
                // Advertising ID unavailable; continue without it.
                InitParamsHolder.ifa = null
                // Passing the error gives a different dedup key from the null-ID report above, so
                // both can be logged once each.
                reportIdUnavailable(identifier = "gaid", error = e)
            }
        }

        // App Set ID and its scope, fetched from Google Play services.
        var appSetIdValue: String? = null
        // Stays null together with the ID when the lookup fails.
        var appSetIdScopeValue: Int? = null
        withContext(Dispatchers.IO) {
            @Suppress("TooGenericExceptionCaught")
            try {
                // Tasks.await blocks the thread until the Play services task completes, which is
                // why this runs on the IO dispatcher.
                val info = Tasks.await(AppSet.getClient(context).appSetIdInfo)
                appSetIdValue = info.id
                appSetIdScopeValue = info.scope
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // App Set ID unavailable; continue without it.
                reportIdUnavailable(identifier = "app_set_id", error = e)
            }
        }

        // Any exception from the WebView lookup falls back to a minimal string built from the OS
        // release.
        val userAgent = try {
            WebSettings.getDefaultUserAgent(this.context)
        } catch (e: Exception) {
            "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE})"
        }

        // Width and height are physical pixels; getScreenVirtualWidthAndHeight returns dp values
        // instead.
        val pxRatio = context.resources.displayMetrics.density
        val pxWidth = context.resources.displayMetrics.widthPixels
        val pxHeight = context.resources.displayMetrics.heightPixels
        val make = Build.MANUFACTURER
        val model = Build.MODEL
        val hardware = Build.HARDWARE
        val os = "android"
        val osVersion = Build.VERSION.RELEASE
        val language = Locale.getDefault().language
        val mccMnc = getMccMnc(telephonyManager)?.nullIfEmpty()
        val carrier = telephonyManager.networkOperatorName
        // Null when network-state permission is missing or nothing is connected.
        val connectionType = getConnectionType()

        // The App Set ID fills both uniqueIdentifier and appSetId.
        return DeviceData(
            pxRatio = pxRatio,
            pxWidth = pxWidth,
            pxHeight = pxHeight,
            make = make,
            model = model,
            hardware = hardware,
            os = os,
            osVersion = osVersion,
            language = language,
            userAgent = userAgent,
            mccMnc = mccMnc,
            carrier = carrier,
            connectionType = connectionType,
            adId = adId,
            limitAdTrackingEnabled = limitAdTrackingEnabled,
            uniqueIdentifier = appSetIdValue,

            mediationSource = sdkPlugin.mediationSource,

            appSetId = appSetIdValue,
            appSetIdScope = appSetIdScopeValue
        )
    }

    /**
     * The first three characters become the MCC and the rest the MNC, e.g. "310260" gives
     * "310-260". Any code of three characters or fewer, including empty, gives null.
     */
    private fun getMccMnc(telephonyManager: TelephonyManager): String? {
        val networkOperator: String = telephonyManager.networkOperator

        // check that network operator is a valid length before substringing
        if (networkOperator.isNotEmpty() && networkOperator.length > 3) {
            val mcc = networkOperator.substring(0, 3)
            val mnc = networkOperator.substring(3)
            return "$mcc-$mnc"
        }

        return null
    }

    private fun getConnectionType(): Int? {
        val connectivityManager =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without ACCESS_NETWORK_STATE the network is treated as absent instead of risking a
        // security exception.
        val activeNetwork: NetworkInfo? =
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
                    PackageManager.PERMISSION_GRANTED
            ) {
                connectivityManager.activeNetworkInfo
            } else {
                null
            }

        // For example, a connected TYPE_WIFI or TYPE_ETHERNET network gives 2, and a connected
        // TYPE_MOBILE_HIPRI network gives 3.
        return if (activeNetwork != null && activeNetwork.isConnected) {
            // Mobile networks map to the unknown-generation cellular type, everything else to WiFi
            when (activeNetwork.type) {
                ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_MOBILE_DUN,
                ConnectivityManager.TYPE_MOBILE_HIPRI,
                ConnectivityManager.TYPE_MOBILE_MMS,
                ConnectivityManager.TYPE_MOBILE_SUPL -> CONNECTION_TYPE_CELL_UNKNOWN_G
                else -> CONNECTION_TYPE_WIFI
            }
        } else {
            null
        }
    }

    private fun reportIdUnavailable(identifier: String, error: Exception? = null, detail: String = "") {
        // Returns before the key is recorded, so a call made while no SDK instance exists does not
        // use up the one report.
        val instance = SolriviaMobileInternal.instance ?: return
        // Keys look like "gaid:false" or "gaid:true". The detail is not part of the key, so a
        // later null ID with a different limit flag is not logged again.
        val dedupKey = "$identifier:${error != null}"
        // add returns false when the key is already present, and the synchronized set makes that
        // check and insert atomic across threads.
        if (!reportedIdFailureSet.add(dedupKey)) return
        try {
            val hasAdIdPermission = context.checkCallingOrSelfPermission(AD_ID_PERMISSION) ==
                PackageManager.PERMISSION_GRANTED
            // With detail "limitAdTracking=false" this yields "identifier=gaid adIdPermission=true
            // limitAdTracking=false". trim removes the trailing space when detail is empty.
            val suffix = buildString {
                append("identifier=")
                append(identifier)
                append(" adIdPermission=")
                append(hasAdIdPermission)
                append(' ')
                append(detail)
            }.trim()
            // The numeric code 70002 is sent only when an exception caused the report.
            instance.logSessionEvent(
                "device-id-unavailable",
                error?.toString(),
                suffix,
                if (error != null) 70002 else null
            )
        } catch (ignore: Throwable) {
            // ignore
        }
    }

    /**
     * Returns the configuration's width and height in dp, unlike the pixel values used in
     * getDeviceData.
     */
    override fun getScreenVirtualWidthAndHeight(): Pair<Int, Int> {
        val pxWidth = context.resources.configuration.screenWidthDp
        val pxHeight = context.resources.configuration.screenHeightDp

        return Pair(pxWidth, pxHeight)
    }

    companion object {
        const val CONNECTION_TYPE_CELL_UNKNOWN_G: Int = 3
        const val CONNECTION_TYPE_WIFI: Int = 2

        private const val AD_ID_PERMISSION = "com.google.android.gms.permission.AD_ID"

        // Keyed by identifier and whether an exception occurred, so each distinct failure is
        // reported only once.
        private val reportedIdFailureSet: MutableSet<String> =
            Collections.synchronizedSet(mutableSetOf())
    }
}
