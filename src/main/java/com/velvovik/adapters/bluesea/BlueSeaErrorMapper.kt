/*
 * Maps BlueSea SDK error codes to mediation AdError codes. Ranges and single codes are checked
 * before the table, and an unmatched code falls through to code 0.
 */
package com.velvovik.adapters.bluesea

import com.cleversolutions.ads.AdError

object BlueSeaErrorMapper {

    fun toAdError(e: com.blueseasx.sdk.AdError): AdError {
        return createAdError(e.code, e.message)
    }

    fun createAdError(code: Int, message: String?): AdError {
        // For example, code 20010 becomes AdError(3, "<message> (c20010)").
        if (code in 20003..20034) {
            return AdError(3, "$message (c$code)")
        }

        if (code == 20035) {
            return AdError(2, message)
        }

        when (code) {
            10000 -> return AdError(10, message)

            10001, 10002, 10003, 10004 -> return AdError(7, message)

            30001, 30002 -> return AdError(1, message)

            20000, 20002 -> return AdError(10, message)

            20001 -> return AdError(7, message)
        }

        // Any unmatched code keeps its number in the message.
        return AdError(0, "$message (c$code)")
    }
}
