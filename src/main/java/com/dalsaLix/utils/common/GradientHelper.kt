/*
 * Builds PremiumGradient objects and color arrays from app color resources through
 * ResourceManager, which is injected by Koin. The public color values and gradients are created on
 * their first access and then reused. The factory methods form a chain: resource ids are turned
 * into color ints, padded to five colors, wrapped in PremiumGradientTools and passed to
 * PremiumGradient.createCustomInstance.
 */
package com.dalsaLix.utils.common

import android.graphics.Color
import androidx.annotation.ColorRes
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.domain.utils.system.ResourceManager

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.R
import org.telegram.ui.Components.Premium.PremiumGradient

object GradientHelper : KoinComponent {
    private val resourceManager: ResourceManager by inject()

    @JvmStatic
    val shareColors by unsafeLazy {
        intArrayOf(
            resourceManager.getColor(R.color.share_gradient_0),
            resourceManager.getColor(R.color.share_gradient_1),
        )
    }

    @JvmStatic
    val forkPremiumColors by unsafeLazy {
        intArrayOf(
            resourceManager.getColor(R.color.premium_gradient_0),
            resourceManager.getColor(R.color.premium_gradient_1),
            resourceManager.getColor(R.color.premium_gradient_2),
        )
    }

    /**
     * These are the same resources as the middle and first entries of forkPremiumColors.
     */
    @JvmStatic
    val forkPremiumMainColor by unsafeLazy {
        resourceManager.getColor(R.color.premium_gradient_1)
    }

    @JvmStatic
    val forkPremiumSecondaryColor by unsafeLazy {
        resourceManager.getColor(R.color.premium_gradient_0)
    }

    @JvmStatic
    val forkPremiumGradient by unsafeLazy {
        // The three colors reach createCustomPremiumGradientTools, which pads them with two
        // whites.
        createCustomPremiumGradient(*forkPremiumColors)
    }

    @JvmStatic
    val appUpdateGradient by unsafeLazy {
        createCustomPremiumGradientFromResources(
            R.color.app_update_gradient_0,
            R.color.app_update_gradient_1,
        )
    }

    @JvmStatic
    fun createCustomPremiumGradient(vararg colors: Int): PremiumGradient {
        return PremiumGradient.createCustomInstance(createCustomPremiumGradientTools(*colors))
    }

    @JvmStatic
    fun createForkPremiumGradientTools(): PremiumGradient.PremiumGradientTools {
        return createCustomPremiumGradientToolsFromResources(
            R.color.premium_gradient_0,
            R.color.premium_gradient_1,
            R.color.premium_gradient_2,
        )
    }

    @JvmStatic
    fun createCustomPremiumGradientFromResources(@ColorRes vararg colorsRes: Int): PremiumGradient {
        // Each resource id becomes a color int, in the order the ids are given.
        val colors = colorsRes.map { resourceManager.getColor(it) }
            .toIntArray()
        return createCustomPremiumGradient(*colors)
    }

    // Pads missing colors with white so that exactly five colors are passed on
    @JvmStatic
    fun createCustomPremiumGradientTools(vararg colors: Int): PremiumGradient.PremiumGradientTools {
        // For two colors a and b the list becomes a, b, WHITE, WHITE, WHITE. An empty call gives
        // five whites. With more than five colors, only the first five are used.
        val list = if (colors.size < 5) {
            (0 until 5).map { colors.getOrNull(it) ?: Color.WHITE }
        } else {
            colors.toList()
        }
        return PremiumGradient.PremiumGradientTools(
            list[0],
            list[1],
            list[2],
            list[3],
            list[4],
            { it },
        )
    }

    @JvmStatic
    fun createCustomPremiumGradientToolsFromResources(
        @ColorRes vararg colorsRes: Int,
    ): PremiumGradient.PremiumGradientTools {
        val colors = colorsRes.map { resourceManager.getColor(it) }
            .toIntArray()
        return createCustomPremiumGradientTools(*colors)
    }
}
