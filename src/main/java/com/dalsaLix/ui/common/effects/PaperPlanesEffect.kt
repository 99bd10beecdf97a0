package com.dalsaLix.ui.common.effects

import android.graphics.Path
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.ui.common.effects.base.ShapesEffect

/**
 * Paper planes that glide across and down.
 */
class PaperPlanesEffect(intensity: Float) : ShapesEffect(
    ChatEffectType.PAPER_PLANES, 25, 90, intensity, 9f, 0.8f, 18f, COLORS, SHAPE
) {

    private companion object {
        private val COLORS = intArrayOf(0xFFFFFFFF.toInt(), 0xFFE3F2FD.toInt(), 0xFFBBDEFB.toInt())

        /** The shape in unit space around the origin. */
        private val SHAPE = Path().apply {
            moveTo(1f, 0f)
            lineTo(-1f, -0.6f)
            lineTo(-0.5f, 0f)
            lineTo(-1f, 0.6f)
            close()
        }
    }
}
