package com.dalsaLix.storage.domain.storage

import com.dalsaLix.storage.domain.model.common.Hint

/**
 * How often each hint has been shown.
 */
interface HintsPreferenceHelper : BasePreferenceHelper {
    fun getHintShownTimes(hint: Hint): Int

    fun shouldShowHint(hint: Hint): Boolean

    fun onHintShown(hint: Hint)
}
