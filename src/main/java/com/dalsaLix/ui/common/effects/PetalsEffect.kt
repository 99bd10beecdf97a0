package com.dalsaLix.ui.common.effects

import android.graphics.Path
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.ui.common.effects.base.ShapesEffect

/**
 * Petals that fall and turn, in soft pinks.
 */
class PetalsEffect @JvmOverloads constructor(intensity: Float = 1f) : ShapesEffect(
    ChatEffectType.PETALS, 40, 360, intensity, 7f, 3f, 12f, COLORS, SHAPE
) {

    private companion object {
        private val COLORS = intArrayOf(0xFFF8BBD0.toInt(), 0xFFF48FB1.toInt(), 0xFFFFCDD2.toInt())

        /** The shape in unit space around the origin. */
        private val SHAPE = Path().apply {
            moveTo(0f, -1f)
            quadTo(0.7f, 0f, 0f, 1f)
            quadTo(-0.7f, 0f, 0f, -1f)
            close()
        }
    }
}
