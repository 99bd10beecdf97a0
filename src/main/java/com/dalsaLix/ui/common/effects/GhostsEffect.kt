/*
 * Ghost particles for the chat background: a ShapesEffect with maxCount 20, a 360 angle spread, 11
 * dp shapes, slow turning (rotation spread 0.6) and a minimum velocity of 8, drawn in white and
 * two pale greys.
 */
package com.dalsaLix.ui.common.effects

import android.graphics.Path
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.ui.common.effects.base.ShapesEffect

/**
 * Little ghosts that float down and wobble.
 */
class GhostsEffect(intensity: Float) : ShapesEffect(
    ChatEffectType.GHOSTS, 20, 360, intensity, 11f, 0.6f, 8f, COLORS, SHAPE
) {

    private companion object {
        private val COLORS = intArrayOf(0xFFFFFFFF.toInt(), 0xFFECEFF1.toInt(), 0xFFCFD8DC.toInt())

        /** The shape in unit space around the origin. */
        private val SHAPE = Path().apply {
            // Straight sides rise from the hem to y -0.1, a cubic curve rounds the head, and the
            // last three lines cut a zigzag hem.
            moveTo(-0.7f, 0.8f)
            lineTo(-0.7f, -0.1f)
            cubicTo(-0.7f, -1.1f, 0.7f, -1.1f, 0.7f, -0.1f)
            lineTo(0.7f, 0.8f)
            lineTo(0.35f, 0.55f)
            lineTo(0f, 0.8f)
            lineTo(-0.35f, 0.55f)
            close()
        }
    }
}
