/*
 * Supplies a random temporary user id kept in the ads preferences. getOrGenerate returns the
 * stored value unless it is null or blank; otherwise it makes a new id and saves it. clear deletes
 * the id, so the next call makes a fresh one.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import java.security.SecureRandom
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal object TemporaryUserIdProvider : KoinComponent {

    private val adsPreferenceHelper: AdsPreferenceHelper by inject()

    fun getOrGenerate(): String {
        adsPreferenceHelper.premiumDemoTemporaryUserId
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        return generate().also { adsPreferenceHelper.premiumDemoTemporaryUserId = it }
    }

    fun clear() {
        adsPreferenceHelper.premiumDemoTemporaryUserId = null
    }

    private fun generate(): String {
        val bytes = ByteArray(12)
        SecureRandom().nextBytes(bytes)
        // Twelve random bytes become 24 lowercase hex digits after an underscore, 25 characters in
        // all; negative bytes still format as two digits.
        return StringBuilder(25)
            .append('_')
            .apply {
                bytes.forEach { byte ->
                    append(String.format("%02x", byte))
                }
            }
            .toString()
    }
}
