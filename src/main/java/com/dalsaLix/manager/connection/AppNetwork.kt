/*
 * Reads the network state from Android system services: signature() labels the active network by
 * transport, isAvailable and isOn combine it with the app's online flag, and verdictKey can swap a
 * cellular signature for an operator key from the data SIM. dataOperator and signature catch
 * exceptions, log them and return null or "unknown".
 */
package com.dalsaLix.manager.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import com.dalsaLix.storage.domain.model.connection.NetworkVerdictBook
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import org.telegram.messenger.ApplicationLoader

object AppNetwork {

    /**
     * Allowed operator string lengths: a 3-digit country code plus a 2- or 3-digit network code.
     */
    private val MCC_MNC_LENGTHS = 5..6

    private fun dataOperator(): String? {
        return try {
            val context = ApplicationLoader.applicationContext
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
            // Android R and later expose the active data subscription; older versions use the
            // default data subscription.
            val dataSubId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                SubscriptionManager.getActiveDataSubscriptionId()
            } else {
                @Suppress("DEPRECATION")
                SubscriptionManager.getDefaultDataSubscriptionId()
            }
            // Without a valid subscription the default TelephonyManager is queried.
            val perSlot = if (dataSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                tm.createForSubscriptionId(dataSubId)
            } else {
                tm
            }
            val op = perSlot.networkOperator
            // Only all-digit strings of 5 or 6 characters pass, e.g. "12345" is kept while "1234"
            // or "12a45" becomes null.
            if (op != null && op.length in MCC_MNC_LENGTHS && op.all(Char::isDigit)) op else null
        } catch (e: Exception) {
            timberErr(e)
            null
        }
    }

    // Сигнатура → "wifi:<net>" / "cell:<net>" / "vpn:<net>" / "other:<net>",
    // "none" без активной сети, "unknown" при ошибке.
    fun signature(): String {
        return try {
            val context = ApplicationLoader.applicationContext
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "unknown"
            // "none" here is what isAvailable and isOn treat as offline.
            val net = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(net)
            val type = when {
                caps == null -> "other"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                else -> "other"
            }
            "$type:$net"
        } catch (e: Exception) {
            timberErr(e)
            "unknown"
        }
    }

    fun isAvailable(): Boolean {
        // An "unknown" signature still counts as available, since only "none" is rejected.
        return ApplicationLoader.isNetworkOnline() && signature() != "none"
    }

    fun isOn(expected: String): Boolean {
        // Short-circuits so an absent network is never reported as the expected one.
        if (expected == "none") return false
        val online = ApplicationLoader.isNetworkOnline()
        return online && signature() == expected
    }

    // Для cell-сигнатуры возвращает ключ оператора, если он известен; иначе сигнатуру как есть.
    fun verdictKey(signature: String): String {
        return if (signature.startsWith("cell:")) {
            // The operator is read at call time, so the key reflects the current data SIM rather
            // than the one when the signature was taken.
            dataOperator()?.let(NetworkVerdictBook::operatorKey) ?: signature
        } else {
            signature
        }
    }

}
