package com.dalsaLix.ui.common.effects

import android.graphics.Path
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.ui.common.effects.base.ShapesEffect

/**
 * Hearts that drift down and sway, in shades of red and pink.
 */
class HeartsEffect @JvmOverloads constructor(intensity: Float = 1f) : ShapesEffect(
    ChatEffectType.HEARTS, 35, 360, intensity, 9f, 1.2f, 10f, COLORS, SHAPE
) {

    private companion object {
        private val COLORS = intArrayOf(0xFFE53935.toInt(), 0xFFEC407A.toInt(), 0xFFF48FB1.toInt())

        /** The shape in unit space around the origin. */
        private val SHAPE = Path().apply {
            moveTo(0f, 0.35f)
            cubicTo(-1f, -0.3f, -0.45f, -1f, 0f, -0.45f)
            cubicTo(0.45f, -1f, 1f, -0.3f, 0f, 0.35f)
            close()
        }
    }
}
