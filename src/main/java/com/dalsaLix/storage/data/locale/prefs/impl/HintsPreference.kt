/*
 * Counts how many times each hint has been shown, under an account-keyed key built from
 * hint.prefsKey, and compares that count with hint.timesToShow to decide whether to show the hint
 * again.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.data.utils.extentions.putInt
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.common.Hint
import com.dalsaLix.storage.domain.storage.HintsPreferenceHelper

/**
 * Hint visibility counters are stored per Telegram account.
 */
class HintsPreference(
    context: Context,
    telegramGateway: TelegramGateway,
) : BasePreference(
    preferenceName = "ime_hints_prefs",
    telegramGateway = telegramGateway,
    context = context,
), HintsPreferenceHelper {

    override fun getHintShownTimes(hint: Hint): Int = mPref.getInt(withTgAccount(hint.prefsKey), 0)

    /**
     * With timesToShow 2, counts 0 and 1 return true, and the hint stops after the second
     * onHintShown.
     */
    override fun shouldShowHint(hint: Hint): Boolean = getHintShownTimes(hint) < hint.timesToShow

    /**
     * The count keeps rising past timesToShow, because nothing caps it.
     */
    override fun onHintShown(hint: Hint) {
        val count = mPref.getInt(withTgAccount(hint.prefsKey), 0)
        mPref.putInt(withTgAccount(hint.prefsKey), count + 1)
    }
}
