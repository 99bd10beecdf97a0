package com.dalsaLix.ui.common.effects.base

import android.graphics.Canvas
import android.view.View
import com.dalsaLix.model.common.ChatEffectType

/**
 * A decoration drawn over a chat's background, frame by frame. [intensityMultiplier] is the
 * intensity it was made with, or null for an effect that has none.
 */
abstract class DecorationEffect(
    val effectType: ChatEffectType?,
    val intensityMultiplier: Float?
) {
    abstract fun onDraw(parent: View, canvas: Canvas)
}
