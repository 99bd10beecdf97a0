/*
 * Maps phone numbers to lowercase country codes and reads the device's country from its SIM or
 * network. Both number methods share one lazily created libphonenumber instance. They force a
 * leading plus before parsing, then derive the region by different routes, and failures end in
 * null after logging.
 */
package com.dalsaLix.utils.common

import android.content.Context
import android.telephony.TelephonyManager

import com.dalsaLix.storage.domain.utils.system.StorageGateway

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

import org.telegram.messenger.FileLog

import timber.log.Timber

object CountryHelper {
    private var sharedPhoneNumberUtil: PhoneNumberUtil? = null

    fun getCountryIsoCode(
        context: Context,
        number: String,
    ): String? {
        var number = number
        // parse is called with a null default region, so the number must be in international form;
        // "447911123456" becomes "+447911123456", while numbers already starting with a plus are
        // left unchanged.
        if (!number.startsWith("+")) {
            number = "+$number"
        }
        val util = phoneNumberUtil(context)
        var parsed: Phonenumber.PhoneNumber? = null
        try {
            parsed = util.parse(number, null)
        } catch (e: Exception) {
            if (StorageGateway.isLogsEnabled()) {
                Timber.e(e, "getCountryIsoCode() | error during parsing a number")
            }
        }
        if (parsed == null) return null

        // The region comes from the country code alone: +44 gives GB and returns "gb". Any number
        // with country code 1 maps to a NANP region and returns null, because that code is shared
        // by several regions.
        val regionCode = util.getRegionCodeForCountryCode(parsed.countryCode)
        if (util.isNANPACountry(regionCode)) {
            if (StorageGateway.isLogsEnabled()) {
                Timber.d("getCountryIsoCode() | check skipping because of NANP | regionCode: $regionCode")
            }
            return null
        }

        return regionCode?.lowercase()
    }

    fun getUserCountryBySim(context: Context): String? {
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            val simCountry = telephonyManager.simCountryIso
            // Only an exactly two-letter SIM code is accepted. Otherwise the network code is
            // tried, except on CDMA phones, and a thrown exception also ends in null.
            if (simCountry != null && simCountry.length == 2) {
                return simCountry
            } else if (telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                val networkCountry = telephonyManager.networkCountryIso
                if (networkCountry != null && networkCountry.length == 2) {
                    return networkCountry
                }
            }
        } catch (e: Exception) {
            if (StorageGateway.isLogsEnabled()) {
                Timber.e(e, "getUserCountryBySim()")
            }
        }

        return null
    }

    fun getPhoneCountryForAnalytics(
        context: Context,
        number: String,
    ): String? {
        var number = number
        if (!number.startsWith("+")) {
            number = "+$number"
        }
        val util = phoneNumberUtil(context)
        var parsed: Phonenumber.PhoneNumber? = null
        try {
            parsed = util.parse(number, null)
        } catch (e: NumberParseException) {
            FileLog.e(e, false)
        } catch (e: Exception) {
            FileLog.e(e)
        }
        if (null == parsed) return null
        // Unlike getCountryIsoCode, this uses the whole number, so NANP numbers still get a
        // region. "001" marks a non-geographic code, and of those only country code 888 maps to
        // "anon".
        val regionCode = util.getRegionCodeForNumber(parsed)
        if (regionCode == null) return null
        if (regionCode != "001") return regionCode.lowercase()
        if (parsed.countryCode == 888) return "anon"
        return null
    }

    @Synchronized
    private fun phoneNumberUtil(context: Context): PhoneNumberUtil {
        // Synchronized so that concurrent first calls build only one instance. The instance keeps
        // the application context rather than the caller's context.
        var util: PhoneNumberUtil? = sharedPhoneNumberUtil
        if (util == null) {
            util = PhoneNumberUtil.createInstance(context.applicationContext)
            sharedPhoneNumberUtil = util
        }
        return util
    }
}
