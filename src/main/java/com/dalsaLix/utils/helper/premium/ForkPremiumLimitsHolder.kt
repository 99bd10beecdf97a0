/*
 * Holds the fixed feature limits as one shared object, each built from a pair of values of the
 * same type, either counts, flags or second counts. The fields marked JvmField are read-only, but
 * the five JvmStatic properties are var, so other code can replace them at runtime and every later
 * reader sees the new limit.
 */
package com.dalsaLix.utils.helper.premium

import com.dalsaLix.model.premium.ForkPremiumFeatureLimit

/**
 * Being an object, this is a single instance shared by Kotlin callers and, through the Jvm
 * annotations, by Java callers as plain static members.
 */
object ForkPremiumLimitsHolder {
    @JvmField
    val maxAccountsCount: ForkPremiumFeatureLimit = ForkPremiumFeatureLimit(5, 30)
    @JvmField
    val toDoFolders: ForkPremiumFeatureLimit = ForkPremiumFeatureLimit(5, 50)
    @JvmField
    val toDoTasks: ForkPremiumFeatureLimit = ForkPremiumFeatureLimit(50, Int.MAX_VALUE)
    @JvmField
    val toDoShare: ForkPremiumFeatureLimit = ForkPremiumFeatureLimit(false, true)
    @JvmField
    val toDoSync: ForkPremiumFeatureLimit = ForkPremiumFeatureLimit(false, true)
    @JvmStatic
    var voiceToTextLimitSeconds: ForkPremiumFeatureLimit = ForkPremiumFeatureLimit(60L, 600L, false)
    @JvmStatic
    var summaryRequestsCount: ForkPremiumFeatureLimit = ForkPremiumFeatureLimit(5, 40, false)
    @JvmStatic
    var visionRequestsCount: ForkPremiumFeatureLimit = ForkPremiumFeatureLimit(5, 40, false)
    @JvmStatic
    var voiceToTextRequestsCount: ForkPremiumFeatureLimit = ForkPremiumFeatureLimit(20, Int.MAX_VALUE, false)
    @JvmStatic
    var textToSpeechRequestsCount: ForkPremiumFeatureLimit = ForkPremiumFeatureLimit(0, 10, false)
}
