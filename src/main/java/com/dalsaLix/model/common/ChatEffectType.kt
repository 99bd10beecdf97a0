/*
 * Lists the effects that can be drawn over chats, each with its display-name string and whether it
 * takes an intensity setting.
 */
package com.dalsaLix.model.common

import org.telegram.messenger.R

/** A decoration effect drawn over the chats; the snow effects have no intensity setting. */
enum class ChatEffectType(val displayNameRes: Int, val hasIntensitySupport: Boolean = true) {
    SNOWFALL(R.string.chat_effect_snowfall, false),
    SNOWFLAKES(R.string.chat_effect_snowflakes, false),
    HEARTS(R.string.chat_effect_hearts),
    PETALS(R.string.chat_effect_petals),
    GHOSTS(R.string.chat_effect_ghosts),
    CONFETTI(R.string.chat_effect_confetti),
    DAISIES(R.string.chat_effect_daisies),
    SPACE(R.string.chat_effect_space),
    PAPER_PLANES(R.string.chat_effect_paper_planes),
    COINS(R.string.chat_effect_coins),
    BUTTERFLIES(R.string.chat_effect_butterflies);

    companion object {
        /**
         * Matches the exact, case-sensitive enum name, so an unknown or differently cased name
         * gives null instead of throwing as valueOf would.
         */
        fun mapByName(name: String): ChatEffectType? = entries.firstOrNull { it.name == name }
    }
}
