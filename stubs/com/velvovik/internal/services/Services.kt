// Stand-in for the CAS mediation SDK's shared services: the application context, the log, the
// retry and show delays, the expiry tracker of loaded ads, error reports, the ad registry, and the
// user's privacy state, country and app that bid requests carry. No analytics: reports go to the
// log.
package com.velvovik.internal.services

import android.content.Context
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Log
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.mediation.NetworkUnitInfo
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import java.util.Locale

object Services : DebugUnit {
    /** Messages below this level are not logged. */
    @JvmField
    var logLevel = Log.INFO

    @JvmField
    var initState = 0

    @JvmField
    val extras = HashMap<String, String>()

    @JvmField
    var sdkId: String? = null

    @JvmField
    var totalRevenueMicros = 0L

    @JvmField
    var testMode = false

    /** Screen ad impressions shown in this process. */
    @JvmField
    var impressionCount = 0

    @JvmField
    val contextService = ContextService()

    @JvmField
    val expiryTracker = ExpiryTracker()

    @JvmField
    val consentController = ConsentController()

    /** The user's privacy state, the IAB consent string, the country and the app, for bid requests. */
    @JvmField
    val privacy = PrivacyService()

    @JvmField
    val iab = IabService()

    @JvmField
    val geo = GeoService()

    @JvmField
    val appInfo = AppInfoService()

    val debugUnit: DebugUnit
        get() = this

    val context: Context
        get() = contextService.context ?: throw IllegalStateException("Application context not found")

    override val logTag: String
        get() = "Services"

    @JvmStatic
    fun log(level: Int, unit: DebugUnit, msg: String) {
        if (level >= logLevel) Log.println(level, "CAS.AI", "[${unit.logTag}] $msg")
    }

    @JvmStatic
    fun initContext(context: Context) {
        contextService.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun initialize(context: Context) {
        initContext(context)
        initState = 1
    }

    @JvmStatic
    fun setTestMode(enabled: Boolean) {
        testMode = enabled
    }

    @JvmStatic
    fun isDebugMode(): Boolean = logLevel <= Log.DEBUG

    val isDebugEnabledRuntime: Boolean
        get() = isDebugMode()

    /** Delay before a loaded ad is handed on, and above 60000 a hold on loading: none here. */
    @JvmStatic
    fun getRetryDelay(): Int = 0

    @JvmStatic
    fun getMinShowDelay(): Int = 0

    @JvmStatic
    fun isRestartCheckEnabled(): Boolean = true
}

/** The user's consent as the app set it in CAS.settings, and whether GDPR applies (IAB TCF). */
class PrivacyService {
    val isAppliesGDPR: Boolean
        get() = Services.contextService.context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).getInt("IABTCF_gdprApplies", 0) == 1
        } ?: false

    /** Consent for [network]: true accepted, false denied, null when the app set none. */
    fun getConsentStatus(network: Int): Boolean? = when (CAS.settings.userConsent) {
        1 -> true
        2 -> false
        else -> null
    }
}

/** The IAB TCF consent string that a consent form stored, if any. */
class IabService {
    val tcfConsentString: String?
        get() = Services.contextService.context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).getString("IABTCF_TCString", null)
        }
}

/** The user's country (ISO code) from the device's locale. */
class GeoService {
    val countryCode: String?
        get() = Locale.getDefault().country.uppercase(Locale.ROOT).ifEmpty { null }
}

/** The app's package name and label. */
class AppInfoService {
    val appId: String?
        get() = Services.contextService.context?.packageName

    val appName: String?
        get() = Services.contextService.context?.let { it.applicationInfo.loadLabel(it.packageManager).toString() }
}

/** The consent form the SDK would present itself; this app passes a disabled flow. */
class ConsentController : DebugUnit {
    @Volatile
    var pendingFlow: ConsentFlow? = null

    override val logTag: String
        get() = "Consent"
}


class ExpiryEntry(val ad: MediationAd, val deadline: Long)

/** Loaded ads and the time after which each may no longer be shown. */
class ExpiryTracker {
    val lock = Any()
    val entries = ArrayList<ExpiryEntry>()

    /** Drops the entries of shown or passed ads. */
    fun track(ad: MediationAd) {
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            entries.removeAll { it.ad === ad || it.deadline <= now }
        }
    }

    fun isExpired(ad: MediationAd): Boolean {
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            return entries.any { it.ad === ad && it.deadline <= now }
        }
    }
}

/** An error event of an ad: written to the log. */
class ErrorReport(
    val code: Int,
    val casId: String,
    val message: String?,
    val format: AdFormat,
    val sourceId: Int,
    val unitLabel: String?,
    val type: Int
) : Runnable {
    /** A failure inside the SDK while it served the network unit [networkInfo]. */
    internal constructor(code: Int, casId: String, format: AdFormat, networkInfo: NetworkUnitInfo, error: Throwable) :
        this(code, casId, "${error.message}: ${error.cause ?: ""}", format, networkInfo.source.id, networkInfo.label, 0)

    override fun run() {
        Services.log(Log.WARN, Services, "Error $code ($type) of $format from source $sourceId ${unitLabel.orEmpty()} [$casId] ${message.orEmpty()}")
    }
}

/** The ad requests made in this process, by format. */
object AdRegistry {
    private val formats = HashMap<String, Int>()
    private val views = ArrayList<MediationAdUnitRequest>()

    @JvmStatic
    fun register(context: Context, request: MediationAdUnitRequest) {
        synchronized(this) { views.add(request) }
    }

    @JvmStatic
    fun register(context: Context, formatBit: Int, casId: String) {
        synchronized(this) { formats[casId] = (formats[casId] ?: 0) or formatBit }
    }
}
