/*
 * Gathers device, battery, screen, network and motion-sensor readings plus a device identifier for
 * advertising and referral use. startSensorTracking registers one shared listener for the
 * accelerometer and gyroscope, whose callbacks cache the latest x, y, z readings; getAdDeviceInfo
 * combines those cached values with fresh battery, charging and brightness reads into an
 * AdDeviceInfo, and stopSensorTracking unregisters and drops the cache. getDevice walks a chain of
 * identifier sources and persists a generated UUID as the last fallback so the result stays stable
 * across calls.
 */
package com.dalsaLix.utils.helper

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.storage.data.utils.extentions.generateUuid
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.data.utils.system.AdIdProvider
import com.dalsaLix.storage.domain.model.advertisement.AdDeviceInfo
import com.dalsaLix.storage.domain.model.advertisement.AdSensorData
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.utils.extentions.common.getAndroidDeviceId
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader

object DeviceHelper : KoinComponent {

    private val adIdProvider: AdIdProvider by inject()
    private val premiumPreferenceHelper: ForkPremiumPreferenceHelper by inject()

    /**
     * Kept so stopSensorTracking can unregister from the same manager that registered the
     * listener.
     */
    private var sensorManager: SensorManager? = null
    /**
     * Prevents registering the listener twice; it turns true even when no sensor service or sensor
     * exists.
     */
    private var isSensorTrackingStarted = false

    /**
     * Latest accelerometer reading; like the gyroscope field it is null until a first event
     * arrives and again after stopSensorTracking.
     */
    private var cachedAccelerometer: AdSensorData? = null

    private var cachedGyroscope: AdSensorData? = null

    /**
     * Created once, so registering and unregistering both use the same listener instance.
     */
    private val sensorListener by unsafeLazy {
        createSensorListener()
    }

    @JvmStatic
    fun isVpnActive(): Boolean {
        return try {
            val connectivityManager = ApplicationLoader
                .applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // True when any current network reports a VPN transport; any exception while querying
            // yields false.
            connectivityManager.allNetworks.any { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (e: Exception) {
            timberErr(e)
            false
        }
    }

    @JvmStatic
    fun getDeviceBrand(): String = Build.MANUFACTURER

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL

    @JvmStatic
    fun getDeviceFamily(): String = Build.DEVICE

    @JvmStatic
    fun getOsVersion(): String = Build.VERSION.RELEASE

    @JvmStatic
    fun startSensorTracking(context: Context) {
        if (isSensorTrackingStarted) return

        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // Each sensor is registered only if the device has it, so a device without a gyroscope
        // still reports accelerometer data.
        sensorManager?.let { manager ->
            manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { sensor ->
                manager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
            manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.also { sensor ->
                manager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
        isSensorTrackingStarted = true
    }

    @JvmStatic
    fun stopSensorTracking() {
        sensorManager?.unregisterListener(sensorListener)
        sensorManager = null
        cachedAccelerometer = null
        cachedGyroscope = null
        isSensorTrackingStarted = false
    }

    @JvmStatic
    fun getAdDeviceInfo(context: Context): AdDeviceInfo {
        val deviceBrand = getDeviceBrand()
        val deviceModel = getDeviceModel()
        val deviceFamily = getDeviceFamily()
        val osVersion = getOsVersion()
        val batteryLevel = getBatteryLevel(context)
        val charging = isCharging(context)
        val brightness = getScreenBrightness(context)
        // Converts the value from now(), taken as milliseconds, to whole seconds by truncation,
        // e.g. 5999 ms becomes 5.
        val systemUptime = TimeUnit.MILLISECONDS.toSeconds(now())

        // Sensor fields stay null unless tracking was started and an event arrived; the
        // advertising ID is included only with user consent and only when non-empty.
        return AdDeviceInfo(
            deviceBrand = deviceBrand,
            deviceModel = deviceModel,
            deviceFamily = deviceFamily,
            osVersion = osVersion,
            battery = batteryLevel,
            isCharging = charging,
            brightness = brightness,
            openTimestamp = systemUptime,
            accelerometer = cachedAccelerometer,
            gyroscope = cachedGyroscope,
            advertisingId = if (AdsManager.isUserConsentAccepted)
                adIdProvider.getAdId().takeIf { it.isNotEmpty() } else null
        )
    }

    @JvmStatic
    fun getDevice(context: Context): String {
        var device: String? = null
        // Reading the telephony device ID can throw, for example without phone-state permission;
        // the exception is swallowed and the next source is tried.
        try {
            val telephonyManager = context
                .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            device = telephonyManager?.deviceId
        } catch (e: Exception) {
            // do nothing
        }
        // Each later source is consulted only when the previous one gave null or empty: Android
        // device ID, then advertising ID, then the stored referral ID.
        if (device == null) {
            device = getAndroidDeviceId(context)
        }
        if (device.isEmpty()) {
            device = adIdProvider.getAdId()
        }
        if (device.isEmpty()) {
            device = premiumPreferenceHelper.referralPremiumDeviceId
            if (device.isEmpty()) {
                // The fresh UUID is saved so later calls find it in the preference instead of
                // generating another.
                device = generateUuid()
                premiumPreferenceHelper.setReferralPremiumDeviceId(device)
            }
        }
        return device
    }

    private fun getBatteryLevel(context: Context): Int? {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val level = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Negative capacity values become null, while a reading such as 87 is returned as is.
        return if (level != null && level >= 0) level else null
    }

    private fun isCharging(context: Context): Boolean {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // A missing battery service counts as not charging.
        return batteryManager?.isCharging == true
    }

    private fun getScreenBrightness(context: Context): Float? {
        return try {
            val brightness = Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            )
            // Scales the 0 to 255 system setting to a fraction, e.g. 128 becomes about 0.502; a
            // missing setting or other exception gives null.
            brightness / 255f
        } catch (e: Exception) {
            null
        }
    }

    private fun createSensorListener(): SensorEventListener {
        return object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val values = event.values
                // Events with fewer than three values are ignored; otherwise values 0, 1 and 2
                // become x, y and z.
                if (values.size >= 3) {
                    val data = AdSensorData(
                        x = values[0],
                        y = values[1],
                        z = values[2],
                        available = true
                    )
                    // Readings from any other sensor type are dropped.
                    when (event.sensor.type) {
                        Sensor.TYPE_ACCELEROMETER -> cachedAccelerometer = data
                        Sensor.TYPE_GYROSCOPE -> cachedGyroscope = data
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                // not used
            }
        }
    }
}
