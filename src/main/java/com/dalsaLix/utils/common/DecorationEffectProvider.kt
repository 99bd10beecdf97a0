/*
 * Chooses which DecorationEffect to draw in chats, using an effect type and an intensity that are
 * read from preferences and written back to them. Callers use provide to get an effect for an
 * account. Both provide and the defaults of createEffect read activeEffectType and
 * effectIntensityMultiplier, so changing either property changes what the next call builds.
 * isMatchingCurrentEffect lets a caller check whether an effect it already holds still fits those
 * settings before it asks for a new one.
 */
package com.dalsaLix.utils.common

import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.storage.data.utils.extentions.lazyVar
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.ui.common.effects.ButterfliesEffect
import com.dalsaLix.ui.common.effects.CoinsEffect
import com.dalsaLix.ui.common.effects.ConfettiEffect
import com.dalsaLix.ui.common.effects.CosmosEffect
import com.dalsaLix.ui.common.effects.DaisiesEffect
import com.dalsaLix.ui.common.effects.GhostsEffect
import com.dalsaLix.ui.common.effects.HeartsEffect
import com.dalsaLix.ui.common.effects.PaperPlanesEffect
import com.dalsaLix.ui.common.effects.PetalsEffect
import com.dalsaLix.ui.common.effects.base.DecorationEffect

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.LiteMode
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.SnowflakesEffect

object DecorationEffectProvider : KoinComponent {
    private val preferenceHelper: PreferenceHelper by inject()

    // Read lazily from preferences, written back on every change
    var activeEffectType: ChatEffectType? by lazyVar(
        { preferenceHelper.activeChatEffectName?.let { ChatEffectType.mapByName(it) } },
        { preferenceHelper.activeChatEffectName = it?.name },
    )

    /**
     * False when no effect type is stored, and also whenever LiteMode reports power saving, even
     * if a type is chosen.
     */
    @JvmStatic
    val isCustomEffectEnabled: Boolean get() = activeEffectType != null && !LiteMode.isPowerSaverApplied()

    // Stored as a percent in preferences, exposed as a multiplier
    var effectIntensityMultiplier: Float by lazyVar(
        { preferenceHelper.chatEffectIntensityPercent / 100f },
        { preferenceHelper.chatEffectIntensityPercent = (it * 100).toInt() },
    )

    @JvmStatic
    fun provide(currentAccount: Int): DecorationEffect {
        return when {
            // With no stored type, both branches give a SnowflakesEffect for currentAccount that
            // is not force-active, because createEffect maps null the same way.
            activeEffectType == null && Theme.getEventType() == 0 -> createSnowflakesEffect(currentAccount)
            else -> createEffect(activeEffectType, currentAccount, effectIntensityMultiplier)
        }
    }

    @JvmStatic
    fun isMatchingCurrentEffect(effect: DecorationEffect?): Boolean {
        // A missing type or a missing effect counts as a match, so callers keep what they have.
        if (activeEffectType == null || effect == null) return true
        // An effect with no intensityMultiplier matches on type alone; otherwise the floats must
        // be exactly equal.
        return activeEffectType == effect.effectType && (effect.intensityMultiplier == null || effect.intensityMultiplier == effectIntensityMultiplier)
    }

    private fun createSnowflakesEffect(currentAccount: Int, isForceActive: Boolean = false): SnowflakesEffect {
        return SnowflakesEffect(currentAccount).also { it.isForceActive = isForceActive }
    }

    /**
     * currentAccount is used only for a null type. The intensity defaults to the stored
     * multiplier.
     */
    fun createEffect(
        effectType: ChatEffectType?,
        currentAccount: Int = 1,
        effectIntensityMultiplier: Float = this.effectIntensityMultiplier,
    ): DecorationEffect {
        return when (effectType) {
            ChatEffectType.HEARTS -> HeartsEffect(effectIntensityMultiplier)
            ChatEffectType.PETALS -> PetalsEffect(effectIntensityMultiplier)
            ChatEffectType.GHOSTS -> GhostsEffect(effectIntensityMultiplier)
            // Ignores the intensity and currentAccount: uses account 1 and forces the effect
            // active.
            ChatEffectType.SNOWFALL -> createSnowflakesEffect(1, isForceActive = true)
            ChatEffectType.CONFETTI -> ConfettiEffect(effectIntensityMultiplier)
            ChatEffectType.DAISIES -> DaisiesEffect(effectIntensityMultiplier)
            ChatEffectType.SPACE -> CosmosEffect(effectIntensityMultiplier)
            ChatEffectType.PAPER_PLANES -> PaperPlanesEffect(effectIntensityMultiplier)
            ChatEffectType.COINS -> CoinsEffect(effectIntensityMultiplier)
            ChatEffectType.BUTTERFLIES -> ButterfliesEffect(effectIntensityMultiplier)
            // Like SNOWFALL but built with account 0.
            ChatEffectType.SNOWFLAKES -> createSnowflakesEffect(0, isForceActive = true)
            null -> createSnowflakesEffect(currentAccount)
        }
    }
}
